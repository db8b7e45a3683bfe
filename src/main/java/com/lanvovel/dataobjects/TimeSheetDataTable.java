/*
 * Maps rows of the Timesheet table between database cursors, ContentValues and TimeSheetDataRow
 * objects, and offers static helpers that act for the driver held in Global. startTimeSheet writes
 * a Start row and a Work row, then stores the start odometer and a started flag in Global.
 * isTimeSheetStarted rebuilds that flag and odometer from unconfirmed Start rows, and
 * getCurrentTimeSheetStatus reads the newest unconfirmed row. purgeAllConfirmed marks confirmed,
 * processed rows DELETED before one update. Each row can render itself as a pipe-separated REST
 * payload whose status is translated from the localized resource text to fixed words.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanvovel.General;
import com.lanvovel.Global;

import fargosystems.otg.R;

import java.util.Calendar;
import java.util.Date;

public class TimeSheetDataTable extends  DataTable<TimeSheetDataTable.TimeSheetDataRow> 
{
	public TimeSheetDataTable(Context c)
	{
		super(c, TimeSheetDataRow.class);
	}

	public void setTableName() 
	{
		setTableName("Timesheet");
	}
	
	/* populateDataRow(TimeSheetDataRow timesheetDataRow, Cursor c)
	 * 
	 *   Populates a TimeSheetDataRow instance from the current record
	 *   of the cursor.
	 *   
	 */
	public void populateDataRow(TimeSheetDataRow timesheetDataRow, Cursor c)
	{
		timesheetDataRow.setID(c.getInt(c.getColumnIndex("_id")));
		// Confirmed_in is read as an int and turned into a boolean, matching the 0/1 tests in the
		// queries below.
		timesheetDataRow.setConfirmed(General.getBooleanFromInt(c.getInt(c.getColumnIndex("Confirmed_in"))));
		timesheetDataRow.setDateTime(c.getString(c.getColumnIndex("DateTime_tx")));
		timesheetDataRow.setDriver(c.getInt(c.getColumnIndex("fk_Driver_in")));
		timesheetDataRow.setODO(c.getInt(c.getColumnIndex("Odo_in")));
		timesheetDataRow.setStatus(c.getString(c.getColumnIndex("Status_tx")));
		timesheetDataRow.setSubcontractorNotified(c.getInt(c.getColumnIndex("SubcontractorNotified_in")));
		// The processed timestamp feeds purgeAllConfirmed, which only picks rows where it is not
		// empty.
		timesheetDataRow.setProcessed(c.getString(c.getColumnIndex("ProcessedDateTime_tx")));
		timesheetDataRow.setTruck(c.getInt(c.getColumnIndex("fk_Truck_in")));
	}
	
	/**
	 * Left empty: timesheet rows are not built from REST fields here.
	 */
	public void populateDataRowByREST(String[] fieldValueArray)
	{
		//  Not needed.
	}

	/**
	 * No _id is put here, only the data columns; Confirmed goes in as a boolean.
	 */
	public void populateContentValues(ContentValues cv, TimeSheetDataRow r)
	{
		cv.put("fk_Driver_in", r.getDriver());
		cv.put("DateTime_tx", r.getDateTime());
		cv.put("Status_tx", r.getStatus());
		cv.put("Odo_in", r.getODO());
		cv.put("Confirmed_in", r.getConfirmed());
		cv.put("SubcontractorNotified_in", r.getSubcontractorNotified());
		cv.put("ProcessedDateTime_tx", r.getProcessedDateTime());
		cv.put("fk_Truck_in", r.getTruck());
	}

	public static void startTimeSheet(Context c)
	{
		//  Add and update two records in t_Timesheet, one with a 
		//  status of "Start," and the second with a status
		//  of "Work."
		
		//  Add "Start" entry.
		TimeSheetDataTable timesheetTable = new TimeSheetDataTable(c);	
		// Both rows are created on the same table instance so the single update call below covers
		// them.
		TimeSheetDataRow timesheetStartDataRow = timesheetTable.newRow();
		timesheetStartDataRow.setDriver(Global.getUserID(c));
		// Each row takes its own Calendar reading, so the Work time can equal or trail the Start
		// time by the gap between the calls.
		timesheetStartDataRow.setDateTime(Global.dbDateFormat.format(Calendar.getInstance().getTime()));
		timesheetStartDataRow.setODO(Global.getOdometer(c));
		// Status holds the localized resource text, not a fixed word; getUniversalStatusString
		// maps it back for REST.
		timesheetStartDataRow.setStatus(c.getString(R.string.Start));
		timesheetStartDataRow.setConfirmed(false);
		timesheetStartDataRow.setTruck(Global.getTruckID(c));
		timesheetTable.addRow(timesheetStartDataRow);
		
		//  Add "Work" entry.
		TimeSheetDataRow timesheetWorkDataRow = timesheetTable.newRow();
		timesheetWorkDataRow.setDriver(Global.getUserID(c));
		timesheetWorkDataRow.setDateTime(Global.dbDateFormat.format(Calendar.getInstance().getTime()));
		// No odometer is set on the Work row; only the Start row carries the reading that
		// isTimeSheetStarted later reads back.
		timesheetWorkDataRow.setStatus(c.getString(R.string.Work));
		timesheetWorkDataRow.setConfirmed(false);
		timesheetWorkDataRow.setTruck(Global.getTruckID(c));
		timesheetTable.addRow(timesheetWorkDataRow);
		timesheetTable.update();
		
		// Global is changed only after update() has been called, using the same odometer source
		// that was stored on the Start row.
		Global.setStartOdometer(c, Global.getOdometer(c));
		Global.setTimesheetStarted(c, true);
	}
	
	public static boolean isTimeSheetStarted(Context c)
	{		
		TimeSheetDataTable timesheetTable = new TimeSheetDataTable(c);
		// Matches unconfirmed Start rows of the current driver, oldest first, so firstElement is
		// the earliest start.
		timesheetTable.fill("Status_tx = '" + c.getString(R.string.Start) + "' " +
			            "AND Confirmed_in = 0 " +
			            "AND fk_Driver_in = " + Global.getUserID(c), "DateTime_tx ASC");
		
		// The Global flag is rewritten on every call: true when at least one row matched, false
		// otherwise.
		Global.setTimesheetStarted(c, !timesheetTable.getRows().isEmpty());
		if(Global.getTimesheetStarted(c))
		{
			// Example: Start rows with odometers 1200 then 1350 in time order give a start
			// odometer of 1200.
			Global.setStartOdometer(c,timesheetTable.getRows().firstElement().getODO());
			return true;
		}
		return false;
	}
	
	public static String getCurrentTimeSheetStatus(Context c)
	{
		TimeSheetDataTable timesheetTable = new TimeSheetDataTable(c);
		
		// Sorting by _id descending makes the first row the most recently added unconfirmed one
		// for this driver.
		timesheetTable.fill("Confirmed_in = 0 " +
			            "AND fk_Driver_in = " + Global.getUserID(c), "_id DESC");
		if (!timesheetTable.getRows().isEmpty())
		{			
			// The status is the stored localized text, such as the Work resource string right
			// after startTimeSheet.
			return timesheetTable.getRows().firstElement().getStatus();
		}
		else
		{
			// An empty string means the driver has no unconfirmed rows.
			return "";
		}		
	}
	
	/* purgeAllConfirmed
	 * 
	 *  Removes 'confirmed' and processed records from the Timesheet 
	 *  table.
	 *   
	 */	
	public static void purgeAllConfirmed(Context c)
	{
		TimeSheetDataTable dt = new TimeSheetDataTable(c);
        // Rows whose ProcessedDateTime_tx is still empty are kept even when confirmed.
        dt.fill("Confirmed_in = 1 AND ProcessedDateTime_tx <> ''", "DateTime_tx ASC");		
        
        for(TimeSheetDataRow r : dt.getRows())
		{
        	r.setEditMode(ecsEditMode.DELETED);
		}
        // update is called once, after every loaded row has been marked.
        dt.update();
	}

	public static class TimeSheetDataRow extends DataRow
	{
		/**
		 * Fixed status words used in the REST payload whatever language the resource strings are
		 * in.
		 */
		private static final String TIMESHEET_START = "Start";
		private static final String TIMESHEET_WORK = "Work";
		private static final String TIMESHEET_POA = "POA";
		private static final String TIMESHEET_REST = "Rest";
		private static final String TIMESHEET_END = "End";		

		private int mintDriver;
		private String mstrDateTime;
		private String mstrStatus;
		private int mintODO;
		private boolean mblnConfirmed;
		private int mintSubcontractorNotified;
		/**
		 * Starts empty and is written as such by populateContentValues, so a new row does not
		 * match the purge filter until it is given a timestamp.
		 */
		private String mstrProcessedDateTime = "";
		private int mintTruck;
		
		public TimeSheetDataRow()
		{}
		
		/**
		 * Builds an unconfirmed row stamped with the current time through myDateFormat; the
		 * processed timestamp keeps its empty default.
		 */
		public TimeSheetDataRow(int intDriver, String strStatus, int intODO, int intTruck)
		{
			mintDriver = intDriver;
			mstrStatus = strStatus;
			mintODO = intODO;
			mblnConfirmed = false;
			mstrDateTime = myDateFormat.format(new Date());
			mintTruck = intTruck;
		}
		
		public int getDriver()
		{
			return mintDriver;
		}
		
		public String getDateTime()
		{
			return mstrDateTime;
		}
		
		public String getStatus()
		{
			return mstrStatus;
		}
		
		public int getODO()
		{
			return mintODO;
		}
		
		public boolean getConfirmed()
		{
			return mblnConfirmed;
		}
		
		public int getSubcontractorNotified()
		{
			return mintSubcontractorNotified;
		}
		
		public String getProcessedDateTime()
		{
			return mstrProcessedDateTime;
		}
		
		public int getTruck()
		{
			return mintTruck;
		}
		
		public void setDriver(int intDriver)
		{
			mintDriver = intDriver;
		}
		
		public void setDateTime(String strDateTime)
		{
			mstrDateTime = strDateTime;
		}
		
		public void setStatus(String strStatus)
		{
			mstrStatus = strStatus;	
		}
		
		public void setODO(int intODO)
		{
			mintODO = intODO;
		}
		
		public void setConfirmed(boolean blnConfirmed)
		{
			mblnConfirmed = blnConfirmed;
		}
		
		public void setSubcontractorNotified(int intBitFlag)
		{
			mintSubcontractorNotified = intBitFlag;
		}
		
		public void setProcessed(String strProcessed)
		{
			mstrProcessedDateTime = strProcessed;
		}
				
		public void setTruck(int intTruck)
		{
			mintTruck = intTruck;
		}
		
		public String getRESTPayloadString(Context c)
		{
			String dateTime = "";		
			String driver = "";
			String odo = "";
			String status = "";
			String truck = "";
			
			// Strips colons, dashes and spaces, so a value laid out as YYYY-MM-DD hh:mm:ss becomes
			// YYYYMMDDhhmmss.
			dateTime = getDateTime().replace(":", "");
			dateTime = dateTime.replace("-", "");
			dateTime = dateTime.replace(" ", "");
				
			status = getUniversalStatusString(c, mstrStatus);
			
			// Zero driver, odometer or truck values become empty fields. Example: driver 12,
			// status Work, odometer 0, truck 5 gives 12|<date>|Work||5.
			driver = ((Integer)mintDriver).toString(); 
			if (driver.equals("0"))
			{
				driver = "";
			}
			
			odo = ((Integer)mintODO).toString(); 
			if (odo.equals("0"))
			{
				odo = "";
			}
			
			truck = ((Integer)mintTruck).toString(); 
			if (truck.equals("0"))
			{
				truck = "";
			}
			
			//  Generate payload value.  Driver, odometer and truck fields
			//  are intentionally left blank if zero.
			return driver + "|" +
					dateTime + "|" +
					status + "|" +
					odo + "|" +
					truck;					
		}
		
		/**
		 * Compares against each localized resource string in turn; text that matches none of the
		 * five yields an empty status field.
		 */
		private String getUniversalStatusString(Context c, String strStatus)
		{
			if (strStatus.equals(c.getString(R.string.Start)))
			{
				 return TIMESHEET_START;
			}
			else if (strStatus.equals(c.getString(R.string.Work)))  
			{
				return TIMESHEET_WORK;
			}
			else if (strStatus.equals(c.getString(R.string.POA)))
			{
				return TIMESHEET_POA;
			}
			else if (strStatus.equals(c.getString(R.string.Rest))) 
			{
				return TIMESHEET_REST;
			}
			else if (strStatus.equals(c.getString(R.string.End))) 
			{
				return TIMESHEET_END;
			}
					
			return "";
		}
	}
}
