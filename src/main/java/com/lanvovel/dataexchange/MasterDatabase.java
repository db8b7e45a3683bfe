/*
 * Wraps the app's single SQLite database, TOPSAndroid, in an Android open helper that builds and
 * migrates the schema, along with a few static shortcuts for one-off statements and single-column
 * reads. On a fresh install the framework calls onCreate, which creates every table and seeds
 * t_SystemOption. When an existing file carries a lower version, onUpgrade runs each versionN step
 * between the old and new version, in ascending order. Each static helper opens its own
 * MasterDatabase, runs one statement or query, and closes both the database and the helper before
 * returning. Failures are logged or printed and turned into default values rather than thrown.
 */
package com.lanvovel.dataexchange;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.lanvovel.General;
import com.lanvovel.services.DatabaseExporter;

import java.io.File;
import java.util.Vector;

/**
 * The two open methods are overridden to return null instead of throwing, so every caller has to
 * null-check the database before using it.
 */
public class MasterDatabase extends SQLiteOpenHelper {
	/**
	 * Passed to the framework as the file name, and also hard-coded as a literal in reset, so the
	 * two must stay equal.
	 */
	public static final String DATABASE_NAME = "TOPSAndroid";
	/**
	 * Built once, when the class loads, from the external storage root plus a DatabaseImport
	 * folder and a fixed file name.
	 */
	public static final String SUPPORT_DATABASE = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ "DatabaseImport/201309161523.db";

	/**
	 * The framework compares this with the version stored in the file: no file means onCreate, and
	 * a lower stored version means onUpgrade. Raising it requires a matching versionN method, a
	 * call to it in onUpgrade, and the same schema change in onCreate.
	 */
	private static final int DATABASE_VERSION = 19;

	/**
	 * Checks whether the table has a particular field.
	 * 
	 * @param table
	 *            The table to check.
	 * @param field
	 *            The field to search for.
	 * @return True if the field is present, false otherwise.
	 */
	public boolean isFieldExist(String table, String field) {
		// Goes through the overridden getWritableDatabase, which yields null rather than throwing
		// when the database can't be opened.
		Cursor cursor = getWritableDatabase().rawQuery(
				"PRAGMA table_info(" + table + ")", null);
		// One row per column of the table, its name in the "name" column.
		boolean found = false;
		// Stops at the first match. The comparison is exact and case-sensitive, so asking for
		// "odo_in" on a table whose column is "Odo_in" returns false.
		while (!found && cursor.moveToNext()) {
			found = field.equals(cursor.getString(cursor.getColumnIndex("name")));
		}
		cursor.close();
		return found;
	}

