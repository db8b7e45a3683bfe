package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.lanvovel.General;
import com.lanvovel.dataexchange.MasterDatabase;
import com.lanvovel.services.FileReader;
import com.lanvovel.services.FileWriter;

import fargosystems.otg.R;

import java.io.File;
import java.util.Date;
import java.util.Vector;

/**
 * Blob attachments, each linked to a message, a defect or a waypoint by a foreign key, where 0
 * means no link. Blobs over 1 MB are moved to the file system on write.
 */
public class BlobDataTable extends DataTable<BlobDataTable.BlobDataRow> {

	// The relationship object requires the defectID to allow it to cast the rows as Blobs to be assigned to defects
	private DefectReportDataSet.defectBlobRelation mDefectRelationship;

	// These constitute the database queries that Fill method will execute
	private static final String FILL_BY_MESSAGE = "SELECT * FROM t_Blob WHERE fk_Message_in = ";
	private static final String FILL_BY_DEFECT = "SELECT * FROM t_Blob WHERE fk_Defect_in = ";
	private static final String FILL_BY_WAYPOINT = "SELECT * FROM t_Blob WHERE fk_Waypoint_in = ";
	/**
	 * Selects every blob that is attached to any waypoint.
	 */
	private static final String FILL_BY_WAYPOINTS = "SELECT * FROM t_Blob WHERE fk_Waypoint_in > 0";
	private static final String COUNT_BY_MESSAGE = "SELECT COUNT(*) AS Count_in FROM t_Blob WHERE fk_Message_in = ";

	// Constructor
	public BlobDataTable(Context con) {
		super(con, BlobDataRow.class);
	}

	// This constructor keeps the relationship with the parent object
	public BlobDataTable(Context con, DefectReportDataSet.defectBlobRelation defectRelationship) {
		super(con, BlobDataRow.class);
		this.mDefectRelationship = defectRelationship;
	}

	/**
	 * This method overrides the DataTable addRow method so that it can add the correct relationship parent to the rows.
	 */
	@Override
	public void addRow(BlobDataRow row) {

		super.addRow(row);

		// The relationship is set on every row added, so a table without one sets it to null. The
		// relationship is then told the row's current defect ID.
		row.setDefectRelationship(this.mDefectRelationship);

		if(this.mDefectRelationship != null) {
			this.mDefectRelationship.childKeyValueChanged(row, row.getDefectID());
		}

	}

	// The name of the parent table in the database
	@Override
	public void setTableName() {
		super.setTableName("Blob");
	}
	
	/**
	 * This overload of the Fill method allows the object to construct a query in order to be able to use the inherited Fill method to fill the table.
	 */
	public void fillByMessage(int iMessageID) {
		fill(FILL_BY_MESSAGE + String.valueOf(iMessageID));
	}
	
	/**
	 * This overload of the Fill method allows the object to construct a query in order to be able to use the inherited Fill method to fill the table.
	 */
	public void fillByDefect(int iDefectID) {
		fill(FILL_BY_DEFECT + String.valueOf(iDefectID));
	}
	
	/**
	 * This overload of the Fill method allows the object to construct a query in order to be able to use the inherited Fill method to fill the table.
	 */
	public void fillByWaypoint(int iWaypointID) {
		fill(FILL_BY_WAYPOINT + String.valueOf(iWaypointID));
	}
	
	/**
	 * This method deletes all of the blob attachments for a specific message record by populating a BlobDataTable object based on a message and then executing the data objects Update method which will delete all of the blob records in the table for the supplied message if they have been flagged as deleted.
	 */
	public static void purgeByMessage(Context con, int messageID) {
		
		BlobDataTable table = new BlobDataTable(con);
		table.fillByMessage(messageID);
		
		for (BlobDataRow row : table.getRows()) {
			// Rows are only marked here; update() applies the deletion. If the message has no
			// blobs, the loop is skipped.
			row.setEditMode(ecsEditMode.DELETED);
		}
		
		table.update();
		
	}

	public static void purgeByWaypoint(Context con, int waypointID) {

		try {

			// Delete from the original source table.
			MasterDatabase db = new MasterDatabase(con);
			SQLiteDatabase sd = db.getReadableDatabase();

			// Deletes rows directly rather than through update(). Files named in Filename_tx are
			// not touched, and errors are logged, not thrown.
			sd.execSQL("DELETE FROM t_Blob WHERE fk_Waypoint_in = " + waypointID);

		} catch (Exception ex) {
			General.logError(con,	ex,	"BlobDataTable",	"purgeByWaypoint");
		}

	}

