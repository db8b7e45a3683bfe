package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;

/**
 * Rows of the CANBus table: a timestamp and the raw data string.
 */
public class CANBusDataTable extends DataTable<CANBusDataTable.CANBusDataRow> {
	
	// Constructor
	public CANBusDataTable(Context con) {
		super(con, CANBusDataRow.class);
	}

	/**
     * This class handles the data elements in each rows of the CANBusDataTable where each instance of this inner class is a row in the table.
     */
	public static class CANBusDataRow extends DataRow {

		private String mstrDateTime;
		private String mstrRawData;
		
		public CANBusDataRow() {
			// Empty Constructor
		}
		
		// The second constructor
		public CANBusDataRow(String strRawData) {
			// Stamps the current time using myDateFormat. The empty constructor leaves it null for
			// populateDataRow to fill.
			this.mstrDateTime = myDateFormat.format(new Date());
			this.mstrRawData = strRawData;
		}
		
		public String getDateTime() {
			return this.mstrDateTime;
		}

		public String getRawData() {
			return this.mstrRawData;
		}
		
		public void setDateTime(String strDateTime) {
			this.mstrDateTime = strDateTime;
		}
		
		public void setRawData(String strRawData) {
			this.mstrRawData = strRawData;
		}
		
	}

	// The name of the parent table in the database
	@Override
	public void setTableName() {
		super.setTableName("CANBus");
	}

	@Override
	public void populateDataRow(CANBusDataRow row, Cursor c) {

		row.setID(c.getInt(c.getColumnIndex("_id")));
		row.setDateTime(c.getString(c.getColumnIndex("DateTime_tx")));
		row.setRawData(c.getString(c.getColumnIndex("RawData_tx")));
		
	}
	
	@Override
	public void populateContentValues(ContentValues values, CANBusDataRow row) {
		
		// These columns must match the ones read in populateDataRow. _id is not written.
		values.put("DateTime_tx", row.getDateTime());
		values.put("RawData_tx", row.getRawData());
		
	}

	@Override
	public void populateDataRowByREST(String[] RESTRow) {
	}
	
}
