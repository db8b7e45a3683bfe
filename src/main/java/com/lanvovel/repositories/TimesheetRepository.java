/*
 * Implements the timesheet repository by passing the context straight to the static
 * TimeSheetDataTable helpers that check for and start a timesheet.
 */
package com.lanvovel.repositories;

import android.content.Context;

import com.lanvovel.core.repositories.ITimesheetRepository;
import com.lanvovel.dataobjects.TimeSheetDataTable;

public class TimesheetRepository implements ITimesheetRepository {
	
	@Override
	public boolean IsTimesheetStarted(Context context){
		return TimeSheetDataTable.isTimeSheetStarted(context);
	}

	@Override
	public void StartTimesheet(Context context){
		TimeSheetDataTable.startTimeSheet(context);
	}
}