	/**
	 * Catches SQLiteException from the framework open and returns null instead. Callers such as
	 * executeNonQuery test for null and skip their work; they never see the exception.
	 */
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = super.getWritableDatabase();
		} catch (SQLiteException e) {

		}
		return db;
	}

	/**
	 * Same contract as getWritableDatabase: null when the open fails with an SQLiteException.
	 */
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = super.getReadableDatabase();
		} catch (SQLiteException e) {

		}
		return db;
	}

	/**
	 * Runs one statement that returns no rows, such as an INSERT, UPDATE or DDL, on a freshly
	 * opened helper. A null context, a null SQL string or an empty SQL string does nothing.
	 */
	public static void executeNonQuery(Context ctx, String sql) {
		// No context, nothing to do.
		if (ctx == null)
			return;

		if (sql == null || sql.equals(""))
			return;

		// A new helper per call, so there is no shared connection between calls; this one is
		// closed at the end of the method.
		MasterDatabase helper = new MasterDatabase(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db != null) {
			try {
				// An error in the statement is handed to General.logError and not rethrown, so the
				// caller can't tell whether the statement ran.
				db.execSQL(sql);
			} catch (Exception ex) {
				General.logError(ctx, ex, "MasterDatabase", "executeNonQuery");
			}
			// The database is closed before the helper, on both the success path and the error
			// path.
			db.close();
		}
		helper.close();
	}

	/**
	 * Deletes the whole database file. The next helper that opens it finds no file and runs
	 * onCreate, which rebuilds every table with the seeded options. Returns the result of
	 * deleteDatabase, or false if it threw.
	 */
	public static boolean reset(Context ctx) {

		boolean ok = false;

		try {
			// Uses the literal name rather than DATABASE_NAME; the two currently match.
			ok = ctx.deleteDatabase("TOPSAndroid");
		} catch (Exception ex) {
			General.logError(ctx, ex, "MasterDatabase", "reset");
			ok = false;
		}

		return ok;
	}

	/**
	 * Runs a query and joins one named column from every row into a single string. Returns "" if
	 * any argument is null or empty, if the database can't be opened, or if the query fails. Only
	 * repeats of the immediately preceding row are collapsed, so ordering the query by that column
	 * makes the result fully distinct.
	 */
	public static String executeScalarDistinctDelimited(final Context ctx,
			String sql, String field, String delimiter) {

		// No context return an empty string.
		if (ctx == null)
			return "";

		if (sql == null || sql.equals(""))
			return "";

		if (field == null || field.equals(""))
			return "";

		if (delimiter == null || delimiter.equals(""))
			return "";

		// value stays "" unless rows are read, which makes "" the result for every failure path.
		String value = "";
		MasterDatabase helper = new MasterDatabase(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		if (db != null) {
			Cursor cur = null;
			String item;
			// Starting as "" means a NULL or empty value in the first row equals the "previous"
			// one and is skipped. Rows "", "X" therefore give "X" rather than ",X".
			String item_previous = "";
			try {
				// A syntax error is logged and cur stays null, which skips the read loop and
				// returns "".
				cur = db.rawQuery(sql, null);
			} catch (SQLException ex) {
				General.logError(ctx, ex, "MasterDatabase",
						"executeScalarDelimited");
			}

			// Worked example: rows A, A, B, A with delimiter "," go A (added), A (same as
			// previous, skipped), B (",B"), A (",A"), giving "A,B,A".
			if (cur != null) {
				cur.moveToFirst();
				int index;
				value = "";
				while (!cur.isAfterLast()) {
					// If the column name isn't in the result, the method returns what it has built
					// so far, which is "" because this check fails on the first row.
					index = cur.getColumnIndex(field);
					if (index < 0)
						return value;
					item = cur.getString(index);
					// A NULL value counts as an empty one.
					if (item == null)
						item = "";
					// Consecutive duplicates are only added once
					if (!(item_previous.equals(item))) {
						// The delimiter is only written once value is non-empty. After "X", an
						// empty item still adds a delimiter, so rows X, "" give "X,".
						if (!(value.equals("")))
							value += delimiter;
						value += item;
					}
					item_previous=item;
					cur.moveToNext();
				}

				cur.close();
			}

			db.close();
		}

		helper.close();

		return value;

	}

	/**
	 * Reads one column from the first row of a query as the requested type. Before any database
	 * access, the result is set to a zero-like default for that type (0, 0L, 0.0, "", an empty
	 * byte array). That default is returned when the context, SQL or field is missing, when the
	 * query fails, when it returns no rows, or when the column is absent.
	 */
	public static Object executeScalar(Context ctx, String sql, String field,
			SQLiteDataType dataType) {

		Object value;

		// No data type
		if (dataType == null)
			return null;

		// Defaults are boxed to match the type later read, so an INT call always returns an
		// Integer. A caller can cast the result without checking for null, except when dataType
		// itself is null.
		switch (dataType) {
		case BLOB:
			value = new byte[0];
			break;
		case DOUBLE:
			value = 0.0;
			break;
		case FLOAT:
			value = 0f;
			break;
		case INT:
			value = 0;
			break;
		case LONG:
			value = 0L;
			break;
		case SHORT:
			value = (short) 0;
			break;
		case STRING:
			value = "";
			break;
		default:
			value = null;
		}

		// No context, return the default value.
		if (ctx == null)
			return value;

		if (sql == null || sql.equals(""))
			return value;

		if (field == null || field.equals(""))
			return value;

		// Each call opens and closes its own helper, just as executeNonQuery does.
		MasterDatabase helper = new MasterDatabase(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		if (db != null) {
			Cursor cur = null;
			try {
				cur = db.rawQuery(sql, null);
			} catch (SQLException ex) {
				General.logError(ctx, ex, "MasterDatabase", "executeScalar");
			}
			if (cur != null) {
				// Only the first row is read; any further rows are ignored.
				cur.moveToFirst();

				int index = cur.getColumnIndex(field);
				// An empty result leaves the cursor after its last row, so the default stays.
				// Example: an INT query over an empty table returns 0.
				if (index >= 0 && !cur.isAfterLast()) {
					switch (dataType) {
					case BLOB:
						value = cur.getBlob(index);
						break;
					case DOUBLE:
						value = cur.getDouble(index);
						break;
					case FLOAT:
						value = cur.getFloat(index);
						break;
					case INT:
						value = cur.getInt(index);
						break;
					case LONG:
						value = cur.getLong(index);
						break;
					case SHORT:
						value = cur.getShort(index);
						break;
					case STRING:
						value = cur.getString(index);
						break;
					default:
						value = "0";
						break;
					}// switch
				}// if found

				cur.close();
			}

			db.close();
		}// if db exists

		helper.close();
		return value;
	}

	/**
	 * Passes a null cursor factory, so cursors are the standard framework ones.
	 */
	public MasterDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Delegates entirely to the exporter's shared instance.
	 */
	public static void exportDataBaseFile(Context context) {
		DatabaseExporter exporter = DatabaseExporter.getInstance(context);
		exporter.ExportDatabase();
	}

	/**
	 * Opens the database only to ask it for its file path, then closes it. result starts as "" and
	 * is replaced by the path once the open succeeds.
	 */
	public static String getDatabasePath(Context context) {
		String result = "";
		MasterDatabase helper = new MasterDatabase(context);
		try {
			SQLiteDatabase sd = helper.getReadableDatabase();

			result = sd.getPath();

			sd.close();
		} catch (SQLiteException ex) {

		}

		return result;
	}

	/**
	 * Called once by the framework when no database file exists. It must produce the same schema
	 * that a file at version 1 reaches after every versionN step, because new installs skip
	 * onUpgrade. After the tables, it seeds the option rows that the upgrade steps otherwise
	 * patch.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// t_Timesheet
		String sql = "CREATE TABLE t_Timesheet ("
				+ "\t_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " fk_Driver_in INTEGER NULL,"
				+ " DateTime_tx TEXT NULL," + " Status_tx TEXT NULL,"
				+ " Odo_in INTEGER NULL,"
				+ " Confirmed_in INTEGER NULL,"
				+ " SubcontractorNotified_in INTEGER NULL,"
				+ " ProcessedDateTime_tx NULL,"
				+ " fk_Truck_in INTEGER NULL)";
		// The "\t" before _id is a tab, which SQLite treats as whitespace, so the column is still
		// named _id. ProcessedDateTime_tx has no declared type, so SQLite stores its values as
		// given, with no type conversion.
		db.execSQL(sql);

		// t_GPS
		sql = "CREATE TABLE t_GPS ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " Latitude_dc DECIMAL(14,12) NULL,"
				+ " Longitude_dc DECIMAL(14,12) NULL,"
				+ " Speed_dc DECIMAL(5,2) NULL,"
				+ " Direction_dc DECIMAL(5,2) NULL,"
				+ " DateTime_tx TEXT NULL)";
		db.execSQL(sql);

		// t_Blob
		sql = "CREATE TABLE t_Blob ("
				+ "\t_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " DateTime_tx TEXT NULL," + " Blob_im BLOB NULL,"
				+ " fk_Message_in INTEGER NULL,"
				+ " fk_Waypoint_in INTEGER NULL,"
				+ " fk_Defect_in INTEGER NULL,"
				+ " Filename_tx TEXT NULL)";
		db.execSQL(sql);

		// t_System Option
		sql = "CREATE TABLE t_SystemOption ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " Name_tx TEXT NULL," + " Value_tx TEXT NULL,"
				+ " Editable_in INT NULL)";
		db.execSQL(sql);

		// t_CANBus
		sql = "CREATE TABLE t_CANBus ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " DateTime_tx TEXT NULL," + " RawData_tx TEXT NULL)";
		db.execSQL(sql);

		// t_Message
		sql = "CREATE TABLE t_Message ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " DateTime_tx TEXT NULL," + " Direction_in INTEGER NULL,"
				+ " Interlocutor_tx TEXT NULL," + " Message_tx NULL,"
				+ " ProcessedDateTime_tx NULL," + " fk_Driver_in INTEGER NULL,"
				+ " ReplyTo_tx TEXT NULL)";
		db.execSQL(sql);

		// t_Driver
		sql = "CREATE TABLE t_Driver ("
				+ " _id INTEGER PRIMARY KEY ASC,"
				+ " fk_Branch_in INT NULL,"
				+ " DeviceLogin_tx TEXT NULL,"
				+ " DevicePassword_tx TEXT NULL,"
				+ " DeviceLocked_in INT NULL,"
				+ " DeviceID_tx TEXT NULL,"
				+ " BranchCode_tx TEXT NULL)";
		// INTEGER PRIMARY KEY without AUTOINCREMENT makes _id the rowid. Inserted ids are kept as
		// supplied, and missing ones take the next rowid.
		db.execSQL(sql);

		// t_Truck
		sql = "CREATE TABLE t_Truck ("
				+ " _id INTEGER PRIMARY KEY ASC,"
				+ " RegistrationNumber_tx TEXT NULL,"
				+ " fk_Subcontractor_in INT NULL,"
				+ " DeviceID_tx TEXT NULL,"
				+ " LastOdo_in INT NULL,"
				+ " LastLogDateTime_tx TEXT NULL,"
				+ " fk_TruckType_in INT NULL)";
		db.execSQL(sql);

		// t_Trailer
		sql = "CREATE TABLE t_Trailer ("
				+ "_id INTEGER PRIMARY KEY ASC,"
				+ " TrailerName_tx TEXT NULL,"
				+ " fk_TrailerType_in INT NULL)";
		db.execSQL(sql);

		// t_ErrorLog
		sql = "CREATE TABLE t_ErrorLog ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "ErrorDescription_tx TEXT NULL,"
				+ "ErrorClass_tx TEXT NULL," + "ErrorMethod_tx TEXT NULL,"
				+ "DateTime_tx TEXT NULL)";
		db.execSQL(sql);

		// t_History
		sql = "CREATE TABLE t_History ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "Description_tx TEXT NULL,"
				+ "DateTime_tx TEXT NULL)";
		db.execSQL(sql);

		// t_DefectName
		sql = "CREATE TABLE t_DefectName ("
				+ " _id INTEGER PRIMARY KEY," + " Name_tx TEXT NULL)";
		db.execSQL(sql);

		// t_ExpenseName
		sql = "CREATE TABLE t_ExpenseName ("
				+ " _id INTEGER PRIMARY KEY," + " Name_tx TEXT NULL)";
		db.execSQL(sql);

		// t_DefectReport
		sql = "CREATE TABLE t_DefectReport ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " DateTimeChecked_tx TEXT NULL,"
				+ " fk_Driver_in INTEGER NULL,"
				+ " fk_Truck_in INTEGER NULL,"
				+ " fk_Trailer_in INTEGER NULL,"
				+ " NullDefects_in INTEGER NULL,"
				+ " Odometer_in INTEGER NULL," + " DriverSignature_im BLOB NULL,"
				+ " ProcessedDateTime_tx TEXT NULL," 
				+ " AdHoc_in INTEGER NULL)";
		db.execSQL(sql);

		// t_Defect
		sql = "CREATE TABLE t_Defect ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "fk_DefectReport_in INTEGER NULL,"
				+ "Name_tx TEXT NULL," + "Comment_tx TEXT NULL,"
				+ "Truck_in INTEGER NULL," + "Trailer_in INTEGER NULL)";
		db.execSQL(sql);

		// t_NightOut
		sql = "CREATE TABLE t_NightOut ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "fk_Driver_in INT NULL," + "Date_tx TEXT NULL,"
				+ "Location_tx TEXT NULL," + "Comments_tx TEXT NULL,"
				+ "Reference_tx TEXT NULL)";
		db.execSQL(sql);

		// t_ExpenseClaim
		sql = "CREATE TABLE t_ExpenseClaim ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "fk_Driver_in INT NULL,"
				+ "Comments_tx TEXT NULL,"
				+ "Date_tx TEXT NULL,"
				+ "FuelDrawn_dc DECIMAL(12,2) NULL,"
				+ "FuelLocation_tx TEXT NULL,"
				+ "Odo_in INT NULL,"
				+ "ReadyToSend_in INT NULL,"
				+ "DrawnTime_tx TEXT NULL,"
				+ "fk_Truck_in INT NULL,"
				+ "AdBlueLitres_dc DECIMAL(12,2) NULL,"
				+ "AdBlueCost_dc DECIMAL(12,2) NULL,"
				+ "LubeOil_dc DECIMAL(12,2) NULL,"
				+ "LubeOilCost_dc DECIMAL(12,2) NULL)";
		db.execSQL(sql);

		// t_Expense
		sql = "CREATE TABLE t_Expense ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "fk_ExpenseClaim_in INT NULL,"
				+ "Name_tx TEXT NULL," + "Amount_dc DECIMAL(7,2))";
		db.execSQL(sql);

		// t_Assignment
		sql = "CREATE TABLE t_Assignment("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pk_Assignment_in INT NULL,"
				+ "fk_Driver_in INT NULL,"
				+ "fk_HaulageType_in INT NULL,"
				+ "fk_Trailer_in INT NULL,"
				+ "StartDateTime_tx TEXT NULL,"
				+ "EndDateTime_tx TEXT NULL,"
				+ "StartOdometer_in INT NULL,"
				+ "EndOdometer_in INT NULL,"
				+ "CombineTypeCode_tx TEXT NULL,"
				+ "HaulierInformed_in INT NULL,"
				+ "LastUpdate_tx TEXT NULL,"
				+ "SyncRequired_in INT NULL,"
				+ "HasUpdate_in INT NULL,"
				+ "Direction_in INT NULL,"
				+ "PackageTypeName_tx TEXT NULL,"
				+ "CargoDescription_tx TEXT NULL,"
				+ "fk_Truck_in INT NULL,"
				+ "InstructionsAcknowledged_in INT NULL)";
		db.execSQL(sql);

		// t_Trunk
		sql = "CREATE TABLE t_Trunk("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pk_Trunk_in INT NULL,"
				+ "fk_Driver_in INT NULL,"
				+ "fk_Assignment_in INT NULL,"
				+ "TrunkNumber_tx TEXT NULL,"
				+ "JobTypeCode_tx TEXT NULL,"
				+ "fk_JobType_in INT NULL,"
				+ "DriversInstructions_tx TEXT NULL,"
				+ "CustomerName_tx TEXT NULL,"
				+ "CustomerReference_tx TEXT NULL,"
				+ "VoyageVessel_tx TEXT NULL,"
				+ "VoyageNumber_tx TEXT NULL,"
				+ "VoyageReference_tx TEXT NULL,"
				+ "DischargePortName_tx TEXT NULL,"
				+ "FinalDestinationPortName_tx TEXT NULL,"
				+ "LineBLNumber_tx TEXT NULL,"
				+ "CargoDescription_tx TEXT NULL,"
				+ "NeedDocs_in INT NULL,"
				+ "GrossWeight_dc DECIMAL(10,3),"
				+ "CheckedWeight_dc DECIMAL(10,3),"
				+ "Hazardous_in INT NULL,"
				+ "HazardousDetails_tx TEXT NULL,"
				+ "PackageTypeName_tx TEXT NULL,"
				+ "NumberOfPackages_in INT NULL,"
				+ "CheckedNumberOfPackages_in INT NULL,"
				+ "Volume_dc DECIMAL(10,3),"
				+ "CheckedVolume_dc DECIMAL(10,3),"
				+ "GenSet_in INT NULL,"
				+ "OutOfGauge_in INT NULL,"
				+ "ContainerTypeISO_tx TEXT NULL,"
				+ "ContainerTypeName_tx TEXT NULL,"
				+ "ContainerNumber_tx TEXT NULL,"
				+ "PackageSealNumbers_tx TEXT NULL,"
				+ "LastUpdate_tx TEXT NULL,"
				+ "SyncRequired_in INT NULL,"
				+ "Direction_in INT NULL,"
				+ "PackageSealNumbersLocked_in INT NULL,"
				+ "DemurragePrompt_in INT NULL,"
				+ "ExceptionComments_tx TEXT," 
				+ " ContainerCondition_in INT NULL,"
				+ "ContainerConditionComment_tx TEXT NULL,"
				+ "fk_CustomsPlace_in INT NULL,"
				+ "fk_VGMLocation_in INT NULL)";
							
		db.execSQL(sql);

		// t_Waypoint
		sql = "CREATE TABLE t_Waypoint("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pk_Waypoint_in INT NULL,"
				+ "fk_Driver_in INT NULL,"
				+ "fk_Trunk_in INT NULL,"
				+ "fk_WaypointActivity_in INT NULL,"
				+ "WaypointActivityCode_tx TEXT NULL,"
				+ "JourneyOrder_in INT NULL,"
				+ "FullAddress_tx TEXT NULL,"
				+ "Town_tx TEXT NULL,"
				+ "BookedDateTime_tx TEXT NULL,"
				+ "ActualDateTime_tx TEXT NULL,"
				+ "DepartedDateTime_tx TEXT NULL,"
				+ "Reference_tx TEXT NULL,"
				+ "Instructions_tx TEXT NULL,"
				+ "PODDateTime_tx TEXT NULL,"
				+ "PODSignature_im BLOB NULL,"
				+ "PODName_tx TEXT NULL,"
				+ "PODObservations_tx TEXT NULL,"
				+ "PODEmail_tx TEXT NULL,"
				+ "PODSealIntact_in INT NULL,"
				+ "LastUpdate_tx TEXT NULL,"
				+ "SyncRequired_in INT NULL,"
				+ "Direction_in INT NULL,"
				+ "DemurrageExpected_in INT NULL,"
				+ "MandatoryPod_in INT NULL,"
				+ "EarliestDateTime_tx TEXT NULL,"
				+ "NoSign_in INT NULL,"
				+ "SignatureIsPOD_in INT NULL,"
				+ "Skipped_in INT NULL,"
				+ "ContainerConditionCheckReload_in INT NULL,"
				+ "ContainerConditionCheckExport_in INT NULL," 
				+ "fk_Location_in INT NULL)";
		db.execSQL(sql);
		
		// t_Cargo
		sql = "CREATE TABLE t_Cargo("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pk_Cargo_in INT NULL,"
				+ "fk_Driver_in INT NULL,"
				+ "fk_Trunk_in INT NULL,"
				+ "Description_tx TEXT NULL,"
				+ "GrossWeight_dc DECIMAL(10,3),"
				+ "Hazardous_in INT NULL,"
				+ "HazardousDetails_tx TEXT NULL,"
				+ "NumberOfPackages_in INT NULL,"
				+ "Volume_dc DECIMAL(10,3),"
				+ "PackageTypeName_tx TEXT NULL,"
				+ "PackageSealNumbers_tx TEXT NULL,"
				+ "LastUpdate_tx TEXT NULL,"
				+ "SyncRequired_in INT NULL,"
				+ "Direction_in INT NULL," +
				"LocationFrom_tx TEXT NULL," +
				"LocationTo_tx TEXT NULL)";
		db.execSQL(sql);
		
		// t_Log
		sql = "CREATE TABLE t_Log("
				+" _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+"fk_Driver_in INT NULL," 
				+"DateTime_tx TEXT NULL,"  
				+"LogType_in INT NULL)";
		db.execSQL(sql);
		
		//t_Email
		sql = "CREATE TABLE t_Email ("
				+" _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+" Email_tx TEXT NULL,"
				+" BranchCode_tx TEXT NULL)";
		db.execSQL(sql);
		
		//t_ActiveSync
		sql = "CREATE TABLE t_ActiveSync("
				+" _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+"Type_in INT,"
				+"TypeID_in INT,"
				+"NotificationSent_in INT)";
		db.execSQL(sql);
		
		//t_DefectName_TruckType
		sql = "CREATE TABLE t_DefectName_TruckType (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				" fk_DefectName_in INT NULL," +
				" fk_TruckType_in INT NULL)";
		db.execSQL(sql);
		
		//t_DefectName_TrailerType
		sql = "CREATE TABLE t_DefectName_TrailerType (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				" fk_DefectName_in INT NULL," +
				" fk_TrailerType_in INT NULL)";
		db.execSQL(sql);

		// Same tab-separated layout as t_Timesheet; the column names are _id, Name_tx and
		// SuitableForReload_in.
		sql = "CREATE TABLE t_ContainerCondition (" +
				"\t_id INTEGER PRIMARY KEY ASC," + 
				"\tName_tx TEXT NULL," +
				"\tSuitableForReload_in INT)";
		db.execSQL(sql);

		// Must match version18, which creates the same table on upgraded installs.
		sql = "CREATE TABLE t_QAExceptionCode ( _id INTEGER PRIMARY KEY ASC, Name_tx TEXT)";
		db.execSQL(sql);

		// Each ContentValues becomes one t_SystemOption row. Name_tx is the key that the upgrade
		// steps later use in their WHERE clauses.
		ContentValues cv;

		// CCC_ID
		Vector<ContentValues> settings = new Vector<ContentValues>();
		// Editable_in is stored as the text "1" or "0". Rows that don't put it, such as
		// Service_Address, get NULL.
		cv = new ContentValues();
		cv.put("Name_tx", "CCC_ID");
		cv.put("Value_tx", "");
		cv.put("Editable_in", "1");

		settings.add(cv);

		// Service_Address
		cv = new ContentValues();
		// This value is the same one version19 writes, so new installs and upgraded installs end
		// with the same address.
		cv.put("Name_tx", "Service_Address");
		cv.put("Value_tx", "https://secure.fleetservice.example/services/deviceservice.asmx");
		settings.add(cv);

		// CANBus_Address
		cv = new ContentValues();
		cv.put("Name_tx", "CANBus_Address");
		cv.put("Value_tx", "00:80:25:08:B9:DF");
		cv.put("Editable_in", "0");
		settings.add(cv);

		// CANBus_Version
		cv = new ContentValues();
		cv.put("Name_tx", "CANBus_Version");
		cv.put("Value_tx", "V4376");
		cv.put("Editable_in", "0");
		settings.add(cv);

		// System_Option_Last_Update
		cv = new ContentValues();
		cv.put("Name_tx", "System_Option_Last_Update");
		cv.put("Value_tx", "");
		cv.put("Editable_in", "0");
		settings.add(cv);

		// Fleet_Last_Update
		cv = new ContentValues();
		cv.put("Name_tx", "Fleet_Last_Update");
		cv.put("Value_tx", "");
		cv.put("Editable_in", "0");
		settings.add(cv);

		// Device_ID
		cv = new ContentValues();
		cv.put("Name_tx", "Device_ID");
		cv.put("Value_tx", "");
		cv.put("Editable_in", "0");
		settings.add(cv);

		// Message_Purge_Days
		cv = new ContentValues();
		cv.put("Name_tx", "Message_Purge_Days");
		cv.put("Value_tx", "30");
		cv.put("Editable_in", "1");
		settings.add(cv);

		// Assignment_Last_Update
		cv = new ContentValues();
		cv.put("Name_tx", "Assignment_Last_Update");
		cv.put("Value_tx", "");
		cv.put("Editable_in", "0");
		settings.add(cv);

		cv = new ContentValues();
		cv.put("Name_tx", "OTG_Version");
		cv.put("Value_tx", "");
		cv.put("Editable_in", "0");
		settings.add(cv);

		// Rows are inserted one at a time. A failing insert is printed and skipped, so the
		// remaining options are still seeded.
		for (ContentValues option : settings) {
			try {
				db.insertOrThrow("t_SystemOption", null, option);
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Called by the framework when the stored version is lower than DATABASE_VERSION.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Clears the value of System_Option_Last_Update on every upgrade, before any versionN step
		// runs, whatever versions are involved.
		ContentValues cv = new ContentValues();
		cv.put("Name_tx", "System_Option_Last_Update");
		cv.put("Value_tx", "");
		
		try{
			db.update("t_SystemOption", cv , "Name_tx = ?", new String[]{"System_Option_Last_Update"});
		}catch(SQLException ex){
			ex.printStackTrace();
		}

		Log.d("DATABASE", "Old Version " + Integer.toString(oldVersion) + " New Version " + Integer.toString(newVersion)); 
		// Each step runs when the old version is below its number and the new version reaches it.
		// Example: old 17, new 19 runs version18 and then version19. The steps run in ascending
		// order because later ones alter tables that earlier ones create. The single & has the
		// same result as && here, since both operands are plain comparisons.
		if((oldVersion < 2)&(newVersion >= 2)) version2(db);
		if((oldVersion < 3)&(newVersion >= 3)) version3(db);
		if((oldVersion < 4)&(newVersion >= 4)) version4(db);
		if((oldVersion < 5)&(newVersion >= 5)) version5(db);
		if((oldVersion < 6)&(newVersion >= 6)) version6(db);
		if((oldVersion < 7)&(newVersion >= 7)) version7(db);
		if((oldVersion < 8)&(newVersion >= 8)) version8(db);
		if((oldVersion < 9)&(newVersion >= 9)) version9(db);
		if((oldVersion < 10)&(newVersion >= 10)) version10(db);
		if((oldVersion < 11)&(newVersion >= 11)) version11(db);
		if((oldVersion < 12)&(newVersion >= 12)) version12(db);
		if((oldVersion < 13)&(newVersion >= 13)) version13(db);
		if((oldVersion < 14)&(newVersion >= 14)) version14(db);
		if((oldVersion < 15)&(newVersion >= 15)) version15(db);
		if((oldVersion < 16)&(newVersion >= 16)) version16(db);
		if((oldVersion < 17)&(newVersion >= 17)) version17(db);
		if((oldVersion < 18)&(newVersion >= 18)) version18(db);
		if((oldVersion < 19)&(newVersion >= 19)) version19(db);

	}

	/**
	 * Brings a version-1 database up to version 2: it creates the log, defect, expense,
	 * assignment, trunk, waypoint and cargo tables, adds two columns, and renames option rows. The
	 * tables are created in their early form; later steps add the remaining columns onCreate has.
	 */
	private void version2(SQLiteDatabase db) {

		// t_ErrorLog
		String sql = "CREATE TABLE t_ErrorLog ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "ErrorDescription_tx TEXT NULL,"
				+ "ErrorClass_tx TEXT NULL," + "ErrorMethod_tx TEXT NULL,"
				+ "DateTime_tx TEXT NULL)";
		db.execSQL(sql);

		// t_History
		sql = "CREATE TABLE t_History ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "Description_tx TEXT NULL,"
				+ "DateTime_tx TEXT NULL)";
		db.execSQL(sql);

		// t_DefectName
		sql = "CREATE TABLE t_DefectName ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " Name_tx TEXT NULL)";
		db.execSQL(sql);

		// t_ExpenseName
		sql = "CREATE TABLE t_ExpenseName ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " Name_tx TEXT NULL)";
		db.execSQL(sql);

		// t_DefectReport
		sql = "CREATE TABLE t_DefectReport ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " DateTimeChecked_tx TEXT NULL,"
				+ " fk_Driver_in INTEGER NULL,"
				+ " fk_Truck_in INTEGER NULL,"
				+ " fk_Trailer_in INTEGER NULL,"
				+ " NullDefects_in INTEGER NULL,"
				+ " Odometer_in INTEGER NULL,"
				+ " DriverSignature_im BLOB NULL,"
				+ " ProcessedDateTime_tx TEXT NULL)";
		db.execSQL(sql);

		// t_Defect
		sql = "CREATE TABLE t_Defect ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "fk_DefectReport_in INTEGER NULL,"
				+ "Name_tx TEXT NULL," + "Comment_tx TEXT NULL,"
				+ "Truck_in INTEGER NULL," + "Trailer_in INTEGER NULL)";
		db.execSQL(sql);

		// t_Message
		sql = "ALTER TABLE t_Message "
				+ " ADD fk_Driver_in INTEGER NULL";
		// A plain ALTER TABLE throws if the column already exists, and that exception leaves
		// onUpgrade. Only the steps that go through addColumn tolerate columns that are already
		// present.
		db.execSQL(sql);

		// t_NightOut
		sql = "CREATE TABLE t_NightOut ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "fk_Driver_in INT NULL,"
				+ "Date_tx TEXT NULL,"
				+ "Location_tx TEXT NULL,"
				+ "Comments_tx TEXT NULL,"
				+ "Reference_tx TEXT NULL)";
		db.execSQL(sql);

		// t_ExpenseClaim
		sql = "CREATE TABLE t_ExpenseClaim ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "fk_Driver_in INT NULL,"
				+ "Comments_tx TEXT NULL,"
				+ "Date_tx TEXT NULL,"
				+ "FuelDrawn_in INT NULL,"
				+ "FuelLocation_tx TEXT NULL,"
				+ "Odo_in INT NULL,"
				+ "ReadyToSend_in INT NULL)";
		db.execSQL(sql);

		// t_Expense
		sql = "CREATE TABLE t_Expense ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "fk_ExpenseClaim_in INT NULL,"
				+ "Name_tx TEXT NULL," + "Amount_dc DECIMAL(7,2))";
		db.execSQL(sql);

		// t_Timesheet
		sql = "ALTER TABLE t_TimeSheet "
				+ " ADD ProcessedDateTime_tx TEXT NULL";
		// SQLite table names are case-insensitive, so t_TimeSheet refers to the t_Timesheet table.
		db.execSQL(sql);

		// t_Assignment
		sql = "CREATE TABLE t_Assignment("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pk_Assignment_in INT NULL,"
				+ "fk_Driver_in INT NULL,"
				+ "fk_HaulageType_in INT NULL,"
				+ "fk_Trailer_in INT NULL,"
				+ "StartDateTime_tx TEXT NULL,"
				+ "EndDateTime_tx TEXT NULL,"
				+ "StartOdometer_in INT NULL,"
				+ "EndOdometer_in INT NULL,"
				+ "CombineTypeCode_ch TEXT NULL,"
				+ "HaulierInformed_in INT NULL,"
				+ "LastUpdate_tx TEXT NULL,"
				+ "SyncRequired_in INT NULL)";
		db.execSQL(sql);

		// t_Trunk
		sql = "CREATE TABLE t_Trunk("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pk_Trunk_in INT NULL,"
				+ "fk_Driver_in INT NULL,"
				+ "fk_Assignment_in INT NULL,"
				+ "TrunkNumber_tx TEXT NULL,"
				+ "JobTypeCode_tx TEXT NULL,"
				+ "fk_JobType_in INT NULL,"
				+ "DriversInstructions_tx TEXT NULL,"
				+ "CustomerName_tx TEXT NULL,"
				+ "CustomerReference_tx TEXT NULL,"
				+ "VoyageVessel_tx TEXT NULL,"
				+ "VoyageNumber_tx TEXT NULL,"
				+ "VoyageReference_tx TEXT NULL,"
				+ "DischargePortName_tx TEXT NULL,"
				+ "FinalDestinationPortName_tx TEXT NULL,"
				+ "LineBLNumber_tx TEXT NULL,"
				+ "CargoDescription_tx TEXT NULL,"
				+ "NeedDocs_in INT NULL,"
				+ "GrossWeight_dc DECIMAL(10,3),"
				+ "CheckedWeight_dc DECIMAL(10,3),"
				+ "Hazardous_in INT NULL,"
				+ "HazardousDetails_tx TEXT NULL,"
				+ "PackageTypeName_tx TEXT NULL,"
				+ "NumberOfPackages_in INT NULL,"
				+ "CheckedNumberOfPackages_in INT NULL,"
				+ "Volume_dc DECIMAL(10,3),"
				+ "CheckedVolume_dc DECIMAL(10,3),"
				+ "GenSet_in INT NULL,"
				+ "OutOfGauge_in INT NULL,"
				+ "ContainerTypeISO_tx TEXT NULL,"
				+ "ContainerTypeName_tx TEXT NULL,"
				+ "ContainerNumber_tx TEXT NULL,"
				+ "PackageSealNumbers_tx TEXT NULL,"
				+ "LastUpdate_tx TEXT NULL,"
				+ "SyncRequired_in INT NULL)";
		db.execSQL(sql);

		// t_Waypoint
		sql = "CREATE TABLE t_Waypoint("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pk_Waypoint_in INT NULL,"
				+ "fk_Driver_in INT NULL,"
				+ "fk_Trunk_in INT NULL,"
				+ "fk_WaypointActivity_in INT NULL,"
				+ "WaypointActivityCode_tx TEXT NULL,"
				+ "JourneyOrder_in INT NULL,"
				+ "FullAddress_tx TEXT NULL,"
				+ "Town_tx TEXT NULL,"
				+ "BookedDateTime_tx TEXT NULL,"
				+ "ActualDateTime_tx TEXT NULL,"
				+ "DepartedDateTime_tx TEXT NULL,"
				+ "Reference_tx TEXT NULL,"
				+ "Instructions_tx TEXT NULL,"
				+ "PODDateTime_tx TEXT NULL,"
				+ "PODSignature_im BLOB NULL,"
				+ "PODName_tx TEXT NULL,"
				+ "PODObservations_tx TEXT NULL,"
				+ "PODEmail_tx TEXT NULL,"
				+ "PODSealIntact_in INT NULL,"
				+ "LastUpdate_tx TEXT NULL,"
				+ "SyncRequired_in INT NULL)";
		db.execSQL(sql);

		// t_Cargo
		sql = "CREATE TABLE t_Cargo("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pk_Cargo_in INT NULL,"
				+ "fk_Driver_in INT NULL,"
				+ "fk_Trunk_in INT NULL,"
				+ "Description_tx TEXT NULL,"
				+ "GrossWeight_dc DECIMAL(10,3),"
				+ "Hazardous_in INT NULL,"
				+ "HazardousDetails_tx TEXT NULL,"
				+ "NumberOfPackages_in INT NULL,"
				+ "Volume_dc DECIMAL(10,3),"
				+ "PackageTypeName_tx TEXT NULL,"
				+ "PackageSealNumbers_tx TEXT NULL,"
				+ "LastUpdate_tx TEXT NULL,"
				+ "SyncRequired_in INT NULL)";
		db.execSQL(sql);

		// **************************************************************
		// Update System Options
		// **************************************************************

		String filter;
		ContentValues cv;

		// CCC_ID
		cv = new ContentValues();
		cv.put("Name_tx", "CCC_ID");
		cv.put("Editable_in", "1");
		filter = "Name_tx = ?";
		try {
			// SQLite compares TEXT with = case-sensitively by default. Only a row whose Name_tx is
			// exactly "ccc_id" matches, and its name is rewritten to "CCC_ID". If no row has the
			// lower-case name, nothing changes and no error occurs.
			db.update("t_SystemOption", cv, filter, new String[]{"ccc_id"});
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		// Service_Address
		cv = new ContentValues();
		cv.put("Name_tx", "Service_Address");
		cv.put("Editable_in", "1");
		filter = "Name_tx = ?";
		try {
			db.update("t_SystemOption", cv, filter, new String[]{"service_address"});
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		// GPS_Push_Interval
		cv = new ContentValues();
		cv.put("Name_tx", "GPS_Push_Interval");
		cv.put("Editable_in", "0");
		filter = "Name_tx = ?";
		try {
			db.update("t_SystemOption", cv, filter, new String[]{"gps_push_interval"});
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		// GPS_Collect_Interval
		cv = new ContentValues();
		cv.put("Name_tx", "GPS_Collect_Interval");
		cv.put("Editable_in", "0");
		filter = "Name_tx = ?";
		try {
			db.update("t_SystemOption", cv, filter, new String[]{"gps_collect_interval"});
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		// GPS_Collect_Interval
		cv = new ContentValues();
		cv.put("Name_tx", "GPS_Collect_Interval");
		cv.put("Editable_in", "0");
		filter = "Name_tx = ?";
		try {
			db.update("t_SystemOption", cv, filter, new String[]{"gps_collect_interval"});
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		// CANBus_Address
		cv = new ContentValues();
		cv.put("Name_tx", "CANBus_Address");
		cv.put("Editable_in", "1");
		filter = "Name_tx = ?";

		try {
			db.update("t_SystemOption", cv, filter, new String[]{"canbus_address"});
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		// CANBus_Push_Interval
		cv = new ContentValues();
		cv.put("Name_tx", "CANBus_Push_Interval");
		cv.put("Editable_in", "0");
		filter = "Name_tx = ?";
		try {
			db.update("t_SystemOption", cv, filter, new String[]{"canbus_push_interval"});
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		// CANBus_Collect_Interval
		cv = new ContentValues();
		cv.put("Name_tx", "CANBus_Collect_Interval");
		cv.put("Editable_in", "0");
		filter = "Name_tx = ?";
		try {
			db.update("t_SystemOption", cv, filter, new String[]{"canbus_collect_interval"});
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		// CANBus_Version
		cv = new ContentValues();
		cv.put("Name_tx", "CANBus_Version");
		cv.put("Editable_in", "1");
		filter = "Name_tx = ?";
		try {
			db.update("t_SystemOption", cv, filter, new String[]{"canbus_version"});
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		// System_Option_Last_Update
		cv = new ContentValues();
		cv.put("Name_tx", "System_Option_Last_Update");
		cv.put("Editable_in", "0");
		filter = "Name_tx = ?";
		try {
			db.update("t_SystemOption", cv, filter, new String[]{"system_option_last_update"});
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		// Fleet_Last_Update
		cv = new ContentValues();
		cv.put("Name_tx", "Fleet_Last_Update");
		cv.put("Editable_in", "0");
		filter = "Name_tx = ?";
		try {
			db.update("t_SystemOption", cv, filter, new String[]{"fleet_last_update"});
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		// Device_ID
		cv = new ContentValues();
		cv.put("Name_tx", "Device_ID");
		cv.put("Editable_in", "0");
		filter = "Name_tx = ?";
		try {
			db.update("t_SystemOption", cv, filter, new String[]{"device_id"});
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		// Message_Purge_Days
		cv = new ContentValues();
		cv.put("Name_tx", "Message_Purge_Days");
		cv.put("Editable_in", "0");
		filter = "Name_tx = ?";
		try {
			db.update("t_SystemOption", cv, filter, new String[]{"message_purge_days"});
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		
		cv = new ContentValues();
		cv.put("Name_tx", "Sync_Interval_Minutes");
		cv.put("Editable_in", "0");
		filter = "Name_tx = ?";
		try {
			// The lookup name differs from the new name: a row called "sync_interval_mins" becomes
			// "Sync_Interval_Minutes".
			db.update("t_SystemOption", cv, filter, new String[]{"sync_interval_mins"});
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

	}
	/**
	 * Adds the Direction_in column to the assignment, trunk, waypoint and cargo tables, plus
	 * HasUpdate_in on assignments.
	 */
	private void version3(SQLiteDatabase db){
		String sql;

		//t_Assignment
		sql = "ALTER TABLE t_Assignment "
				+ "ADD HasUpdate_in INT NULL";
		db.execSQL(sql);
		sql = "ALTER TABLE t_Assignment "
				+ "ADD Direction_in INT NULL";
		db.execSQL(sql);
		
		//t_Trunk
		sql = "ALTER TABLE t_Trunk "
				+ "ADD Direction_in INT NULL";
		db.execSQL(sql);
		
		//t_Waypoint
		sql = "ALTER TABLE t_Waypoint "
				+ "ADD Direction_in INT NULL";
		db.execSQL(sql);
		
		//t_Cargo
		sql = "ALTER TABLE t_Cargo "
				+ "ADD Direction_in INT NULL";
		db.execSQL(sql);

	}

	/**
	 * Adds the assignment cargo fields, creates t_Log, and adds the waypoint demurrage and POD
	 * flags.
	 */
	private void version4(SQLiteDatabase db) {

		String sql;

		// t_Assignment
		sql = "ALTER TABLE t_Assignment " + "ADD PackageTypeName_tx TEXT NULL";
		db.execSQL(sql);
		sql = "ALTER TABLE t_Assignment " + "ADD CargoDescription_tx TEXT NULL";
		db.execSQL(sql);

		sql = "CREATE TABLE t_Log("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "fk_Driver_in INT NULL," 
				+ "DateTime_tx TEXT NULL," 
				+ "LogType_in INT NULL)";
		db.execSQL(sql);

		sql = "ALTER TABLE t_Waypoint " + "ADD DemurrageExpected_in INT NULL";
		db.execSQL(sql);
		// Column names are case-insensitive in SQLite, so MandatoryPOD_in here and MandatoryPod_in
		// in onCreate name the same column.
		sql = "ALTER TABLE t_Waypoint " + "ADD MandatoryPOD_in INT NULL";
		db.execSQL(sql);
	}

	/**
	 * At this version t_Email has no BranchCode_tx; version9 adds it.
	 */
	private void version5(SQLiteDatabase db) {
		String sql = "CREATE TABLE t_Email ("
				+" _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+" Email_tx TEXT NULL)";
		db.execSQL(sql);
		
		sql = "ALTER TABLE t_Truck "
				+ "ADD LastOdo_in INT NULL";
		db.execSQL(sql);

		sql = "ALTER TABLE t_Truck "
				+ "ADD LastLogDateTime_tx TEXT NULL";
		db.execSQL(sql);
	}

	/**
	 * Inserts the OTG_Version option that onCreate seeds on new installs. An insert error is
	 * printed, not thrown, so the upgrade continues.
	 */
	private void version6(SQLiteDatabase db) {
		ContentValues cv;

		// Add OTG_Version
		cv = new ContentValues();
		cv.put("Name_tx", "OTG_Version");
		cv.put("Value_tx", "");
		cv.put("Editable_in", "0");
		try {
			db.insertOrThrow("t_SystemOption", null, cv);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Version 7 has no schema change; the empty step keeps the chain in onUpgrade numbered without
	 * gaps.
	 */
	private void version7(SQLiteDatabase db) {
	}

	/**
	 * Adds the message link and file name to t_Blob, and the earliest-time field to waypoints.
	 */
	private void version8(SQLiteDatabase db) {

		
		String sql;
		// add fields to Blob table
		sql = "ALTER TABLE t_Blob ADD fk_Message_in INTEGER NULL";
		db.execSQL(sql);
		sql = "ALTER TABLE t_Blob ADD Filename_tx TEXT NULL";
		db.execSQL(sql);

		// Add EarliestDateTime for waypoint
		sql = "ALTER TABLE t_Waypoint ADD EarliestDateTime_tx TEXT NULL";
		db.execSQL(sql);

	}

	/**
	 * Adds reply, blob link, branch, ad-hoc and no-sign columns, then rebuilds t_ExpenseClaim with
	 * a DECIMAL fuel column instead of an INT one.
	 */
	private void version9(SQLiteDatabase db) {

		String sql;

		// add ReplyTo_tx to Message table
		sql = "ALTER TABLE t_Message ADD ReplyTo_tx TEXT NULL";
		db.execSQL(sql);

		sql = "ALTER TABLE t_Blob ADD fk_Defect_in INT NULL";
		db.execSQL(sql);
		sql = "ALTER TABLE t_Blob ADD fk_Waypoint_in INT NULL";
		db.execSQL(sql);

		// add BranchCode to email table
		sql = "ALTER TABLE t_Email ADD BranchCode_tx TEXT NULL";
		db.execSQL(sql);

		sql = "ALTER TABLE t_Driver ADD BranchCode_tx TEXT NULL";
		db.execSQL(sql);
		
		sql = "ALTER TABLE t_DefectReport ADD AdHoc_in INTEGER NULL";
		db.execSQL(sql);
		
		sql = "ALTER TABLE t_Waypoint ADD NoSign_in INTEGER NULL";
		db.execSQL(sql);

		// recreate t_ExpenseClaim with a decimal fuel amount
		sql = "DROP TABLE t_ExpenseClaim";
		// Dropping the table discards every stored claim row. t_Expense rows that referred to
		// those claims are left behind until the DELETE in version11.
		db.execSQL(sql);

		sql = "CREATE TABLE t_ExpenseClaim ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "fk_Driver_in INT NULL,"
				+ "Comments_tx TEXT NULL,"
				+ "Date_tx TEXT NULL,"
				+ "FuelDrawn_dc DECIMAL(12,2) NULL,"
				+ "FuelLocation_tx TEXT NULL,"
				+ "Odo_in INT NULL,"
				+ "ReadyToSend_in INT NULL)";
		db.execSQL(sql);

	}

	/**
	 * No schema change for version 10.
	 */
	private void version10(SQLiteDatabase db) {

	}

	/**
	 * Adds the fuel and truck columns listed below to t_Expense, and the truck link to timesheets
	 * and assignments, through addColumn, which skips any column already present. onCreate places
	 * the fuel columns on t_ExpenseClaim; version12 adds them there too.
	 */
	private void version11(SQLiteDatabase db) {

		String sql;

		addColumn(db, "t_Expense","DrawnTime_tx","TEXT NULL");
		addColumn(db, "t_Expense","fk_Truck_in","INT NULL");
		addColumn(db, "t_Expense","AdBlueLitres_dc","DECIMAL(12,2) NULL");
		addColumn(db, "t_Expense","AdBlueCost_dc","DECIMAL(12,2) NULL");
		addColumn(db, "t_Expense","LubeOil_dc","DECIMAL(12,2) NULL");
		addColumn(db, "t_Expense","LubeOilCost_dc","DECIMAL(12,2) NULL");
		addColumn(db, "t_Timesheet","fk_Truck_in","INT NULL");
		addColumn(db, "t_Trunk","PackageSealNumbersLocked_in","INT NULL");
		addColumn(db, "t_Assignment","fk_Truck_in","INT NULL");

		// tidy up and delete any rows in t_Expense where fk_ExpenseClaim_in does not
		// point to a row in t_ExpenseClaim
		sql = "DELETE FROM t_Expense WHERE fk_ExpenseClaim_in NOT IN (SELECT _id FROM t_ExpenseClaim)";
		// Removes t_Expense rows whose fk_ExpenseClaim_in matches no t_ExpenseClaim _id, as
		// happens to rows whose claims were dropped in version9. A NULL fk_ExpenseClaim_in yields
		// NULL for NOT IN, so those rows are kept.
		db.execSQL(sql);

		ContentValues cv;
		final String filter;

		// Service_Address
		cv = new ContentValues();
		cv.put("Name_tx", "Service_Address");
		cv.put("Value_tx","http://devices.fleetservice.example:89/deviceservice.asmx");
		filter = "Name_tx = ?";
		try {
			// Matches the mixed-case name that version2 set, and overwrites the stored service
			// address; version19 overwrites it again.
			db.update("t_SystemOption", cv, filter, new String[]{"Service_Address"});
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Gives t_ExpenseClaim the fuel, AdBlue, lube-oil and truck columns that onCreate declares for
	 * it.
	 */
	private void version12(SQLiteDatabase db) {

		addColumn(db, "t_ExpenseClaim","DrawnTime_tx","TEXT NULL");
		addColumn(db, "t_ExpenseClaim","fk_Truck_in","INT NULL");
		addColumn(db, "t_ExpenseClaim","AdBlueLitres_dc","DECIMAL(12,2) NULL");
		addColumn(db, "t_ExpenseClaim","AdBlueCost_dc","DECIMAL(12,2) NULL");
		addColumn(db, "t_ExpenseClaim","LubeOil_dc","DECIMAL(12,2) NULL");
		addColumn(db, "t_ExpenseClaim","LubeOilCost_dc","DECIMAL(12,2) NULL");
		
	}

	/**
	 * A plain ALTER, so it throws if t_Trunk already has DemurragePrompt_in.
	 */
	private void version13(SQLiteDatabase db) {
		
		String sql;
		sql = "ALTER TABLE t_Trunk ADD DemurragePrompt_in INT NULL";
		db.execSQL(sql);
		
	}

	/**
	 * Adds the acknowledgement flag to assignments and the signature and skip flags to waypoints.
	 */
	private void version14(SQLiteDatabase db) {
		
		String sql;
		sql = "ALTER TABLE t_Assignment ADD InstructionsAcknowledged_in INT NULL";
		db.execSQL(sql);
		
		sql = "ALTER TABLE t_Waypoint ADD SignatureIsPOD_in INT NULL";
		db.execSQL(sql);
		
		sql = "ALTER TABLE t_Waypoint ADD Skipped_in INT NULL";
		db.execSQL(sql);
		
	}

	/**
	 * No schema change for version 15.
	 */
	private void version15(SQLiteDatabase db) {
		
	}

	/**
	 * Creates t_ActiveSync with the same columns onCreate gives it.
	 */
	private void version16(SQLiteDatabase db) {
		String sql;
		sql = "CREATE TABLE t_ActiveSync(" +
				" _id INTEGER PRIMARY KEY AUTOINCREMENT,"+
				"Type_in INT,"+ 
				"TypeID_in INT," +
				"NotificationSent_in INT)";
		db.execSQL(sql);
	
	}

	/**
	 * Adds the type links to trucks and trailers and creates the two defect-name link tables.
	 * onCreate declares the same columns, with leading spaces that SQLite ignores.
	 */
	private void version17(SQLiteDatabase db) {
		String sql;
		
		sql = "ALTER TABLE t_Truck ADD fk_TruckType_in INT NULL" ;
		db.execSQL(sql);
		
		sql = "ALTER TABLE t_Trailer ADD fk_TrailerType_in INT NULL" ;
		db.execSQL(sql);
		
		sql = "CREATE TABLE t_DefectName_TrailerType (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"fk_DefectName_in INT NULL," +
				"fk_TrailerType_in INT NULL)";
		db.execSQL(sql);
		
		sql = "CREATE TABLE t_DefectName_TruckType (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"fk_DefectName_in INT NULL," +
				"fk_TruckType_in INT NULL)";
		db.execSQL(sql);
		
		
	}

	/**
	 * Creates the container-condition and exception-code lookup tables and adds the condition
	 * columns to trunks and waypoints.
	 */
	private void version18(SQLiteDatabase db) {
		String sql;

		sql = "CREATE TABLE t_ContainerCondition (" +
				"\t_id INTEGER PRIMARY KEY ASC," +
				"\tName_tx TEXT NULL," +
				"\tSuitableForReload_in INT)";
		db.execSQL(sql);

		sql = "CREATE TABLE t_QAExceptionCode ( _id INTEGER PRIMARY KEY ASC, Name_tx TEXT)";
		db.execSQL(sql);

		// A plain ALTER, unlike the addColumn calls below it, so an existing ExceptionComments_tx
		// column makes this step throw.
		sql = "ALTER TABLE t_Trunk ADD ExceptionComments_tx TEXT";
		db.execSQL(sql);

		addColumn(db, "t_Waypoint","ContainerConditionCheckReload_in","INT NULL");
		addColumn(db, "t_Waypoint","ContainerConditionCheckExport_in","INT NULL");

		addColumn(db, "t_Trunk","ContainerCondition_in","INT NULL");
		addColumn(db, "t_Trunk","ContainerConditionComment_tx","TEXT NULL");
	}

	/**
	 * Adds the location links to trunks, waypoints and cargo, then sets the service address to the
	 * same value onCreate seeds.
	 */
	private void version19(SQLiteDatabase db) {

		// These go through addColumn, so running the step against a table that already has the
		// columns changes nothing.
		addColumn(db, "t_Trunk","fk_CustomsPlace_in","INT NULL");
		addColumn(db, "t_Trunk","fk_VGMLocation_in","INT NULL");
		
		addColumn(db, "t_Waypoint","fk_Location_in","INT NULL");
		
		addColumn(db, "t_Cargo","LocationFrom_tx","TEXT NULL");
		addColumn(db, "t_Cargo","LocationTo_tx","TEXT NULL");
		
		// Service_Address
		String filter;
		ContentValues cv = new ContentValues();
		cv.put("Name_tx", "Service_Address");
		cv.put("Value_tx","https://secure.fleetservice.example/services/deviceservice.asmx");
		filter = "Name_tx = ?";
		try {
			// Only the Value_tx of the row named exactly "Service_Address" changes. If no such row
			// exists, nothing is inserted.
			db.update("t_SystemOption", cv, filter, new String[]{"Service_Address"});
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		
	}
	

	private void version20(SQLiteDatabase db) {
		
		
		
	}
	
	// Adds the column only if the table does not already have it; errors are ignored
	private void addColumn(SQLiteDatabase db, String table, String columnName, String columnType){
		try{
			// columnType is appended as given, so it may carry a constraint as well, as in "TEXT
			// NULL".
			String sql = "ALTER TABLE "+table+" ADD "+columnName+" "+columnType;
			Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")",null);
			c.moveToFirst();
			boolean found = false;
			Log.d("TOPSAndroid","Searching table "+table+" for column "+columnName);
			while(!c.isAfterLast()){
				// Exact, case-sensitive comparison. A column that differs only in case is not
				// found, and the ALTER that follows fails with an exception that the catch
				// swallows.
				if(c.getString(1).equals(columnName)) found = true;
				c.moveToNext();
			}
			// The column is added only when no row matched, which lets a step repeat without error
			// for columns that already exist.
			if(!found){
				Log.d("TOPSAndroid",columnName+" not found - creating");
				db.execSQL(sql);
				Log.d("TOPSAndroid","Column "+columnName+" created");
			} else {
				Log.d("TOPSAndroid","Found column "+columnName);
			}
		} catch (Exception e){
			
		}
	}

	/**
	 * Selects which Cursor getter executeScalar uses and which zero-like default it returns.
	 */
	public enum SQLiteDataType {
		BLOB, DOUBLE, FLOAT, INT, LONG, SHORT, STRING
	}
}//MasterDatabase
