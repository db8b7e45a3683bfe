/*
 * Builds one summary row per assignment for a job list from a single aggregate query over
 * assignments, trunks, cargo and waypoints. populateDataRow maps each result row by column alias
 * and adds a waypoint string fetched per assignment. The overridden fill first loads those rows,
 * then loads every trunk once and reduces each assignment's hazardous details to a deduplicated
 * list of classes. The write-side overrides do nothing, so these rows are only read. A static
 * helper counts open assignments that are flagged as updated.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanvovel.General;
import com.lanvovel.dataexchange.MasterDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class JobSummaryDataTable extends DataTable<JobSummaryDataTable.JobSummaryDataRow> {


	public JobSummaryDataTable(Context context) {
        super(context, JobSummaryDataRow.class);
		// Stays 0 when the option is missing, and 0 is also the fallback passed to tryParseInt for
		// text that does not parse. A value of 0 adds the filter that keeps only assignments whose
		// EndDateTime_tx is empty; any other value lists finished assignments too.
		int intPurgeDays = 0;
		String strTemp = SystemOptionDataTable.getOptionValue(mContext, "Job_Purge_Interval_Days");
		if (strTemp != null) {
			intPurgeDays = General.tryParseInt(strTemp,0);
		}
		
		// The inner join on t_Trunk drops assignments that have no trunks. GROUP BY folds each
		// assignment's trunks into counts, sums and maxima: trunks weighing 100 and 250 give
		// GrossWeight_dc 350 and MaxWeight_dc 250. AssignmentCargo uses the maximum trunk flag for
		// haulage type 7 and the maximum cargo flag otherwise, and has rows only for assignments
		// with cargo. FirstColDel picks the earliest booked time among activities 3 or 4, else the
		// earliest of any waypoint, else the minimum of characters 12 to 19 of BookedDateTime_tx.
		// SQLite sorts NULL first, so assignments without waypoints lead.
		setSelectCommand(
				"SELECT " + 
						"t_Assignment.pk_Assignment_in AS _id, " +
            			"t_Assignment.HasUpdate_in AS HasUpdate_in, " +
						"t_Assignment.EndDateTime_tx AS EndDateTime_tx, " +
						"fk_HaulageType_in, " + 
						"FirstColDel.DateTime_tx AS DateTime_tx, " + 
						"CombineTypeCode_tx, " + 
						"HaulierInformed_in, " +
						"COUNT(pk_Trunk_in) AS TrunkCount_in, " + 
						"AssignmentCargo.Hazardous_in AS CargoHazardous_in, " +
						"MAX(fk_JobType_in) AS fk_JobType_in, " + 
						"MAX(ContainerTypeName_tx) AS ContainerTypeName_tx, " + 
						"MAX(ContainerNumber_tx) AS ContainerNumber_tx, " + 
						"SUM(t_Trunk.GrossWeight_dc) AS GrossWeight_dc, " + 
						"MAX(t_Trunk.GrossWeight_dc) AS MaxWeight_dc, " +
						"t_Assignment.PackageTypeName_tx AS PackageTypeName_tx, " + 
						"t_Assignment.CargoDescription_tx AS CargoDescription_tx, " + 
						"SUM(t_Trunk.NumberOfPackages_in) AS NumberOfPackages_in, " + 
						"SUM(t_Trunk.Volume_dc) AS Volume_dc, " + 
						"t_Assignment.fk_Trailer_in, " + 
						"t_Assignment.fk_Truck_in, " + 
						"t_Assignment.fk_Driver_in, " + 
						"MAX(t_Trunk.Hazardous_in) As TrunkHazardous_in " +
					"FROM t_Assignment " +  
					"INNER JOIN t_Trunk ON t_Assignment.pk_Assignment_in = t_Trunk.fk_Assignment_in " + 
					"LEFT JOIN ( " + 
					"	SELECT fk_Assignment_in,  " + 
					"	CASE WHEN fk_HaulageType_in = 7 THEN MAX(t_Trunk.Hazardous_in) " +
					"	ELSE MAX(t_Cargo.Hazardous_in) " +
					"	END" +
					" AS Hazardous_in " +
					"	FROM t_Cargo " + 
					"	INNER JOIN t_Trunk ON t_Cargo.fk_Trunk_in = t_Trunk.pk_Trunk_in " + 
					"	INNER JOIN t_Assignment ON t_Trunk.fk_Assignment_in = t_Assignment.pk_Assignment_in " + 
					"	GROUP BY fk_Assignment_in, fk_HaulageType_in" + 
					") AS AssignmentCargo ON t_Assignment.pk_Assignment_in = AssignmentCargo.fk_Assignment_in " + 
					"LEFT JOIN (" + 
					"	SELECT FirstDate.fk_Assignment_in AS fk_Assignment_in, " +
					"	COALESCE(COALESCE(FirstColDelDateTime.DateTime_tx, FirstDateTime.DateTime_tx), FirstDate.Date_tx)  AS DateTime_tx " +
					"	FROM ("+
					"		SELECT fk_Assignment_in AS fk_Assignment_in, " +                                                      
					"		MIN(SUBSTR(BookedDateTime_tx, 12, 8)) AS Date_tx " +
					"		FROM t_Waypoint AS FW "+
					"		INNER JOIN t_Trunk AS FWT ON FW.fk_Trunk_in = FWT.pk_Trunk_in "+
					"		INNER JOIN t_Assignment AS FWA ON FWT.fk_Assignment_in = FWA.pk_Assignment_in "+
					"		GROUP BY fk_Assignment_in"+
					"	) AS FirstDate " +
					"	LEFT JOIN ("+
					"		SELECT fk_Assignment_in AS fk_Assignment_in, " +                                                      
					"		MIN(BookedDateTime_tx) AS DateTime_tx " +
					"		FROM t_Waypoint AS FW "+
					"		INNER JOIN t_Trunk AS FWT ON FW.fk_Trunk_in = FWT.pk_Trunk_in "+
					"		GROUP BY fk_Assignment_in"+
					"	) AS FirstDateTime ON FirstDate.fk_Assignment_in = FirstDateTime.fk_Assignment_in " +
					"	LEFT JOIN ("+
					"		SELECT fk_Assignment_in AS fk_Assignment_in, " +
					"		MIN(BookedDateTime_tx) AS DateTime_tx " +
					"		FROM t_Waypoint AS FW "+
					"		INNER JOIN t_Trunk AS FWT ON FW.fk_Trunk_in = FWT.pk_Trunk_in "+
					"		WHERE FW.fk_WaypointActivity_in IN (3,4)" +
					"		GROUP BY fk_Assignment_in"+
					"	) AS FirstColDelDateTime ON FirstDate.fk_Assignment_in = FirstColDelDateTime.fk_Assignment_in " +
					") AS FirstColDel ON t_Assignment.pk_Assignment_in = FirstColDel.fk_Assignment_in" +
					(intPurgeDays == 0 ? " WHERE t_Assignment.EndDateTime_tx = ''" : "") +
				" GROUP BY t_Assignment.pk_Assignment_in " +
				" ORDER BY FirstColDel.DateTime_tx ASC"
		);
	}
	
	@Override
	public void populateDataRow(
			JobSummaryDataTable.JobSummaryDataRow dataRow,
			Cursor cursor) {
		// Every column is looked up by the alias written in the select, so renaming an alias there
		// needs the same change here.
		dataRow.setID(cursor
				.getInt(cursor.getColumnIndex("_id")));
		dataRow.setHaulageTypeID(cursor
				.getInt(cursor.getColumnIndex("fk_HaulageType_in")));
		dataRow.setDateTime(cursor.getString(cursor
				.getColumnIndex("DateTime_tx")));
		dataRow.setCombineTypeCode(cursor
				.getString(cursor.getColumnIndex("CombineTypeCode_tx")));
		dataRow.setTrunkCount(cursor
				.getInt(cursor.getColumnIndex("TrunkCount_in")));
		dataRow.setJobTypeID(cursor.getInt(cursor
				.getColumnIndex("fk_JobType_in")));
		dataRow.setContainerTypeName(cursor.getString(cursor
				.getColumnIndex("ContainerTypeName_tx")));
		dataRow.setContainerNumber(cursor.getString(cursor
				.getColumnIndex("ContainerNumber_tx")));
		dataRow.setGrossWeight(cursor.getFloat(cursor
				.getColumnIndex("GrossWeight_dc")));
		dataRow.setMaxWeight(cursor.getFloat(cursor
				.getColumnIndex("MaxWeight_dc")));
		dataRow.setPackageTypeName(cursor.getString(cursor
				.getColumnIndex("PackageTypeName_tx")));
		dataRow.setNumberOfPackages(cursor.getInt(cursor
				.getColumnIndex("NumberOfPackages_in")));
		dataRow.setVolume(cursor.getFloat(cursor
				.getColumnIndex("Volume_dc")));
		// Both hazard flags come from MAX aggregates, so one hazardous trunk or cargo line marks
		// the whole assignment.
		dataRow.setTrunkHazardous(General.getBooleanFromInt(cursor.getInt(cursor
				.getColumnIndex("TrunkHazardous_in"))));
		dataRow.setCargoHazardous(General.getBooleanFromInt(cursor.getInt(cursor
				.getColumnIndex("CargoHazardous_in"))));
		dataRow.setHasUpdate(General.getBooleanFromInt(cursor.getInt(cursor
				.getColumnIndex("HasUpdate_in"))));
        // Runs a separate query keyed by the ID set above, so it must stay after setID, and it
        // costs one extra lookup per assignment.
        dataRow.setWaypoints(AssignmentDataSet.WaypointDataTable.retrieveDistinctWaypointString(mContext, dataRow.getID()));
		dataRow.setHaulierInformed(General.getBooleanFromInt(cursor.getInt(cursor
				.getColumnIndex("HaulierInformed_in"))));
		dataRow.setCargoDescription(cursor.getString(cursor
				.getColumnIndex("CargoDescription_tx")));
		dataRow.setEndDateTime(cursor.getString(cursor
				.getColumnIndex("EndDateTime_tx")));	
		
		// Driver, trailer and truck IDs come straight from t_Assignment rather than from
		// aggregates.
		dataRow.setDriverID(cursor
				.getInt(cursor.getColumnIndex("fk_Driver_in")));
		dataRow.setTrailerID(cursor
				.getInt(cursor.getColumnIndex("fk_Trailer_in")));
		dataRow.setTruckID(cursor
				.getInt(cursor.getColumnIndex("fk_Truck_in")));
	}

	
	// Hazardous Details into String
	@Override
	public void fill() {	
		// The summary rows must be loaded first because the hazard pass below is keyed by their
		// IDs.
		super.fill();
		Vector<JobSummaryDataRow> rows = this.getRows();
		// All trunks are loaded in one go and then picked out per assignment, instead of querying
		// the trunks again for each row.
		com.lanvovel.dataobjects.AssignmentDataSet.TrunkDataTable HD_TrunkDataTable = new com.lanvovel.dataobjects.AssignmentDataSet.TrunkDataTable(mContext);
		HD_TrunkDataTable.fill();
		for (JobSummaryDataRow row : rows) {
			Vector<AssignmentDataSet.TrunkDataTable.TrunkDataRow> trunkRows = HD_TrunkDataTable.getRowsByAssignmentID(row.getID());		
			// Stays null when an assignment has no trunks, and formatHazardWarnings turns null
			// into an empty string.
			String tempHazardousDetails = null;
			for(AssignmentDataSet.TrunkDataTable.TrunkDataRow tr : trunkRows) {			
				String tr_hazardousDetails = tr.getHazardousDetails();			
				
				// add into string, each trunk's text on a line of its own
				tempHazardousDetails = (tempHazardousDetails == null ? "" : tempHazardousDetails + "\n") + tr_hazardousDetails;
			} // end of for TrunkItem
			
			// Stores the formatted class list, not the raw text: trunk details "Class(es) 3" and
			// "Class(es) 3 and 8" become "Classes:3".
			row.setHazardDetail(formatHazardWarnings(tempHazardousDetails));
		} // end of for row
	} // end of fill 	
	
	/**
	 * Counts assignments that are still open (EndDateTime_tx empty) and have HasUpdate_in set to
	 * 1. The scalar result is cast straight to Integer.
	 */
	public static int retrieveUnacknowledgedCount(Context context) {
		return (Integer) MasterDatabase
				.executeScalar(
						context,
						"SELECT COUNT(pk_Assignment_in) AS Count_in FROM t_Assignment WHERE (HasUpdate_in = 1) AND EndDateTime_tx = ''",
						"Count_in", MasterDatabase.SQLiteDataType.INT);
	}

	/**
	 * No table name is set; the data comes only from the custom select.
	 */
	@Override
	public void setTableName() {}

	/**
	 * Nothing is written back, so no content values are produced.
	 */
	@Override
	public void populateContentValues(
			ContentValues contentValues, JobSummaryDataRow dataRow) {
	}

	@Override
	public void populateDataRowByREST(String[] strFields) {
	}

	/**
	 * Both update overloads report success without touching the database.
	 */
	@Override
	public boolean update(SQLiteDatabase sqLiteDatabase) {
		return true;
	}			
	
	@Override
	public boolean update() {
		return true;
	}	

	
	/**
	 * Returns "" only for null input. Any other input gives the prefix "Classes:" followed by the
	 * distinct classes in the order they were first found.
	 */
	public String formatHazardWarnings(String strHazDetails) {
		// need create List, for not repetition case
		if (strHazDetails == null) {
			return "";
		} else {
			List<String> hazardClasses = new ArrayList<String>();
			// With no "Class(es)" marker the list stays empty and the result is just "Classes:".
			if (strHazDetails.contains("Class(es)")) {
				// Split string HazardousDetails
				String strAfterSplit[] = strHazDetails.split("\n");
				for(int i=0; i<strAfterSplit.length; i++) {
					// Only lines that contain the marker count. The kept token is the second one
					// after splitting on runs of spaces and dots, so "Class(es) 8 corrosive"
					// yields "8". A class that is already listed is skipped.
					if(strAfterSplit[i].contains("Class(es)")) {
						// split string
						String strAfterSplit2[] = strAfterSplit[i].split("[ .]+");
						// Add class string into list
						if(strAfterSplit2.length > 1 && !hazardClasses.contains(strAfterSplit2[1]))
							hazardClasses.add(strAfterSplit2[1]);				
					}
				} // end of Class(es)
					
			}
			// Classes are joined with a comma and a space: "3" and "8" give "Classes:3, 8".
			return "Classes:" + TextUtils.join(", ", hazardClasses);
		}
	}
	
	/**
	 * Holds one assignment's aggregated summary, as read by populateDataRow and then completed by
	 * fill.
	 */
	public static class JobSummaryDataRow extends DataRow {
		
		private int mintHaulageTypeID;
		private String mstrDateTime;
		private String mstrCombineTypeCode;
		private int mintTrunkCount;
		private int mintJobTypeID;
		private String mstrContainerTypeName;
		private String mstrContainerNumber;
		private float msngGrossWeight;
		private float msngMaxWeight;
		private String mstrPackageTypeName;
		private int mintNumberOfPackages;
		private float msngVolume;
		/**
		 * Filled from a separate waypoint query per row, not from the summary select.
		 */
		private String mstrWaypoints;
		private boolean mblnTrunkHazardous;
		private boolean mblnCargoHazardous;
		private boolean mblnHasUpdate;
		private boolean mblnHaulierInformed;
		private String mstrCargoDescription;
		private String mstrEndDateTime;
		private int mintDriverID;
		private int mintTrailerID;
		private int mintTruckID;
		
		/**
		 * Holds the formatted "Classes:" string set by fill, not the raw per-trunk details; it
		 * stays empty until fill runs.
		 */
		private String mstrHazardousDetails;
		
		/**
		 * Every field starts at zero, false or an empty string, so a row built outside
		 * populateDataRow has no null strings until it is set.
		 */
		public JobSummaryDataRow() {
			// initialize values
			mintHaulageTypeID = 0;
			mstrDateTime = "";
			mstrCombineTypeCode = "";
			mintJobTypeID = 0;
			mstrContainerTypeName = "";
			mstrContainerNumber = "";
			msngGrossWeight = 0;
			msngMaxWeight = 0;
			mstrPackageTypeName = "";
			mintTrunkCount = 0;
			mintNumberOfPackages = 0;
			msngVolume = 0;
			mstrWaypoints = "";
			mblnTrunkHazardous = false;
			mblnCargoHazardous = false;
			mblnHasUpdate = false;
			mblnHaulierInformed = false;
			mstrCargoDescription = "";
			mstrEndDateTime = "";
			mintDriverID = 0;
			mintTrailerID = 0;
			mintTruckID = 0;
			mstrHazardousDetails = "";
		}

		
		/* get, set methods */

		public int getHaulageTypeID() {
			return mintHaulageTypeID;
		}
		public String getDateTime() {
			return mstrDateTime;
		}
		public String getCombineTypeCode() {
			return mstrCombineTypeCode;
		}
		public int getTrunkCount() {
			return mintTrunkCount;
		}
		public int getJobTypeID() {
			return mintJobTypeID;
		}
		public String getContainerTypeName() {
			return mstrContainerTypeName;
		}
		public String getContainerNumber() {
			return mstrContainerNumber;
		}
		public float getGrossWeight() {
			return msngGrossWeight;
		}
		public float getMaxWeight() {
			return msngMaxWeight;
		}
		public String getPackageTypeName() {
			return mstrPackageTypeName;
		}
		public int getNumberOfPackages() {
			return mintNumberOfPackages;
		}
		public float getVolume() {
			return msngVolume;
		}
		public String getWaypoints() {
			return mstrWaypoints;
		}
		public boolean getTrunkHazardous() {
			return mblnTrunkHazardous;
		}
		public boolean getCargoHazardous() {
			return mblnCargoHazardous;
		}
		public boolean getHasUpdate() {
			return mblnHasUpdate;
		}
		public boolean getHaulierInformed() {
			return mblnHaulierInformed;
		}
		public String getCargoDescription() {
			return mstrCargoDescription;
		}
		public String getEndDateTime() {
			return mstrEndDateTime;
		}
		public int getDriverID() {
			return mintDriverID;
		}
		public int getTrailerID() {
			return mintTrailerID;
		}
		public int getTruckID() {
			return mintTruckID;
		}
		
		public String getHazardDetail() {
			return mstrHazardousDetails;
		}
		
		
		public void setHaulageTypeID(int intHaulageTypeID) {
			mintHaulageTypeID = intHaulageTypeID;
		}
		public void setDateTime(String strDateTime) {
			mstrDateTime = strDateTime;
		}
		public void setCombineTypeCode(String strCombineTypeCode) {
			mstrCombineTypeCode = strCombineTypeCode;
		}
		public void setTrunkCount(int intTrunkCount) {
			mintTrunkCount = intTrunkCount;
		}
		public void setJobTypeID(int intJobTypeID) {
			mintJobTypeID = intJobTypeID;
		}
		public void setContainerTypeName(String strContainerTypeName) {
			mstrContainerTypeName = strContainerTypeName;
		}
		public void setContainerNumber(String strContainerNumber) {
			mstrContainerNumber = strContainerNumber;
		}
		public void setGrossWeight(float fltGrossWeight) {
			msngGrossWeight = fltGrossWeight;
		}
		public void setMaxWeight(float fltMaxWeight) {
			msngMaxWeight = fltMaxWeight;
		}
		public void setPackageTypeName(String strPackageTypeName) {
			mstrPackageTypeName = strPackageTypeName;
		}
		public void setNumberOfPackages(int intNumberOfPackages) {
			mintNumberOfPackages = intNumberOfPackages;
		}
		public void setVolume(float fltVolume) {
			msngVolume = fltVolume;
		}
		public void setWaypoints(String strWaypoints) {
			mstrWaypoints = strWaypoints;
		}
		public void setTrunkHazardous(boolean blnTrunkHazardous) {
			mblnTrunkHazardous = blnTrunkHazardous;
		}
		public void setCargoHazardous(boolean blnCargoHazardous) {
			mblnCargoHazardous = blnCargoHazardous;
		}
		public void setHasUpdate(boolean blnHasUpdate) {
			mblnHasUpdate = blnHasUpdate;
		}
		public void setHaulierInformed(boolean blnHaulierInformed) {
			mblnHaulierInformed = blnHaulierInformed;
		}
		public void setCargoDescription(String strCargoDescription) {
			mstrCargoDescription = strCargoDescription;
		}
		public void setEndDateTime(String strEndDateTime) {
			mstrEndDateTime = strEndDateTime;
		}
		public void setDriverID(int intDriverID) {
			mintDriverID = intDriverID;
		}
		public void setTrailerID(int intTrailerID) {
			mintTrailerID = intTrailerID;
		}
		public void setTruckID(int intTruckID) {
			mintTruckID = intTruckID;
		}
		public void setHazardDetail(String strHazardDetail) {
			mstrHazardousDetails = strHazardDetail;
		}
	} // end of JobSummaryDataRow 
}