	public static void purgeByWaypoints(Context con) {

		try {

			// Delete from the original source table.
			MasterDatabase db = new MasterDatabase(con);
			SQLiteDatabase sd = db.getReadableDatabase();

			sd.execSQL("DELETE FROM t_Blob WHERE fk_Waypoint_in > 0");

		} catch (Exception ex) {
			General.logError(con,	ex,	"BlobDataTable",	"purgeByWaypoints");
		}

	}

	public static void purgeUnassociated(Context con) {

		try {

			// Delete from the original source table.
			MasterDatabase db = new MasterDatabase(con);
			SQLiteDatabase sd = db.getReadableDatabase();

			// Removes blobs that have no message, defect or waypoint link.
			sd.execSQL("DELETE FROM t_Blob WHERE fk_Waypoint_in = 0 AND fk_Message_in = 0 AND fk_Defect_in = 0");

		} catch (Exception ex) {
			General.logError(con,	ex,	"BlobDataTable",	"purgeByWaypoints");
		}

	}

	/**
	 * This method takes two booleans indicating whether or not to add the add file and add picture rows to the array. It then adds the standard set of blob attachments to the array as well.
	 */
	public BlobDataRow[] getRowsExtra(Context con, boolean blnIncludeFileAttachment, boolean blnIncludeCameraPicture) {
		
		int intCounter = 0, intExtraRows = 0;
		BlobDataRow[] array;

		if (blnIncludeFileAttachment) {
			intExtraRows++;
		}
		if (blnIncludeCameraPicture) {
			intExtraRows++;
		}

		// Placeholder rows come first, file before picture, each with ID -1. With both flags and 3
		// rows the array has length 5, with the placeholders at 0 and 1.
		array = new BlobDataRow[intExtraRows + getRows().size()];

		if (blnIncludeFileAttachment) {
			array[intCounter] = this.newRow();
			array[intCounter].setID(-1);
			array[intCounter].setFilename(con.getString(R.string.Add_File));
			intCounter++;
		}
		if (blnIncludeCameraPicture) {
			array[intCounter] = this.newRow();
			array[intCounter].setID(-1);
			array[intCounter].setFilename(con.getString(R.string.Add_Picture));
			intCounter++;
		}
		// intCounter is reused to index the loaded rows, offset past the placeholders.
		for (intCounter = 0; intCounter < getRows().size(); intCounter++) {
			array[intCounter + intExtraRows] = getRows().get(intCounter);
		}
		
		return array;
		
	}
	
	/**
	 * This methods retrieves the number of attachments there are for the given message ID
	 */
	public static int retrieveRecordCountByMessage(Context con, int intMessageID) {
		
		// DATABASE OBJECTS
		MasterDatabase masterDB;
		SQLiteDatabase myDB;
		Cursor cursor;
		
		// LOCAL VARIABLES
		int intValue = 0;
		
		// Create a new SQLite Database object
		masterDB = new MasterDatabase(con);
		
		// Open the database for reading
		myDB = masterDB.getReadableDatabase();

		// Run the count by message query against the database
		cursor = myDB.rawQuery(COUNT_BY_MESSAGE + String.valueOf(intMessageID), null);
		
		/**
		 * Loop through the cursor data extracting the count into a local variable.
		 */
		if (cursor != null) {
			cursor.moveToFirst();
			// COUNT(*) returns one row. The value stays 0 only if no row comes back.
			while (!cursor.isAfterLast()) {
				intValue = cursor.getInt(cursor.getColumnIndex("Count_in"));
				cursor.moveToNext();
			}
			
		}
		// Tidy up after ourselves
		cursor.close();
		myDB.close();
		
		return intValue;
		
	}

