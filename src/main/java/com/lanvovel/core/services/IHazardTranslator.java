/*
 * Declares turning a class name string into a translated string.
 */
package com.lanvovel.core.services;

public interface IHazardTranslator {

	public String translate(String strClassName);

}
