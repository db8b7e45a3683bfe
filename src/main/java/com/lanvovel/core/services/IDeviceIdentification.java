/*
 * Declares a single call returning the device's identifier as a string.
 */
package com.lanvovel.core.services;

public interface IDeviceIdentification {

    String getDeviceID();

}