	/**
	 * Populates a blob row from the cursor and, when the database holds no blob bytes, loads them from the file system.
	 */
	@Override
	public void populateDataRow(BlobDataRow row, Cursor c) {

		row.setID(c.getInt(c.getColumnIndex("_id")));
		row.setDateTime(c.getString(c.getColumnIndex("DateTime_tx")));
		row.setBlob(c.getBlob(c.getColumnIndex("Blob_im")));
		row.setMessageID(c.getInt(c.getColumnIndex("fk_Message_in")));
		row.setDefectID(c.getInt(c.getColumnIndex("fk_Defect_in")));
		row.setWaypointID(c.getInt(c.getColumnIndex("fk_Waypoint_in")));
		row.setFilename(c.getString(c.getColumnIndex("Filename_tx")));

		// Must run after Filename_tx is read, because an empty Blob_im means the bytes are loaded
		// from that file.
		populateBlobBytes(row);

	}

	@Override
	public void populateContentValues(ContentValues values, BlobDataRow row) {

		// Must run before Blob_im is put, since it may clear the blob and replace Filename_tx with
		// a temp path.
		interceptLargeFileWrite(row);
		
		values.put("DateTime_tx", row.getDateTime());
		values.put("Blob_im", row.getBlob());
		values.put("fk_Message_in", row.getMessageID());
		values.put("fk_Defect_in", row.getDefectID());
		values.put("fk_Waypoint_in", row.getWaypointID());
		values.put("Filename_tx", row.getFilename());
		
	}

	private void populateBlobBytes(BlobDataRow row) {

		if(row == null){
			return;
		}

		// Null and zero-length blobs are both treated as file-backed. If reading throws, the row
		// keeps its empty blob and is not flagged.
		if(row.getBlob() == null || row.getBlob().length == 0){

			try {

				FileReader fileReader = FileReader.getInstance(this.mContext);
				byte[] fileBytes = fileReader.getFileBytesByFullPath(row.getFilename());

				row.setBlob(fileBytes);
				row.setStoredInFileSystem(true);

			} catch (Exception ex) {
				General.logError(this.mContext,	ex, "BlobDataTable",	"populateDataRow");
			}

		}

	}

	private void interceptLargeFileWrite(BlobDataRow row) {

		if(row == null || row.getBlob() == null){
			return;
		}

		if(row.isStoredInFileSystem()){

			// File-backed rows never write bytes to the database. This also clears the in-memory
			// bytes on the row.
			row.setBlob(null);

			return;

		}

		// 1048576 = 1024 * 1024. A 2,000,000-byte blob goes to a temp file, while one of exactly
		// 1048576 bytes stays in the database.
		int maxFileSizeBytesArray = 1048576; // 1 MB

		if(row.getBlob().length > maxFileSizeBytesArray){

			byte[] data = row.getBlob();
			String fileFilename = row.getFilename();

			FileWriter fileWriter = FileWriter.getInstance(this.mContext);

			String tempFilename = fileWriter.writeToTempDirectory(data, fileFilename);

			if(tempFilename != ""){

				// The row now holds the temp file path instead of the bytes.
				row.setBlob(null);
				row.setFilename(tempFilename);
				row.setStoredInFileSystem(true);

			}

		}

	}

    /**
     * Scans only the rows already loaded; it does not query the database.
     */
    public Vector<BlobDataRow> getRowsByDefectId(final int defectId){

	    Vector<BlobDataRow> rows = new Vector<>();

        for(BlobDataRow blobDataRow : this.getRows()){
            if(blobDataRow.getDefectID() == defectId){
                rows.add(blobDataRow);
            }
        }

	    return rows;

    }

	@Override
	public void populateDataRowByREST(String[] RESTRow) {
	}

	/**
	 * This public BlobDataRow subclass contains its own constructors and get and set methods.
	 */
	public static class BlobDataRow extends DataRow {
		
		/**
		 * Starts as an empty string, so it is not null until it is explicitly set.
		 */
		private String mstrFilename = "";
		private String mstrDateTime;
		private byte[] mbufBlob;
		private int mintMessageID;
		private int mintDefectID;
		private int mintWaypointID;
		private DefectReportDataSet.defectBlobRelation mDefectRelationship;
		private boolean mblnIsStoredInFileSystem;
		
		public BlobDataRow() {
			// Empty Constructor
		}

		// The second constructor
		public BlobDataRow(byte[] bytBlob) {
			// Stamps the current time using myDateFormat. The empty constructor leaves the date
			// null.
			this.mstrDateTime = myDateFormat.format(new Date());
			this.mbufBlob = bytBlob;
		}
		
