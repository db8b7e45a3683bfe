/*
 * Declares a boolean lookup of a named system option using a Context.
 */
package com.lanvovel.core.repositories;

import android.content.Context;

public interface ISystemOptionRepository {

	public boolean GetBooleanValue(Context mContext, String strSystemOptionName);

}
