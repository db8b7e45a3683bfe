/*
 * Declares starting a timesheet and checking whether one has started.
 */
package com.lanvovel.core.repositories;

import android.content.Context;

public interface ITimesheetRepository {

	public void StartTimesheet(Context mContext);
	public boolean IsTimesheetStarted(Context mContext);

}