		public String getDateTime() {
			return this.mstrDateTime;
		}

		public byte[] getBlob() {
			return this.mbufBlob;
		}

		public int getMessageID() {
			return this.mintMessageID;
		}

		public String getFilename() { return this.mstrFilename; }

		public int getDefectID() {
			return this.mintDefectID;
		}
		
		public int getWaypointID() {
			return this.mintWaypointID;
		}

		public boolean isStoredInFileSystem() {

			return mblnIsStoredInFileSystem;

		}

		/**
		 * File-backed rows hold a full path, so /a/b/c.jpg yields c.jpg. Other rows return their
		 * filename unchanged.
		 */
		public String getFilenameOnly() {

			if(isStoredInFileSystem()){

				try {
					File newFile = new File(this.getFilename());

					return newFile.getName();

				} catch (Exception ex){
					return this.getFilename();
				}

			}

			return this.getFilename();

		}

		public void setDefectID(int intDefectID) {

			// The relationship is notified before the field changes, so the row still reports its
			// old defect ID during the call.
			if(this.mDefectRelationship != null) {
				this.mDefectRelationship.childKeyValueChanged(this, intDefectID);
			}

			this.mintDefectID = intDefectID;

		}
		
		public void setDateTime(String strDateTime) {
			this.mstrDateTime = strDateTime;
		}
		
		public void setBlob(byte[] bytBlob) {
			this.mbufBlob = bytBlob;
		}
		
		public void setMessageID(int intMessageID) {
			this.mintMessageID = intMessageID;
		}

		public void setFilename(String filename) { this.mstrFilename = filename; }

		public void setWaypointID(int intWaypointID) {
			this.mintWaypointID = intWaypointID;
		}

		public void setDefectRelationship(DefectReportDataSet.defectBlobRelation relationship) {
			this.mDefectRelationship = relationship;
		}

		public void setStoredInFileSystem(boolean isStoredInFileSystem) {

			this.mblnIsStoredInFileSystem = isStoredInFileSystem;

		}

		/**
		 * Returns "" for a row without bytes (its file could not be read), as the defect payload
		 * does.
		 */
		public String getMessageRESTPayloadString() {

			if (this.mbufBlob == null) {
				return "";
			}

			String strBlobFilename = this.getFilenameOnly();

			String strBlobData = Base64.encodeToString(this.mbufBlob, Base64.DEFAULT);

			// Record format is filename|base64|ID~. For example, bytes "ABC" with ID 42 give
			// "a.jpg|QUJD\n|42~", since Base64.DEFAULT adds a newline.
			return strBlobFilename + "|" + strBlobData + "|" + mintMessageID + "~";

		}

		/**
		 * When the bytes were moved to a file on write, they are read back from the stored full
		 * path. Returns "" if that read throws.
		 */
		public String getDefectRESTPayloadString(Context context) {

			if(this.mbufBlob != null) {

				String strBlobFilename = this.getFilenameOnly();

				String strBlobData = Base64.encodeToString(this.mbufBlob, Base64.DEFAULT);

				return strBlobFilename + "|" + strBlobData + "|" + mintDefectID + "~";

			}

			try {

				String fullFilename = this.mstrFilename;

				FileReader fileReader = FileReader.getInstance(context);
				byte[] fileBytes = fileReader.getFileBytesByFullPath(fullFilename);

				String strBlobFilename = this.getFilenameOnly();

				String strBlobData = Base64.encodeToString(fileBytes, Base64.DEFAULT);

				return strBlobFilename + "|" + strBlobData + "|" + mintDefectID + "~";

			} catch (Exception ex){

				General.logError(context,	ex, "getDefectRESTPayloadString",	"BlobDataRow");

			}

			return "";

		}
		
		/**
		 * Returns "" for a row without bytes, as the message payload does.
		 */
		public String getWaypointRESTPayloadString() {
			
			if (this.mbufBlob == null) {
				return "";
			}

			String strBlobFilename = this.getFilenameOnly();
			
			String strBlobData = Base64.encodeToString(this.mbufBlob, Base64.DEFAULT);
			
			// Same record format as the message payload, keyed by the waypoint ID.
			return strBlobFilename + "|" + strBlobData + "|" + mintWaypointID + "~";

		}
		
	}
	
}
