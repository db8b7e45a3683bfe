package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanvovel.General;

/**
 * Rows of the ActiveSync table: a type, its typeId, and whether a notification has been sent.
 */
public class ActiveSyncDataTable extends DataTable<ActiveSyncDataTable.ActiveSyncDataRow> {

	// Constructor
	public ActiveSyncDataTable(Context con) {
		super(con, ActiveSyncDataRow.class);
	}

	/**
     * This class handles the data elements in each rows of the ActiveSyncDataTable where each instance of this inner class is a row in the table.
     */
	public static class ActiveSyncDataRow extends DataRow {
		
		private int type;
		private int typeId;
		private boolean notificationSent;
		
		public int getType() { return type; }
		public void setType(int type) { this.type = type; }
		public int getTypeId() { return typeId; }
		public void setTypeId(int typeId) { this.typeId = typeId; }
		public boolean isNotificationSent() { return notificationSent; }
		public void setNotificationSent(boolean notificationSent) { this.notificationSent = notificationSent; }

	}

	// The name of the parent table in the database
	@Override
	public void setTableName() {
		super.setTableName("ActiveSync");
	}
	
	// Populates a row in the ActiveSyncDataTable with a row in the t_ActiveSync table in the database
	@Override
	public void populateDataRow(ActiveSyncDataRow row, Cursor c) {
		
		row.setID(c.getInt(c.getColumnIndex("_id")));
		// The flag is stored as an integer column. populateContentValues must convert it back with
		// the matching General helper.
		row.setNotificationSent(General.getBooleanFromInt(c.getInt(c.getColumnIndex("NotificationSent_in"))));
		row.setType(c.getInt(c.getColumnIndex("Type_in")));
		row.setTypeId(c.getInt(c.getColumnIndex("TypeID_in")));
		
	}
	
	@Override
	public void populateDataRowByREST(String[] RESTRow) {}

	// Makes a fresh row for insertion in the database
	@Override
	public void populateContentValues(ContentValues values, ActiveSyncDataRow row) {
		
		// _id is not put here; only the data columns are written.
		values.put("NotificationSent_in", General.getIntFromBoolean(row.isNotificationSent()));
		values.put("Type_in", row.getType());
		values.put("TypeID_in", row.getTypeId());
		
	}

}
