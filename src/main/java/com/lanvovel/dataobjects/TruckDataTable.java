/*
 * Maps Truck table rows between cursors, REST field arrays and ContentValues, and provides static
 * lookups of a truck's last odometer reading, its update time and its registration by device id or
 * truck id. Each static helper builds its own table, loads it with a raw SELECT built from one of
 * two prefixes, and reads the first row, falling back to 0 or an empty string. setLastOdo is the
 * only helper that writes: it changes the matched rows and calls update. Instance methods search
 * rows already loaded, for example after fillByDeviceID, and build a spinner list of
 * registrations.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanvovel.General;
import com.lanvovel.Global;

import java.util.Date;

public class TruckDataTable extends DataTable<TruckDataTable.TruckDataRow>
{
	/**
	 * Callers append a numeric truck id directly.
	 */
	private static final String SELECT_COMMAND_TRUCK_ID = "SELECT * FROM t_Truck WHERE _ID = ";
	/**
	 * Opens a quoted literal that callers close with a single quote after appending the escaped
	 * device id.
	 */
	private static final String SELECT_COMMAND_DEVICE_ID = "SELECT * FROM t_Truck WHERE DeviceID_tx = '";
	

	@Override
	public void setTableName() 
	{
		this.setTableName("Truck");		
	}
	
	@Override
	public void populateDataRowByREST(String[] fieldValueArray)
	{
		TruckDataRow r = null;
		
		// Needs at least eight fields; fields 5 and 6 are not read, and the last odometer fields
		// are not set from REST.
		if (fieldValueArray.length >= 8)
		{
			r = this.newRow();
			// Id and subcontractor go through getIntFromREST, while the type at index 7 uses
			// Integer.parseInt and throws on non-numeric text.
			r.setID(General.getIntFromREST(fieldValueArray[0]));
			r.setRegistrationNumber(fieldValueArray[1]);
			r.setSubcontractor(General.getIntFromREST(fieldValueArray[2]));
			r.setDeviceID(fieldValueArray[3]);
			if (General.getBooleanFromREST(fieldValueArray[4]) == 1)
			{
				r.setEditMode(ecsEditMode.DELETED);
			}
			r.setTruckType(Integer.parseInt(fieldValueArray[7]));			
			this.addRow(r);
		}
	}
	
	@Override
	public void populateDataRow(TruckDataRow r, Cursor c)
	{
		r.setID(c.getInt(c.getColumnIndex("_id")));
		r.setDeviceID(c.getString(c.getColumnIndex("DeviceID_tx")));
		r.setRegistrationNumber(c.getString(c.getColumnIndex("RegistrationNumber_tx")));
		r.setSubcontractor(c.getInt(c.getColumnIndex("fk_Subcontractor_in")));
		r.setLastOdo(c.getInt(c.getColumnIndex("LastOdo_in")));
		r.setLastOdoUpdated(c.getString(c.getColumnIndex("LastLogDateTime_tx")));
		r.setTruckType(c.getInt(c.getColumnIndex("fk_TruckType_in")));
	}
	
	@Override
	public void populateContentValues(ContentValues cv, TruckDataRow r)
	{
		cv.put("_id", r.getID());
		cv.put("DeviceID_tx", r.getDeviceID());
		cv.put("RegistrationNumber_tx", r.getRegistrationNumber());
		cv.put("fk_Subcontractor_in", r.getSubcontractor());
		cv.put("LastOdo_in", r.getLastOdo());
		cv.put("LastLogDateTime_tx", r.getLastOdoUpdate());
		cv.put("fk_TruckType_in", r.getTruckType());
	}

	public TruckDataTable(Context c)
	{
		super(c, TruckDataRow.class);
	}
	
	//  Doubles single quotes so the value stays inside an SQL string literal.
	private static String escapeQuotes(String strValue)
	{
		// Example: AB'1 becomes AB''1; null is passed through unchanged.
		return strValue == null ? null : strValue.replace("'", "''");
	}
	
	public static int getLastOdo(Context c, String strDeviceID)
	{
		TruckDataTable truckTable = new TruckDataTable(c);
		
		truckTable.fill(SELECT_COMMAND_DEVICE_ID + escapeQuotes(strDeviceID) + "'");
		
		// Returns the first matching row's reading; 0 when the device id matches no truck.
		for (TruckDataRow r : truckTable.getRows())
		{		
			return r.getLastOdo();
		}
		
		return 0;
	}	
	
	public static boolean setLastOdo(Context c, int intTruckID, int intOdo)
	{
		TruckDataTable truckTable = new TruckDataTable(c);
		// The timestamp is taken once, before loading, so every matched row gets the same value.
		String lastUpdateDateTimeString = Global.dbDateFormat.format(new Date());
		Boolean blnLastOdoUpdated = false;
		
		truckTable.fill(SELECT_COMMAND_TRUCK_ID + intTruckID);
		
		for (TruckDataRow r : truckTable.getRows())
		{		
			r.setLastOdo(intOdo);
			r.setLastOdoUpdated(lastUpdateDateTimeString);
			r.setEditMode(ecsEditMode.CHANGED);
			// update is called inside the loop and the returned result is that of the last call;
			// it stays false when no row matched the id.
			blnLastOdoUpdated = truckTable.update();
		}
		
		return blnLastOdoUpdated;
	}
	
	/**
	 * Same lookup as the device-id version but matched on _ID; 0 when no truck has that id.
	 */
	public static int getLastOdo(Context c, int intTruckID)
	{
		TruckDataTable truckTable = new TruckDataTable(c);
		
		truckTable.fill(SELECT_COMMAND_TRUCK_ID + intTruckID);
		
		for (TruckDataRow r : truckTable.getRows())
		{		
			return r.getLastOdo();
		}
		
		return 0;
	}
	
	/**
	 * Returns the stored LastLogDateTime_tx text of the first match, or an empty string when none.
	 */
	public static String getLastOdoUpdate(Context c, String strDeviceID)
	{
		TruckDataTable truckTable = new TruckDataTable(c);
		
		truckTable.fill(SELECT_COMMAND_DEVICE_ID + escapeQuotes(strDeviceID) + "'");
		
		for (TruckDataRow r : truckTable.getRows())
		{		
			return r.getLastOdoUpdate();
		}
		
		return "";
	}

	/**
	 * Registration of the first row with the id, or an empty string when none.
	 */
	public static String getRegistrationNumber(Context c, int intTruckID)
	{
		TruckDataTable truckTable = new TruckDataTable(c);
		
		truckTable.fill(SELECT_COMMAND_TRUCK_ID + intTruckID);
		
		for (TruckDataRow r : truckTable.getRows())
		{		
			return r.getRegistrationNumber();
		}
		
		return "";
	}
	
	public static String getLastOdoUpdate(Context c, int intTruckID)
	{
		TruckDataTable truckTable = new TruckDataTable(c);
		
		truckTable.fill(SELECT_COMMAND_TRUCK_ID + intTruckID);
		
		for (TruckDataRow r : truckTable.getRows())
		{		
			return r.getLastOdoUpdate();
		}
		
		return "";
	}

	public General.SpinnerItem[] getRegistrationSpinnerItemArray()
	{
		// Index 0 is a blank entry with value -1; each truck follows in row order with its id as
		// value, so the array is one longer than the row count.
		General.SpinnerItem[] registrationNumberSpinnerItemArray = new General.SpinnerItem[this.getRowCount() + 1];
		int counter = 0;
		
		registrationNumberSpinnerItemArray[counter] = new General.SpinnerItem();
		registrationNumberSpinnerItemArray[counter].setSpinnerText("");
		registrationNumberSpinnerItemArray[counter].setValue(Integer.toString(-1));
		
		for (TruckDataRow t : this.getRows())
		{
			counter++;
			registrationNumberSpinnerItemArray[counter] = new General.SpinnerItem();
			registrationNumberSpinnerItemArray[counter].setSpinnerText(t.getRegistrationNumber());
			registrationNumberSpinnerItemArray[counter].setValue(Long.toString(t.getID()));			
		}
		
		return registrationNumberSpinnerItemArray;
	}
	
	/**
	 * Case-sensitive exact match over loaded rows; returns the first match or null.
	 */
	public TruckDataRow getRowByDeviceID(String strDeviceID)
	{
		for(TruckDataRow r : this.getRows())
		{
			if (r.getDeviceID().equals(strDeviceID))
			{	
				return r;
			}
		}
		
		return null;
	}
	
	public TruckDataRow getRowByRegistrationNumber(String strRegistrationNumber)
	{
		for(TruckDataRow r : this.getRows())
		{
			if (r.getRegistrationNumber().equals(strRegistrationNumber))
			{	
				return r;
			}
		}
		
		return null;
	}
	
	/**
	 * Loads trucks with the given device id into this instance, for use with getRowByDeviceID or
	 * getRegistrationSpinnerItemArray.
	 */
	public void fillByDeviceID(String strDeviceID)
	{
		this.fill(SELECT_COMMAND_DEVICE_ID + escapeQuotes(strDeviceID) + "'");
	}
	
	public static class TruckDataRow extends DataRow
	{
		private String mstrRegistrationNumber;
		private int mintSubcontractor;
		private String mstrDeviceID;
		private int mintLastOdo;
		private String mstrLastOdoUpdate;
		private int mintTruckType;
		
		public TruckDataRow()
		{}
		
		/**
		 * Leaves odometer, update time and truck type at their defaults.
		 */
		public TruckDataRow(String regNo, int subContractorID, String deviceID)
		{
			mstrRegistrationNumber = regNo;
			mintSubcontractor  = subContractorID;
			mstrDeviceID = deviceID;
		}
			
		public String getRegistrationNumber()
		{
			return mstrRegistrationNumber;
		}
		
		public int getSubcontractor()
		{
			return mintSubcontractor;
		}
		
		public String getDeviceID()
		{
			return mstrDeviceID;
		}
		
		public int getLastOdo()
		{
			return mintLastOdo;
		}
		
		public String getLastOdoUpdate()
		{
			return mstrLastOdoUpdate;
		}
		
		public int getTruckType()
		{
			return mintTruckType;
		}
		
		public void setRegistrationNumber(String regNo)
		{
			mstrRegistrationNumber = regNo;
		}
		
		public void setSubcontractor(int subContractorID)
		{
			mintSubcontractor = subContractorID;
		}
		
		public void setDeviceID(String newDeviceID)
		{
			mstrDeviceID = newDeviceID;
		}
		
		public void setLastOdo(int intOdo)
		{
			mintLastOdo = intOdo;
		}
		
		public void setLastOdoUpdated(String lastUpdate)
		{
			mstrLastOdoUpdate = lastUpdate;
		}
		
		public void setTruckType(int intTruckType)
		{
			mintTruckType = intTruckType;
		}
	}
}
