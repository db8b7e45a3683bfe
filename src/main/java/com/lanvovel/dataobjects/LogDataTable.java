/*
 * Maps rows of the Log table, each holding a driver ID, a timestamp and a log type. logUpdate
 * records an entry in one call: it builds a row stamped with the current time, adds it, calls
 * update and returns that result. getRESTPayloadString flattens a row into a pipe-separated
 * string.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanvovel.Global;

import java.util.Date;

public class LogDataTable extends DataTable<LogDataTable.LogDataRow> 
{
	
    public LogDataTable(Context context) {
        super(context, LogDataRow.class);
    }

    @Override
	public void setTableName() {
    	this.setTableName("Log");
	}

	

    public static class LogDataRow extends DataRow {

		private int mintDriverID;
		private String mstrDateTime;
		private int mintLogType;
	
		/**
		 * Only the timestamp needs setting here; the int fields default to 0.
		 */
		public LogDataRow() {
			mstrDateTime = "";
		}
	
		public int getDriverID() {
			return mintDriverID;
		}
	
		public String getDateTime() {
			return mstrDateTime;
		}
	
		public int getLogType() {
			return mintLogType;
		}
	
		public void setDriverID(int intDriver) {
			mintDriverID = intDriver;
		}
	
		public void setDateTime(String strDateTime) {
			mstrDateTime = strDateTime;
		}
	
		public void setLogType(int intType) {
			mintLogType = intType;
		}
	
		/**
		 * Strips dashes, colons and spaces from the timestamp, then appends the type and the
		 * driver. With type 2 and driver 15 the result is the compacted timestamp followed by
		 * "|2|15".
		 */
		public String getRESTPayloadString() {
			return mstrDateTime.replace("-", "").replace(":", "")
					.replace(" ", "")
					+ "|"
					+ Integer.toString(mintLogType)
					+ "|" + Integer.toString(mintDriverID);
		}		
	} // end of LogDataRow

	@Override
	public void populateDataRow(
			LogDataTable.LogDataRow dataRow,
			Cursor cursor) {
		dataRow.setID(cursor
				.getInt(cursor.getColumnIndex("_id")));
		dataRow.setDriverID(cursor
				.getInt(cursor.getColumnIndex("fk_Driver_in")));
		dataRow.setDateTime(cursor
				.getString(cursor.getColumnIndex("DateTime_tx")));
		dataRow.setLogType(cursor
				.getInt(cursor.getColumnIndex("LogType_in")));
	}

	@Override
	public void populateDataRowByREST(String[] strFields) {
	}

	@Override
	public void populateContentValues(
			ContentValues contentValues, LogDataTable.LogDataRow dataRow) {
	      
	      // The row's own ID is written as _id along with the other three columns.
	      contentValues.put("_id", dataRow.getID());
	      contentValues.put("fk_Driver_in", dataRow.getDriverID());
	      contentValues.put("DateTime_tx", dataRow.getDateTime());
	      contentValues.put("LogType_in", dataRow.getLogType());
	}
	
	public static boolean logUpdate(Context ctx, int intDriverID, int intLogType) {
		
		LogDataTable logTable = new LogDataTable(ctx);
		
		LogDataRow logRow = logTable.newRow();
		
		logRow.setDriverID(intDriverID);
		
		// The time of the call is formatted with the shared Global.dbDateFormat.
		logRow.setDateTime(Global.dbDateFormat.format(new Date()));
		
		logRow.setLogType(intLogType);
		
		logTable.addRow(logRow);
		
		// A fresh table holds just this one row, and the outcome of update is returned to the
		// caller.
		return logTable.update();
		
	}
}
