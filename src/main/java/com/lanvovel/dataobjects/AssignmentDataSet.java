/*
 * Keeps a driver's assignments, with their trunks, waypoints and cargo, in four in-memory tables
 * backed by the SQLite tables t_Assignment, t_Trunk, t_Waypoint and t_Cargo, and converts them to
 * and from a pipe-delimited REST text form. Incoming REST records are parsed by
 * populateDataRowByREST. The merge methods then fold them into rows loaded from the database,
 * keeping fields captured on the device and setting edit modes, and the base class update writes
 * them back. Local changes set SyncRequired and leave the device through getRESTPayloadString.
 * Static helpers run direct SQL or load a fresh set to start, end and purge assignments, and
 * waypoints are read in journey order and grouped into stops, each a run of consecutive rows with
 * the same activity ID and full address.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataexchange.MasterDatabase;
import com.lanvovel.dataobjects.AssignmentDataSet.AssignmentDataTable.AssignmentDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.CargoDataTable.CargoDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.TrunkDataTable.TrunkDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.WaypointDataTable.WaypointDataRow;

import fargosystems.otg.R;

import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

/**
 * Holds one table of each kind, linked by keys: trunk rows carry their assignment ID, and waypoint
 * and cargo rows carry their trunk ID.
 */
public class AssignmentDataSet extends DataSet
{
	private AssignmentDataTable mdtAssignment;
	public AssignmentDataTable getAssignmentDataTable() { return mdtAssignment; }	
	
	private TrunkDataTable mdtTrunk;
	public TrunkDataTable getTrunkDataTable() { return mdtTrunk; }	

	private WaypointDataTable mdtWaypoint;
	public WaypointDataTable getWaypointDataTable() { return mdtWaypoint; }	
	
	private CargoDataTable mdtCargo;
	public CargoDataTable getCargoDataTable() { return mdtCargo; }	

	/**
	 * These setters only replace the typed field; the table that setupTables already added to
	 * getTables() stays there, so a replaced table and the registered one can differ.
	 */
	public void setAssignmentDataTable(AssignmentDataTable pdtAssignmentDataTable) { mdtAssignment = pdtAssignmentDataTable; }
	public void setTrunkDataTable(TrunkDataTable pdtTrunkDataTable) { mdtTrunk = pdtTrunkDataTable; }
	public void setWaypointDataTable(WaypointDataTable pdtWaypointDataTable) { mdtWaypoint = pdtWaypointDataTable; }
	public void setCargoDataTable(CargoDataTable pdtCargoDataTable) { mdtCargo = pdtCargoDataTable; }
	
	/**
	 * The table fields are assigned only in setupTables or by the setters above, so they stay null
	 * until one of those runs.
	 */
	public AssignmentDataSet(Context pContext)
	{
		super(pContext);
	}
	
	/**
	 * Creates the four tables with this set's context and registers each in getTables() in the
	 * order assignment, trunk, waypoint, cargo. Each is also kept in its typed field, which the
	 * getters and the static helpers below use to reach a particular table.
	 */
	protected void setupTables()
	{
		mdtAssignment = new AssignmentDataTable(mContext);
		getTables().add(mdtAssignment);
		
		mdtTrunk = new TrunkDataTable(mContext);
		getTables().add(mdtTrunk);	
		
		mdtWaypoint = new WaypointDataTable(mContext);
		getTables().add(mdtWaypoint);	
		
		mdtCargo = new CargoDataTable(mContext);
		getTables().add(mdtCargo);	
	}
	
	/**
	 * Counts assignments that have anything waiting to be sent: the assignment row itself, or any
	 * trunk, waypoint or cargo row below it, with SyncRequired_in = 1. The LEFT JOINs keep
	 * assignments that have no trunks, waypoints or cargo, so their own flag still counts.
	 * COUNT(DISTINCT ...) stops an assignment with, say, three flagged waypoints from being
	 * counted three times. The scalar comes from column Count_in and is unboxed from Integer.
	 */
	public static int getSyncRequiredCount(Context pContext)
	{
		return (Integer)MasterDatabase.executeScalar(
				pContext, 
				"SELECT COUNT(DISTINCT pk_Assignment_in) AS Count_in " +
				"FROM t_Assignment " +
				"LEFT JOIN t_Trunk ON t_Assignment.pk_Assignment_in = t_Trunk.fk_Assignment_in " +
				"LEFT JOIN t_Waypoint ON t_Trunk.pk_Trunk_in = t_Waypoint.fk_Trunk_in " +
				"LEFT JOIN t_Cargo ON t_Trunk.pk_Trunk_in = t_Cargo.fk_Trunk_in " +
				"WHERE t_Assignment.SyncRequired_in = 1 " +
				"OR t_Trunk.SyncRequired_in = 1 " +
				"OR t_Waypoint.SyncRequired_in = 1 " +
				"OR t_Cargo.SyncRequired_in = 1", 
				"Count_in", 
				MasterDatabase.SQLiteDataType.INT);
	}
	
	/**
	 * Reads HasUpdate_in for one assignment. Only the value 1 gives true, and any other integer
	 * gives false.
	 */
	public static boolean getAssignmentHasUpdate(Context pContext, int pintAssignmentID) {
		
		int result = (Integer)MasterDatabase.executeScalar(
				pContext, 
				"SELECT HasUpdate_in FROM t_Assignment WHERE pk_Assignment_in = " + Integer.toString(pintAssignmentID), 
				"HasUpdate_in", 
				MasterDatabase.SQLiteDataType.INT);
		if (result == 1) {
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Returns the stored StartOdometer_in as a single scalar, without loading a row object.
	 */
	public static int getAssignmentStartOdometer(Context pContext, int pintAssignmentID) {
		
		return (Integer)MasterDatabase.executeScalar(
				pContext, 
				"SELECT StartOdometer_in FROM t_Assignment WHERE pk_Assignment_in = " + Integer.toString(pintAssignmentID), 
				"StartOdometer_in", 
				MasterDatabase.SQLiteDataType.INT);
		
	}
	
	/**
	 * Same single-scalar pattern as above, for the haulage type foreign key.
	 */
	public static int getAssignmentHaulageTypeID(Context pContext, int pintAssignmentID) {
		
		return (Integer)MasterDatabase.executeScalar(
				pContext, 
				"SELECT fk_HaulageType_in FROM t_Assignment WHERE pk_Assignment_in = " + Integer.toString(pintAssignmentID), 
				"fk_HaulageType_in", 
				MasterDatabase.SQLiteDataType.INT);		
		
	}

	/**
	 * Resets HasUpdate_in directly in the database. SyncRequired_in is left as it is, so this
	 * change is not queued for sending.
	 */
	public static void clearHasUpdateByAssignmentID(Context pContext, int pintAssignmentID) {
		
		MasterDatabase.executeNonQuery(
				pContext, 
				"UPDATE t_Assignment " +
				"SET HasUpdate_in = 0 " +
				"WHERE pk_Assignment_in = " + Integer.toString(pintAssignmentID));
		
	}
	
	/**
	 * Sets HaulierInformed_in and also SyncRequired_in, so the assignment is counted by
	 * getSyncRequiredCount and loaded by fillBySyncRequired. AssignmentDataRow has no field for
	 * HaulierInformed_in, and populateContentValues does not write it, so only this SQL changes
	 * that column.
	 */
	public static void setHaulierInformedByAssignmentID(Context pContext, int pintAssignmentID) {
		
		MasterDatabase.executeNonQuery(
				pContext, 
				"UPDATE t_Assignment " +
				"SET HaulierInformed_in = 1, SyncRequired_in = 1 " +
				"WHERE pk_Assignment_in = " + Integer.toString(pintAssignmentID));
		
	}
	
	/**
	 * Returns the raw DemurragePrompt_in integer of one trunk, read straight from t_Trunk.
	 */
	public static int getTrunkDemurragePrompt(Context pContext, int pintTrunkID) {
		
		return (Integer)MasterDatabase.executeScalar(
				pContext, 
				"SELECT DemurragePrompt_in FROM t_Trunk WHERE pk_Trunk_in = " + Integer.toString(pintTrunkID), 
				"DemurragePrompt_in", 
				MasterDatabase.SQLiteDataType.INT);
		
	}
	
	
	/**
	 * Copies the given trailer ID onto every assignment of the current user (Global.getUserID,
	 * matched as driver) that has been started but not ended. This happens only when the system
	 * option Auto_Trailer_Update is exactly "1"; a missing option or any other value makes the
	 * method do nothing. Each updated row is also flagged SyncRequired_in, so the trailer change
	 * is sent.
	 */
	public static void setStartedAssignmentTrailerIDs(Context pContext, int tintTrailer) {
		
		String sqlUpdate;
		String lstrAutoTrailerUpdate = SystemOptionDataTable.getOptionValue(pContext, "Auto_Trailer_Update");
		if (lstrAutoTrailerUpdate != null && lstrAutoTrailerUpdate.equals("1"))
		{
			// In SQL, StartDateTime_tx <> '' is not true for NULL, so rows with a NULL start are
			// skipped as well as empty ones. The end test names NULL explicitly, so an open
			// assignment matches whether its end is NULL or empty.
			sqlUpdate = "UPDATE t_Assignment "
			+ "SET fk_Trailer_in = " + String.valueOf(tintTrailer) + ", SyncRequired_in = 1 "
			+ "WHERE StartDateTime_tx <> ''  AND (EndDateTime_tx IS NULL OR EndDateTime_tx = '') "
			 + " AND fk_Driver_in = " + String.valueOf(Global.getUserID(pContext)); 		
			MasterDatabase.executeNonQuery(pContext, sqlUpdate);
		}
	}	
		
	/**
	 * Loads just this assignment into a standalone AssignmentDataTable, stamps it as started and
	 * saves it; trunks, waypoints and cargo are neither loaded nor changed. Returns false when no
	 * row with this ID is stored, and otherwise returns the result of update().
	 */
	public static boolean setAssignmentStarted(Context pContext, int pintAssignmentID, int pintStartOdometer) {
		
		AssignmentDataTable pdt = new AssignmentDataTable(pContext);		
		pdt.fillByAssignmentID(pintAssignmentID);
		
		boolean returnVal = false;
		
		AssignmentDataRow pdr = pdt.getRowByAssignmentID(pintAssignmentID);
		if (pdr != null)
		{
			//Update start date-time
			pdr.setStartDateTime(Global.dbDateFormat.format(new Date()));
			
			//Update start odo
			if (pintStartOdometer > 0) {
				// An odometer of 0 or below is treated as not given: the row keeps its old
				// StartOdometer and the truck's last odometer is unchanged. Otherwise both are
				// set, the truck being the one Global.getTruckID returns.
				pdr.setStartOdometer(pintStartOdometer);
				TruckDataTable.setLastOdo(pContext, Global.getTruckID(pContext),  pintStartOdometer);
			}
			
			//Update trailer information
			String lstrAutoTrailerUpdate = SystemOptionDataTable.getOptionValue(pContext, "Auto_Trailer_Update");
			// The trailer is copied only when Auto_Trailer_Update is "1" and a trailer ID above 0
			// is selected. With the option on but no trailer selected, the row keeps its stored
			// fk_Trailer_in.
			int tintTrailer = Global.getTrailer(pContext);
			if (lstrAutoTrailerUpdate != null && lstrAutoTrailerUpdate.equals("1") && tintTrailer > 0)
			{					
				pdr.setTrailerID(tintTrailer);
			}		
			
			// The row is flagged for sending and its edit mode set to CHANGED before update(), so
			// it is saved as an existing record.
			pdr.setSyncRequired(true);
			pdr.setEditMode(ecsEditMode.CHANGED);
			
			returnVal = pdt.update();
		}
		
		return returnVal;
	}
	
	/**
	 * Ends an assignment and marks the stop at pintOrder as departed, saving both in one update()
	 * of a full AssignmentDataSet. Unlike setAssignmentStarted, it loads all four tables for the
	 * assignment, because it must change waypoint rows as well. pintOrder is a zero-based stop
	 * index, counted as in getRowByPositionDistinct; an index past the last stop finds no row, and
	 * then only the assignment changes. Returns false when the assignment is not stored or
	 * update() fails.
	 */
	public static boolean setAssignmentEnded(Context pContext, int pintAssignmentID, int pintEndOdometer, int pintOrder) {
		
		AssignmentDataSet pds = new AssignmentDataSet(pContext);
		
		// fillByAssignmentID loads the waypoints ordered by JourneyOrder_in, and the stop counting
		// below depends on that order.
		pds.fillByAssignmentID(pintAssignmentID);
		
		boolean returnVal = false;
		
		AssignmentDataRow pdr = pds.getAssignmentDataTable().getRowByAssignmentID(pintAssignmentID);
		if (pdr != null)
		{
			//Update end date-time
			pdr.setEndDateTime(Global.dbDateFormat.format(new Date()));		
			
			//Update end odo
			if (pintEndOdometer > 0) {
				// As on start, an end odometer of 0 or below leaves EndOdometer and the truck's
				// last odometer unchanged.
				pdr.setEndOdometer(pintEndOdometer);		
				TruckDataTable.setLastOdo(pContext, Global.getTruckID(pContext),  pintEndOdometer);
			}
				
			pdr.setSyncRequired(true);
			
			pdr.setEditMode(ecsEditMode.CHANGED);
			
			//Set the departure date/time on the not yet departed waypoints matching the given stop
			WaypointDataRow pwr = pds.getWaypointDataTable().getRowByPositionDistinct(pintOrder);
			if (pwr != null)
			{
				// The first row of stop pintOrder is at checked count pintOrder in
				// getRowsByActivityAndFullAddress, and the rows that follow it in the same stop are
				// collected with it. A lower group would also take the later rows of an earlier stop
				// with the same activity and address.
				Vector<WaypointDataRow> pwrs = pds.getWaypointDataTable().getRowsByActivityAndFullAddress(pintOrder, pwr.getWaypointActivityID(), pwr.getFullAddress());
				// Rows that already have a departure keep their time and are not flagged again.
				// Example: in a stop of three rows where one has already departed, two rows are
				// stamped, set to CHANGED and flagged SyncRequired.
				for (WaypointDataRow pwrWaypoint : pwrs)
					if (pwrWaypoint.getDepartedDateTime().equals(""))
					{
						pwrWaypoint.setDepartedDateTime(Global.dbDateFormat.format(new Date())); 
						pwrWaypoint.setSyncRequired(true);
						pwrWaypoint.setEditMode(ecsEditMode.CHANGED);						
					}
			}			
			
			// update() is called on the whole set, which holds both the changed assignment row and
			// the stamped waypoint rows.
			returnVal = pds.update();			
			// Global.setOdometer runs only after a successful save. It takes pintEndOdometer
			// exactly as passed, with no check that the value is above zero.
			if (returnVal)
				Global.setOdometer(pContext, pintEndOdometer);
		}
		
		return returnVal;
	}
	
	/**
	 * Deletes ended assignments, together with their trunks, waypoints, cargo and waypoint blobs,
	 * once they have been ended for at least Job_Purge_Interval_Days whole days and their own row
	 * has nothing left to send. The interval is 0 when the option is missing or not a whole
	 * number, and with 0 every qualifying ended assignment is purged on the next call. Rows are
	 * only marked DELETED in memory, and the single update() at the end applies all the marks,
	 * except for blobs, which BlobDataTable purges at once.
	 */
	public static void purgeEndedAssignments(Context pContext)
	{
		int tintDays = 0;
		
		String lstrJobPurgeIntervalDays = SystemOptionDataTable.getOptionValue(pContext, "Job_Purge_Interval_Days");
		if (lstrJobPurgeIntervalDays != null)
		{
			// tryParseInt falls back to 0 for text that does not parse, which gives the same
			// result as a missing option.
			tintDays = General.tryParseInt(lstrJobPurgeIntervalDays, 0);
		}
		
		AssignmentDataSet pds = new AssignmentDataSet(pContext);
		pds.fill();
		
		Date tdatCurrent;
		Date tdatLastUpdate = null;		
		for (AssignmentDataRow pdr : pds.getAssignmentDataTable().getRows())
		{
			// Only assignments with an end time and with SyncRequired false qualify, so an ended
			// assignment whose end has not been sent yet is kept. Only the assignment row's own
			// flag is checked here; flags on its trunk, waypoint or cargo rows are not consulted.
			if (!pdr.getEndDateTime().equals("") & !pdr.getSyncRequired())
			{
				// The current time is read again for each qualifying row.
				tdatCurrent = new Date();
				
				// Resetting to null means a parse failure on this row cannot reuse the previous
				// row's end time.
				tdatLastUpdate = null;
				
				try 
				{ 				
					// An end time that Global.dbDateFormat cannot parse leaves tdatLastUpdate
					// null, and the assignment is kept rather than purged.
					tdatLastUpdate = Global.dbDateFormat.parse(pdr.getEndDateTime()); 
				} 
				catch (ParseException ex) { }
				
				if (tdatLastUpdate != null)
				{
				    // Whole days since the end time: the difference in minutes is divided by 60 and
				    // then by 24 using long division, so any remainder is dropped before Math.floor
				    // runs.
				    double dblDays = Math.floor((tdatCurrent.getTime() - tdatLastUpdate.getTime()) / 60000 / 60 / 24);
				    // Example: an end time 3 days and 20 hours ago gives 3, so with an interval of
				    // 3 the assignment is purged, and with 4 it is kept. An end time less than a
				    // day in the future also gives 0, because long division truncates toward zero,
				    // so with interval 0 such a row is purged too.
				    if (dblDays >= tintDays)
				    {
				    	// Deletion walks down by key: trunks by assignment ID, then waypoints and
				    	// cargo by each trunk's ID, scanning the full waypoint and cargo tables
				    	// once per trunk.
				    	pdr.setEditMode(ecsEditMode.DELETED);
				    	
				    	Vector<TrunkDataRow> pdrs = pds.getTrunkDataTable().getRowsByAssignmentID(pdr.getAssignmentID());
						for (TrunkDataRow pdrTrunk : pdrs)
						{
							pdrTrunk.setEditMode(ecsEditMode.DELETED);						
							
							for (WaypointDataRow pdrWaypoint : pds.getWaypointDataTable().getRows())
								if (pdrWaypoint.getTrunkID() == pdrTrunk.getTrunkID())
								{
									// Blobs are found by the waypoint's local row ID from getID,
									// not by its server waypoint ID. They are removed immediately,
									// not through the update() below.
									pdrWaypoint.setEditMode(ecsEditMode.DELETED);
									
									//Purge any blobs
									BlobDataTable.purgeByWaypoint(pContext, pdrWaypoint.getID());
								}
							
							for (CargoDataRow pdrCargo : pds.getCargoDataTable().getRows())
								if (pdrCargo.getTrunkID() == pdrTrunk.getTrunkID())
									pdrCargo.setEditMode(ecsEditMode.DELETED);
						}				    	
				    }							
				}				
			}
		}
		
		// One update() applies every DELETED mark made above; if no assignment qualified, no row
		// was changed.
		pds.update();
	}

	/**
	 * Builds a one-line container summary for an assignment from its trunks, each giving its
	 * container type name, a space and its container number. If every trunk gives the same text,
	 * that text is returned. The first difference, or any trunk after the first with a blank
	 * container number, returns the localized More_than_1_container string instead, and no trunks
	 * give "". Example: two trunks that both give "T X1" return "T X1", while "T X1" followed by
	 * "T X2" return the localized string.
	 */
	public static String getAssignmentContainerDetails(Context pContext, int pintAssignmentID)
	{
		String lstrAssignmentContainerDetails = "";
		
		TrunkDataTable pdt = new TrunkDataTable(pContext);
		pdt.fillByAssignmentID(pintAssignmentID);
		
		String lstrTrunkContainerDetails = "";
		for (TrunkDataRow pdr : pdt.getRows())
		{
			lstrTrunkContainerDetails = pdr.getContainerTypeName() + " " + pdr.getContainerNumber();
			// The first trunk's text is taken as it is, even with a blank number, such as "T " for
			// type T and no number. Only later trunks are checked for blank numbers.
			if (lstrAssignmentContainerDetails.equals(""))
				lstrAssignmentContainerDetails = lstrTrunkContainerDetails;
			else
			{
				if (!lstrAssignmentContainerDetails.equals(lstrTrunkContainerDetails) || pdr.getContainerNumber().trim().equals(""))
				{
					lstrAssignmentContainerDetails = pContext.getString(R.string.More_than_1_container);
					// Stopping here keeps the localized text as the result; without the break,
					// later trunks would be compared against that text.
					break;
				}
			}				
		}		
		
		return lstrAssignmentContainerDetails;
	}
	
	/**
	 * Each table loads only its own rows flagged SyncRequired_in, with its own query, so a flagged
	 * waypoint is loaded even when its trunk and assignment are not flagged. The trunk, waypoint
	 * and cargo queries join up to t_Assignment, so rows whose assignment is no longer stored are
	 * not loaded.
	 */
	public void fillBySyncRequired()
	{
		mdtAssignment.fillBySyncRequired();
		mdtWaypoint.fillBySyncRequired();
		mdtTrunk.fillBySyncRequired();
		mdtCargo.fillBySyncRequired();
	}
	
	/**
	 * Loads all four tables for one assignment. Trunk, waypoint and cargo rows are selected
	 * through the trunk's assignment ID, and waypoints arrive in journey order.
	 */
	public void fillByAssignmentID(int pintAssignmentID)
	{
		mdtAssignment.fillByAssignmentID(pintAssignmentID);
		mdtWaypoint.fillByAssignmentID(pintAssignmentID);
		mdtTrunk.fillByAssignmentID(pintAssignmentID);
		mdtCargo.fillByAssignmentID(pintAssignmentID);
	}
	
	/**
	 * Table of assignment rows, mapped to t_Assignment columns by populateDataRow and
	 * populateContentValues, and to REST fields by populateDataRowByREST and getRESTPayloadString.
	 */
	public static class AssignmentDataTable extends DataTable<AssignmentDataRow>
	{
		/**
		 * One assignment. Date-time fields hold text in Global.dbDateFormat's form, with ""
		 * meaning not set. String fields start as "", which equals and getRESTPayloadString rely
		 * on when they call methods on them.
		 */
		public static class AssignmentDataRow extends DataRow 
		{	
			private int mintAssignmentID;	
			public int getAssignmentID() { return mintAssignmentID; }

			private int mintDriverID;	
			public int getDriverID() { return mintDriverID; }
			
			private int mintHaulageTypeID;	
			public int getHaulageTypeID() { return mintHaulageTypeID; }
			
			private int mintTrailerID;	
			public int getTrailerID() { return mintTrailerID; }
			
			private String mstrStartDateTime = "";
			public String getStartDateTime() { return mstrStartDateTime; }
			
			private String mstrEndDateTime = "";
			public String getEndDateTime() { return mstrEndDateTime; }
			
			private int mintStartOdometer;	
			public int getStartOdometer() { return mintStartOdometer; }
			
			private int mintEndOdometer;
			public int getEndOdometer() { return mintEndOdometer; }
			
			private String mstrCombineTypeCode = "";
			public String getCombineTypeCode() { return mstrCombineTypeCode; }
			
			/**
			 * True while a local change waits to be sent. The merge methods set it to false on
			 * rows taken over from the server.
			 */
			private boolean mblnSyncRequired;
			public boolean getSyncRequired() { return mblnSyncRequired; }

			private String mstrLastUpdate = "";
			public String getLastUpdate() { return mstrLastUpdate; }			

			/**
			 * Stored as HasUpdate_in. It is cleared by clearHasUpdateByAssignmentID, and by
			 * mergeByAssignmentID on duplicate rows it retires; REST parsing never sets it.
			 */
			private boolean mblnHasUpdate;
			public boolean getHasUpdate() { return mblnHasUpdate; }
			
			/**
			 * Read from REST field 11 and from Direction_in. mergeByAssignmentID sets it to 2 on
			 * rows it retires, and on incoming rows equal to the stored one.
			 */
			private int mintDirection;
			public int getDirection() { return mintDirection; }	
			
			private String mstrPackageTypeName = "";
			public String getPackageTypeName() { return mstrPackageTypeName; }			

			private String mstrCargoDescription = "";
			public String getCargoDescription() { return mstrCargoDescription; }

			private int mintTruckID;	
			public int getTruckID() { return mintTruckID; }
			
			/**
			 * Starts as true. REST parsing never sets it, so rows built from REST stay true. In
			 * this class only mergeByTrunkID sets it to false, when a trunk's instructions are new
			 * or changed.
			 */
			private boolean mblnInstructionsAcknowledged = true;
			public boolean getInstructionsAcknowledged() { return mblnInstructionsAcknowledged; }

			public void setAssignmentID(int pintAssignmentID) { mintAssignmentID = pintAssignmentID; }
			public void setDriverID(int pintDriverID) { mintDriverID = pintDriverID; }
			public void setHaulageTypeID(int pintHaulageTypeID) { mintHaulageTypeID = pintHaulageTypeID; }
			public void setTrailerID(int pintTrailerID) { mintTrailerID = pintTrailerID; }
			public void setStartDateTime(String pstrStartDateTime) { mstrStartDateTime = pstrStartDateTime; }
			public void setEndDateTime(String pstrEndDateTime) { mstrEndDateTime = pstrEndDateTime; }
			public void setStartOdometer(int pintStartOdometer) { mintStartOdometer = pintStartOdometer; }
			public void setEndOdometer(int pintEndOdometer) { mintEndOdometer = pintEndOdometer; }
			public void setCombineTypeCode(String pstrCombineTypeCode) { mstrCombineTypeCode = pstrCombineTypeCode; }
			public void setSyncRequired(boolean pblnSyncRequired) { mblnSyncRequired = pblnSyncRequired; }
			public void setLastUpdate(String pstrLastUpdate) { mstrLastUpdate = pstrLastUpdate; }
			public void setHasUpdate(boolean pblnHasUpdate) { mblnHasUpdate = pblnHasUpdate; }	
			public void setDirection(int pintDirection) { mintDirection = pintDirection; }
			public void setPackageTypeName(String pstrPackageTypeName) { mstrPackageTypeName = pstrPackageTypeName; }
			public void setCargoDescription(String pstrCargoDescription) { mstrCargoDescription = pstrCargoDescription; }
			public void setTruckID(int pintTruckID) { mintTruckID = pintTruckID; }
			public void setInstructionsAcknowledged(boolean pblnInstructionsAcknowledged) { mblnInstructionsAcknowledged = pblnInstructionsAcknowledged; }
			
			/**
			 * Builds the outgoing line for this assignment from seven fields joined by '|':
			 * assignment ID, trailer ID, start time, end time, start odometer, end odometer and
			 * last update. Each date loses every ':', '-' and space, so digits separated by those
			 * characters become one run of digits. An empty date stays empty and leaves two
			 * adjacent pipes.
			 */
			public String getRESTPayloadString() 
			{		
				return
                	Integer.toString(mintAssignmentID) + "|" + 
                	Integer.toString(mintTrailerID) + "|" + 
                	mstrStartDateTime.replace(":", "").replace("-", "").replace(" ", "") + "|" +
                	mstrEndDateTime.replace(":", "").replace("-", "").replace(" ", "") + "|" +
                	Integer.toString(mintStartOdometer) + "|" +
                	Integer.toString(mintEndOdometer) + "|" +                	
                	mstrLastUpdate.replace(":", "").replace("-", "").replace(" ", "");
			}		
			
	        /**
	         * Returns true only when all 11 compared fields match: driver, haulage type, trailer,
	         * start and end times, both odometers, combine type code, package type name, cargo
	         * description and truck. Assignment ID, the sync and update flags, last update,
	         * direction and instructions acknowledged are not compared. tintEntireCount must equal
	         * the number of comparisons; adding a comparison without raising it makes the method
	         * always return false. The parameter type makes this an overload of Object.equals,
	         * chosen by the typed call in mergeByAssignmentID.
	         */
	        public boolean equals(AssignmentDataRow pdr)
	        {
	        	boolean blnReturn = false;
	        		        	
	        	int tintEntireCount = 11;
	        	int tintSimilarCount = 0;		

	        	if (getDriverID() == pdr.getDriverID()) tintSimilarCount ++;
	        	if (getHaulageTypeID() == pdr.getHaulageTypeID()) tintSimilarCount ++;
	        	if (getTrailerID() == pdr.getTrailerID()) tintSimilarCount ++;
	        	if (getStartDateTime().equals(pdr.getStartDateTime())) tintSimilarCount ++;	        	
	        	if (getEndDateTime().equals(pdr.getEndDateTime())) tintSimilarCount ++;	     
	        	if (getStartOdometer() == pdr.getStartOdometer()) tintSimilarCount ++;
	        	if (getEndOdometer() == pdr.getEndOdometer()) tintSimilarCount ++;
	        	if (getCombineTypeCode().equals(pdr.getCombineTypeCode())) tintSimilarCount ++;
	        	if (getPackageTypeName().equals(pdr.getPackageTypeName())) tintSimilarCount ++;	     
	        	if (getCargoDescription().equals(pdr.getCargoDescription())) tintSimilarCount ++;	     
	        	if (getTruckID() == pdr.getTruckID()) tintSimilarCount ++;	     
	        		        	
	        	if (tintSimilarCount == tintEntireCount) blnReturn = true;
	        	
	        	return blnReturn;
	        }
		}	
		
		/**
		 * Selects assignment rows flagged for sending. Unlike the child-table queries, it needs no
		 * join.
		 */
		private static final String SELECT_COMMAND_BY_SYNC_REQUIRED = 
				"SELECT t_Assignment.* " +
				"FROM t_Assignment " +
				"WHERE SyncRequired_in = 1";
		
		private static final String SELECT_COMMAND_BY_HAS_UPDATE = 			
				"SELECT * " +
				"FROM t_Assignment " +
				"WHERE HasUpdate_in = 1";
		
		/**
		 * Loads only the assignment rows flagged for sending, replacing whatever fill() keeps by
		 * its own rules.
		 */
		public void fillBySyncRequired()
	    {
			fill(SELECT_COMMAND_BY_SYNC_REQUIRED);
		}
		
		/**
		 * Loads only the assignment rows whose HasUpdate_in is 1.
		 */
		public void fillByHasUpdate() {
			
			fill(SELECT_COMMAND_BY_HAS_UPDATE);		
				
		}
       
		/**
		 * Selects by the server key pk_Assignment_in, not by the local _id.
		 */
		public void fillByAssignmentID(int pintAssignmentID)
		{		
			fill("SELECT * FROM t_Assignment WHERE t_Assignment.pk_Assignment_in = " + Integer.toString(pintAssignmentID));	
		}
		
		public void addRow(AssignmentDataRow pRow)
		{
			super.addRow(pRow);
		}			
		
		public AssignmentDataTable(Context pContext)
		{
			super(pContext, AssignmentDataRow.class);
		}	
		
		/**
		 * Convenience constructor that fills the table with the one requested assignment at once.
		 */
		public AssignmentDataTable(Context pContext, int pintAssignmentID)
		{
			super(pContext, AssignmentDataRow.class);
			
			fillByAssignmentID(pintAssignmentID);
		}	
		
		/**
		 * Linear scan that returns the first row with this assignment ID, or null. When several
		 * rows share the ID, only the first in row order is found.
		 */
		public AssignmentDataRow getRowByAssignmentID(int pintAssignmentID)
		{
			for (AssignmentDataRow pdrRow : this.getRows())
				if (pdrRow.getAssignmentID() == pintAssignmentID)
					return pdrRow;

			return null;
		}			
		
		public AssignmentDataRow getRowByAssignmentID(int pintAssignmentID, int pintID)
		{
			for (AssignmentDataRow pdrRow : this.getRows())
				if (pdrRow.getAssignmentID() == pintAssignmentID)
					return pdrRow;

			return null;
		}			
		
		/**
		 * Merges assignments received from the server into this table, matching on assignment ID.
		 * A matched row that is not DELETED is replaced by the incoming row, which takes over its
		 * local _id so update() writes to the same record, and any further live rows with that ID
		 * are retired. A matched row already marked DELETED is left alone, and the incoming row is
		 * dropped. An unmatched incoming row is added as ADDED only if it is not DELETED and has
		 * no end time, so assignments that arrive already ended are not added.
		 */
		public void mergeByAssignmentID(AssignmentDataTable pdtRouteAssignmentDataTable)
		{		
			for (AssignmentDataRow pdrTemp : pdtRouteAssignmentDataTable.getRows())
			{
				boolean blnFound = false;
				
				//Find and replace/delete record
				for (AssignmentDataRow pdrRoute : this.getRows())
				{					
					if (pdrRoute.getAssignmentID() == pdrTemp.getAssignmentID())
					{
						blnFound = true;
						
						// An existing row already marked DELETED keeps that mark. The incoming row
						// is not added, and the break below still ends the search.
						if (pdrRoute.getEditMode() != ecsEditMode.DELETED)
						{					
							//Found - so delete existing route record
							this.getRows().remove(pdrRoute);
							
							//Delete all other pending assignments with the same assignment ID
							for (AssignmentDataRow pdrAssignment : this.getRows())
							{
								// Other live rows that share the assignment ID are retired: marked
								// DELETED, cleared of the sync and update flags, and given
								// direction 2. The getID test excludes the row just removed, whose
								// _id passes to the incoming row.
								if (pdrAssignment.getAssignmentID() == pdrTemp.getAssignmentID() && pdrAssignment.getID() != pdrRoute.getID() && pdrAssignment.getEditMode() != ecsEditMode.DELETED) {
									pdrAssignment.setEditMode(ecsEditMode.DELETED);
									pdrAssignment.setSyncRequired(false);
									pdrAssignment.setHasUpdate(false);
									pdrAssignment.setDirection(2);
								}									
							}	
							
							// Carrying the old _id over makes the incoming row stand for the same
							// stored record.
							pdrTemp.setID(pdrRoute.getID());
							
							//Add new replacement
							this.addRow(pdrTemp);												
							
							// An incoming row marked DELETED by the server (REST field 10 is "1")
							// is added with that mode and the old _id, and nothing else is set on
							// it.
							if (pdrTemp.getEditMode() != ecsEditMode.DELETED)
							{
								// Direction becomes 2 only when the 11-field comparison finds the
								// incoming row equal to the stored one. Either way the row becomes
								// CHANGED with SyncRequired false, so it is saved but not queued
								// for sending.
								if (pdrTemp.equals(pdrRoute)) {
									
									pdrTemp.setDirection(2);
								}
								
								pdrTemp.setEditMode(ecsEditMode.CHANGED);						
								pdrTemp.setSyncRequired(false);							
							}
						}
						
						// This break ends the pass over getRows(), the list that the remove and
						// addRow calls above have changed. Later rows with the same ID were
						// already handled by the inner loop.
						break;							
					}
				}
	
				//Not found - so add new record
				if (!blnFound & pdrTemp.getEditMode() != ecsEditMode.DELETED & pdrTemp.getEndDateTime().equals("")) 
				{
					this.addRow(pdrTemp);
					pdrTemp.setEditMode(ecsEditMode.ADDED);
				}					
			}
		}
		
		/**
		 * Builds one assignment row from a REST record split into fields and adds it to this
		 * table, ignoring records with fewer than 14 fields without error. Field positions: 0
		 * assignment, 1 driver, 2 haulage type, 3 trailer, 4 start, 5 end, 6 start odometer, 7 end
		 * odometer, 8 combine type code, 9 last update, 10 deleted flag, 11 direction, 12 package
		 * type name, 13 cargo description, and the optional 14 truck.
		 */
		public void populateDataRowByREST(String[] pastrData)
		{
			if (pastrData.length >= 14)
			{
				AssignmentDataRow pdr = newRow();
                // The row is added before its fields are set. If a numeric field fails
                // Integer.parseInt, a NumberFormatException is thrown after this point, with the
                // partly filled row already in the table.
                addRow(pdr);

                pdr.setAssignmentID(Integer.parseInt(pastrData[0]));                               
                pdr.setDriverID(Integer.parseInt(pastrData[1]));
                pdr.setHaulageTypeID(Integer.parseInt(pastrData[2]));
                pdr.setTrailerID(Integer.parseInt(pastrData[3]));
                
                // Date fields arrive in the REST form read by General.getDateFromREST and are
                // stored reformatted with Global.dbDateFormat. An empty field stays "", meaning
                // not set.
                if (!pastrData[4].equals(""))
                    pdr.setStartDateTime(Global.dbDateFormat.format(General.getDateFromREST(pastrData[4])));
                else
                	pdr.setStartDateTime("");
                
                if (!pastrData[5].equals(""))
                    pdr.setEndDateTime(Global.dbDateFormat.format(General.getDateFromREST(pastrData[5])));
                else
                	pdr.setEndDateTime("");
                
                pdr.setStartOdometer(Integer.parseInt(pastrData[6]));
                pdr.setEndOdometer(Integer.parseInt(pastrData[7]));
                pdr.setCombineTypeCode(pastrData[8]);               
             
                if (!pastrData[9].equals(""))
                    pdr.setLastUpdate(Global.dbDateFormat.format(General.getDateFromREST(pastrData[9])));
                else
                    pdr.setLastUpdate("");                

                // Only the exact text "1" marks the row DELETED; any other value leaves the edit
                // mode that newRow gave it.
                if (pastrData[10].equals("1")) pdr.setEditMode(ecsEditMode.DELETED);
                
                pdr.setDirection(Integer.parseInt(pastrData[11]));
                
	            pdr.setPackageTypeName(pastrData[12]);
	            pdr.setCargoDescription(pastrData[13]);
	            
	            // Field 14 is optional. The else pairs with the inner if, so an empty field 14
	            // gives truck 0, and a record of only 14 fields leaves the truck ID at its default
	            // of 0.
	            if (pastrData.length >= 15)	            
	            	if (!pastrData[14].equals(""))	            
	            		pdr.setTruckID(Integer.parseInt(pastrData[14]));	
	            	else
	            		pdr.setTruckID(0);
			}
		}
		
		public void setTableName()
        {
        	setTableName("Assignment");
        }
        
		/**
		 * Copies one cursor row into pdrRow by column name, so every column read here must be in
		 * the query's result; the fill queries select the whole t_Assignment row. Integer flags go
		 * through General.getBooleanFromInt.
		 */
		public void populateDataRow(AssignmentDataRow pdrRow, Cursor pcurCursor)
        {
	        pdrRow.setID(pcurCursor.getInt(pcurCursor.getColumnIndex("_id")));
	        pdrRow.setAssignmentID(pcurCursor.getInt(pcurCursor.getColumnIndex("pk_Assignment_in")));
	        pdrRow.setDriverID(pcurCursor.getInt(pcurCursor.getColumnIndex("fk_Driver_in")));
	        pdrRow.setHaulageTypeID(pcurCursor.getInt(pcurCursor.getColumnIndex("fk_HaulageType_in")));
	        pdrRow.setTrailerID(pcurCursor.getInt(pcurCursor.getColumnIndex("fk_Trailer_in")));
	        pdrRow.setStartDateTime(pcurCursor.getString(pcurCursor.getColumnIndex("StartDateTime_tx")));
	        pdrRow.setEndDateTime(pcurCursor.getString(pcurCursor.getColumnIndex("EndDateTime_tx")));
	        pdrRow.setStartOdometer(pcurCursor.getInt(pcurCursor.getColumnIndex("StartOdometer_in")));
	        pdrRow.setEndOdometer(pcurCursor.getInt(pcurCursor.getColumnIndex("EndOdometer_in")));
	        pdrRow.setCombineTypeCode(pcurCursor.getString(pcurCursor.getColumnIndex("CombineTypeCode_tx")));	        
	        pdrRow.setSyncRequired(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("SyncRequired_in"))));
	        pdrRow.setHasUpdate(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("HasUpdate_in"))));
	        pdrRow.setLastUpdate(pcurCursor.getString(pcurCursor.getColumnIndex("LastUpdate_tx")));	
	        pdrRow.setDirection(pcurCursor.getInt(pcurCursor.getColumnIndex("Direction_in")));
            pdrRow.setPackageTypeName(pcurCursor.getString(pcurCursor.getColumnIndex("PackageTypeName_tx")));
            pdrRow.setCargoDescription(pcurCursor.getString(pcurCursor.getColumnIndex("CargoDescription_tx")));
            pdrRow.setTruckID(pcurCursor.getInt(pcurCursor.getColumnIndex("fk_Truck_in")));	
            pdrRow.setInstructionsAcknowledged(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("InstructionsAcknowledged_in"))));	            
        }       
        
        /**
         * Writes every field, including the local _id, under the column names populateDataRow
         * reads, with booleans turned into integers by General.getIntFromBoolean. A column added
         * to only one of the two methods is lost on the next read or write.
         */
        public void populateContentValues(ContentValues pcvValues, AssignmentDataRow pdrRow)
        {
    		pcvValues.put("_id", pdrRow.getID());		
    		pcvValues.put("pk_Assignment_in", pdrRow.getAssignmentID());
    		pcvValues.put("fk_Driver_in", pdrRow.getDriverID());    		
    		pcvValues.put("fk_HaulageType_in", pdrRow.getHaulageTypeID());
    		pcvValues.put("fk_Trailer_in", pdrRow.getTrailerID());
    		pcvValues.put("StartDateTime_tx", pdrRow.getStartDateTime());
    		pcvValues.put("EndDateTime_tx", pdrRow.getEndDateTime());
    		pcvValues.put("StartOdometer_in", pdrRow.getStartOdometer());
    		pcvValues.put("EndOdometer_in", pdrRow.getEndOdometer());
    		pcvValues.put("CombineTypeCode_tx", pdrRow.getCombineTypeCode());		
    		pcvValues.put("SyncRequired_in", General.getIntFromBoolean(pdrRow.getSyncRequired()));
    		pcvValues.put("HasUpdate_in", General.getIntFromBoolean(pdrRow.getHasUpdate()));
    		pcvValues.put("LastUpdate_tx", pdrRow.getLastUpdate());
    		pcvValues.put("Direction_in", pdrRow.getDirection());
    		pcvValues.put("PackageTypeName_tx", pdrRow.getPackageTypeName());
    		pcvValues.put("CargoDescription_tx", pdrRow.getCargoDescription());	
    		pcvValues.put("fk_Truck_in", pdrRow.getTruckID());
    		pcvValues.put("InstructionsAcknowledged_in", General.getIntFromBoolean(pdrRow.getInstructionsAcknowledged()));
        }        
	}
	
	/**
	 * Table of trunk rows, each tied to an assignment by fk_Assignment_in. Waypoint and cargo rows
	 * point to a trunk by its trunk ID.
	 */
	public static class TrunkDataTable extends DataTable<TrunkDataRow>
	{
		/**
		 * One trunk as sent by the server, plus device-side fields that mergeByTrunkID keeps: seal
		 * numbers while locked, exception comments and container condition.
		 */
		public static class TrunkDataRow extends DataRow
		{						
			private int mintTrunkID; 
			public int getTrunkID() { return mintTrunkID; }
			
			private int mintAssignmentID;	
			public int getAssignmentID() { return mintAssignmentID; }
			
			private int mintDriverID; 
			public int getDriverID() { return mintDriverID; }
			
			private int mintJobTypeID; 
			public int getJobTypeID() { return mintJobTypeID; }
			
			private String mstrCargoDescription = "";
			public String getCargoDescription() { return mstrCargoDescription; }
			
			private int mintCheckedNumberOfPackages; 
			public int getCheckedNumberOfPackages() { return mintCheckedNumberOfPackages; }
			
			private float msngCheckedVolume; 
			public float getCheckedVolume() { return msngCheckedVolume; }
			
			private float msngCheckedWeight; 
			public float getCheckedWeight() { return msngCheckedWeight; }
			
			private String mstrContainerNumber = "";
			public String getContainerNumber() { return mstrContainerNumber; }
			
			private String mstrContainerTypeISO = "";
			public String getContainerTypeISO() { return mstrContainerTypeISO; }
			
			private String mstrContainerTypeName = "";
			public String getContainerTypeName() { return mstrContainerTypeName; }
			
			private String mstrCustomerName = "";
			public String getCustomerName() { return mstrCustomerName; }
			
			private String mstrCustomerReference = "";
			public String getCustomerReference() { return mstrCustomerReference; }
			
			private String mstrDischargePortName = "";
			public String getDischargePortName() { return mstrDischargePortName; }
			
			private String mstrDriversInstructions = "";
			public String getDriversInstructions() { return mstrDriversInstructions; }
			
			private String mstrFinalDestinationPortName = "";
			public String getFinalDestinationPortName() { return mstrFinalDestinationPortName; }
			
			private boolean mblnGenSet; 
			public boolean getGenSet() { return mblnGenSet; }
			
			private float msngGrossWeight; 
			public float getGrossWeight() { return msngGrossWeight; }
			
			private boolean mblnHazardous; 
			public boolean getHazardous() { return mblnHazardous; }
			
			private String mstrHazardousDetails = "";
			public String getHazardousDetails() { return mstrHazardousDetails; }
			
			private String mstrJobTypeCode = "";
			public String getJobTypeCode() { return mstrJobTypeCode; }
			
			private String mstrLineBLNumber = "";
			public String getLineBLNumber() { return mstrLineBLNumber; }
			
			private boolean mblnNeedDocs; 
			public boolean getNeedDocs() { return mblnNeedDocs; }
			
			private int mintNumberOfPackages; 
			public int getNumberOfPackages() { return mintNumberOfPackages; }
			
			private boolean mblnOutOfGauge; 
			public boolean getOutOfGauge() { return mblnOutOfGauge; }
			
			private String mstrPackageTypeName = "";
			public String getPackageTypeName() { return mstrPackageTypeName; }
			
			private String mstrTrunkNumber = "";
			public String getTrunkNumber() { return mstrTrunkNumber; }
			
			private float msngVolume; 
			public float getVolume() { return msngVolume; }
			
			private String mstrVoyageNumber = "";
			public String getVoyageNumber() { return mstrVoyageNumber; }
			
			private String mstrVoyageReference = "";
			public String getVoyageReference() { return mstrVoyageReference; }
			
			private String mstrVoyageVessel = "";
			public String getVoyageVessel() { return mstrVoyageVessel; }
			
			private boolean mblnSyncRequired; 
			public boolean getSyncRequired() { return mblnSyncRequired; }
			
			private String mstrLastUpdate = ""; 
			public String getLastUpdate() { return mstrLastUpdate; }
			
			private int mintDirection;
			public int getDirection() { return mintDirection; }
			
			private String mstrPackageSealNumbers = ""; 
			public String getPackageSealNumbers() { return mstrPackageSealNumbers; }
			
			/**
			 * Set only from the database or by mergeByTrunkID; REST parsing leaves it false. While
			 * it is true, mergeByTrunkID keeps the stored seal numbers instead of the server's.
			 */
			private boolean mblnPackageSealNumbersLocked = false;
			public boolean getPackageSealNumbersLocked() { return mblnPackageSealNumbersLocked; }
			
			private int mintDemurragePrompt; 
			public int getDemurragePrompt() { return mintDemurragePrompt; }
			
			/**
			 * Never read from REST. mergeByTrunkID copies it from the stored row, and
			 * getRESTPayloadString sends it.
			 */
			private String mstrExceptionComments = ""; 
			public String getExceptionComments() { return mstrExceptionComments; }
			
			/**
			 * Like the exception comments, the condition and its comment are not read from REST;
			 * they are kept across merges and sent in the payload.
			 */
			private int mintContainerCondition; 
			public int getContainerCondition() { return mintContainerCondition; }
			
			private String mstrContainerConditionComment = ""; 
			public String getContainerConditionComment() { return mstrContainerConditionComment; }
			
			/**
			 * Set from REST field 36 only when that field is not empty; otherwise it stays 0.
			 */
			private int mintCustomsPlaceId;	
			public int getCustomsplaceId() { return mintCustomsPlaceId; }
			
			private int mintVGMLocationId;	
			public int getVGMLocationId() { return mintVGMLocationId; }

			public void setTrunkID(int pintTrunkID) { mintTrunkID = pintTrunkID; }
			public void setAssignmentID(int pintAssignmentID) { mintAssignmentID = pintAssignmentID; }
			public void setDriverID(int pintDriverID) { mintDriverID = pintDriverID; }
			public void setJobTypeID(int pintJobTypeID) { mintJobTypeID = pintJobTypeID; }
			public void setCargoDescription(String pstrCargoDescription) { mstrCargoDescription = pstrCargoDescription; }
			public void setCheckedNumberOfPackages(int pintCheckedNumberOfPackages) { mintCheckedNumberOfPackages = pintCheckedNumberOfPackages; }
			public void setCheckedVolume(float psngCheckedVolume) { msngCheckedVolume = psngCheckedVolume; }
			public void setCheckedWeight(float psngCheckedWeight) { msngCheckedWeight = psngCheckedWeight; }
			public void setContainerNumber(String pstrContainerNumber) { mstrContainerNumber = pstrContainerNumber; }
			public void setContainerTypeISO(String pstrContainerTypeISO) { mstrContainerTypeISO = pstrContainerTypeISO; }
			public void setContainerTypeName(String pstrContainerTypeName) { mstrContainerTypeName = pstrContainerTypeName; }
			public void setCustomerName(String pstrCustomerName) { mstrCustomerName = pstrCustomerName; }
			public void setCustomerReference(String pstrCustomerReference) { mstrCustomerReference = pstrCustomerReference; }
			public void setDischargePortName(String pstrDischargePortName) { mstrDischargePortName = pstrDischargePortName; }
			public void setDriversInstructions(String pstrDriversInstructions) { mstrDriversInstructions = pstrDriversInstructions; }
			public void setFinalDestinationPortName(String pstrFinalDestinationPortName) { mstrFinalDestinationPortName = pstrFinalDestinationPortName; }
			public void setGenSet(boolean pblnGenSet) { mblnGenSet = pblnGenSet; }
			public void setGrossWeight(float psngGrossWeight) { msngGrossWeight = psngGrossWeight; }
			public void setHazardous(boolean pblnHazardous) { mblnHazardous = pblnHazardous; }
			public void setHazardousDetails(String pstrHazardousDetails) { mstrHazardousDetails = pstrHazardousDetails; }
			public void setJobTypeCode(String pstrJobTypeCode) { mstrJobTypeCode = pstrJobTypeCode; }
			public void setLineBLNumber(String pstrLineBLNumber) { mstrLineBLNumber = pstrLineBLNumber; }
			public void setNeedDocs(boolean pblnNeedDocs) { mblnNeedDocs = pblnNeedDocs; }
			public void setNumberOfPackages(int pintNumberOfPackages) { mintNumberOfPackages = pintNumberOfPackages; }
			public void setOutOfGauge(boolean pblnOutOfGauge) { mblnOutOfGauge = pblnOutOfGauge; }
			public void setPackageTypeName(String pstrPackageTypeName) { mstrPackageTypeName = pstrPackageTypeName; }
			public void setTrunkNumber(String pstrTrunkNumber) { mstrTrunkNumber = pstrTrunkNumber; }
			public void setVolume(float psngVolume) { msngVolume = psngVolume; }
			public void setVoyageNumber(String pstrVoyageNumber) { mstrVoyageNumber = pstrVoyageNumber; }
			public void setVoyageReference(String pstrVoyageReference) { mstrVoyageReference = pstrVoyageReference; }
			public void setVoyageVessel(String pstrVoyageVessel) { mstrVoyageVessel = pstrVoyageVessel; }
			public void setSyncRequired(boolean pblnSyncRequired) { mblnSyncRequired = pblnSyncRequired; }
			public void setLastUpdate(String pstrLastUpdate) { mstrLastUpdate = pstrLastUpdate; }
			public void setDirection(int pintDirection) { mintDirection = pintDirection; }
			public void setPackageSealNumbers(String pstrPackageSealNumbers) { mstrPackageSealNumbers = pstrPackageSealNumbers; }
			public void setPackageSealNumbersLocked(boolean pblnPackageSealNumbersLocked) { mblnPackageSealNumbersLocked = pblnPackageSealNumbersLocked; }
			public void setDemurragePrompt(int pintDemurragePrompt) { mintDemurragePrompt = pintDemurragePrompt; }
			public void setExceptionComments(String pstrExceptionComments) { mstrExceptionComments = pstrExceptionComments; }
			public void setContainerCondition(int pintContainerCondition) { mintContainerCondition = pintContainerCondition; }
			public void setContainerConditionComment(String pstrContainerConditionComment) { mstrContainerConditionComment = pstrContainerConditionComment; }
			public void setCustomsplaceId(int tintCustomsPlaceId) { mintCustomsPlaceId = tintCustomsPlaceId; }
			public void setVGMLocationId(int tintVGMLocationId) { mintVGMLocationId = tintVGMLocationId; }

			/**
			 * Outgoing line for a trunk, ten fields joined by '|': trunk ID, checked weight,
			 * checked packages, checked volume, container number, seal numbers, last update with
			 * ':', '-' and spaces removed, exception comments, container condition and its
			 * comment. Floats use Float.toString, so a checked weight of 12 is sent as "12.0".
			 * Text fields are sent as stored.
			 */
			public String getRESTPayloadString() 
			{
				return
		            Integer.toString(mintTrunkID) + "|" + 
		            Float.toString(msngCheckedWeight) + "|" + 
		            Integer.toString(mintCheckedNumberOfPackages) + "|" + 
		            Float.toString(msngCheckedVolume) + "|" + 
		            mstrContainerNumber + "|" + 
		            mstrPackageSealNumbers + "|" +
		            mstrLastUpdate.replace(":", "").replace("-", "").replace(" ", "") + "|" +
                	mstrExceptionComments + "|" +
		            Integer.toString(mintContainerCondition) + "|" +
		            mstrContainerConditionComment;		            
			}		
			
	        /**
	         * Counts matches across 35 fields and returns true only when all 35 match, so
	         * tintEntireCount must stay equal to the number of comparisons. The sync flag, last
	         * update, direction, seal lock, exception comments, customs place and VGM location are
	         * not compared. Floats are compared with ==, so only exactly equal values count as a
	         * match.
	         */
	        public boolean equals(TrunkDataRow pdr)
	        {
	        	boolean blnReturn = false;
	        		        	
	        	int tintEntireCount = 35;
	        	int tintSimilarCount = 0;
	        	
	        	
	        	if (getTrunkID() == pdr.getTrunkID()) tintSimilarCount ++;	 
	        	if (getAssignmentID() == pdr.getAssignmentID()) tintSimilarCount ++;	     
	        	if (getDriverID() == pdr.getDriverID()) tintSimilarCount ++;	        	
	        	if (getJobTypeID()    == pdr.getJobTypeID()) tintSimilarCount ++;
	        	if (getCargoDescription().equals(pdr.getCargoDescription())) tintSimilarCount ++;
	        	if (getCheckedNumberOfPackages() == pdr.getCheckedNumberOfPackages()) tintSimilarCount ++;
	        	if (getCheckedVolume() == pdr.getCheckedVolume()) tintSimilarCount ++;
	        	if (getCheckedWeight()  == pdr.getCheckedWeight()) tintSimilarCount ++;
	        	if (getContainerNumber().equals(pdr.getContainerNumber())) tintSimilarCount ++;
	        	if (getContainerTypeISO().equals(pdr.getContainerTypeISO())) tintSimilarCount ++;
	        	if (getContainerTypeName().equals(pdr.getContainerTypeName())) tintSimilarCount ++;
	        	if (getCustomerName().equals(pdr.getCustomerName())) tintSimilarCount ++;
	        	if (getCustomerReference().equals(pdr.getCustomerReference())) tintSimilarCount ++;
	        	if (getDemurragePrompt()   == pdr.getDemurragePrompt()) tintSimilarCount ++;
	        	if (getDischargePortName().equals(pdr.getDischargePortName())) tintSimilarCount ++;
	        	if (getDriversInstructions().equals(pdr.getDriversInstructions())) tintSimilarCount ++;
	        	if (getFinalDestinationPortName().equals(pdr.getFinalDestinationPortName())) tintSimilarCount ++;
	        	if (getGenSet()     == pdr.getGenSet()) tintSimilarCount ++;
	        	if (getGrossWeight() == pdr.getGrossWeight()) tintSimilarCount ++;
	        	if (getHazardous()  == pdr.getHazardous()) tintSimilarCount ++;
	        	if (getHazardousDetails().equals(pdr.getHazardousDetails())) tintSimilarCount ++;
	        	if (getJobTypeCode().equals(pdr.getJobTypeCode())) tintSimilarCount ++;
	        	if (getLineBLNumber().equals(pdr.getLineBLNumber())) tintSimilarCount ++;
	        	if (getNeedDocs()   == pdr.getNeedDocs()) tintSimilarCount ++;	        	
	        	if (getNumberOfPackages()      == pdr.getNumberOfPackages()) tintSimilarCount ++;
	        	if (getOutOfGauge()   == pdr.getOutOfGauge()) tintSimilarCount ++;
	        	if (getPackageSealNumbers().equals(pdr.getPackageSealNumbers())) tintSimilarCount ++;
	        	if (getPackageTypeName().equals(pdr.getPackageTypeName())) tintSimilarCount ++;
	        	if (getTrunkNumber().equals(pdr.getTrunkNumber())) tintSimilarCount ++;
	        	if (getVolume()     == pdr.getVolume()) tintSimilarCount ++;
	        	if (getVoyageNumber().equals(pdr.getVoyageNumber())) tintSimilarCount ++;
	        	if (getVoyageReference().equals(pdr.getVoyageReference())) tintSimilarCount ++;
	        	if (getVoyageVessel().equals(pdr.getVoyageVessel())) tintSimilarCount ++;
	        	if (getContainerCondition() == pdr.getContainerCondition()) tintSimilarCount ++;
	        	if (getContainerConditionComment().equals(pdr.getContainerConditionComment())) tintSimilarCount ++;
	        	
	        	
	        	if (tintSimilarCount == tintEntireCount) blnReturn = true;
	        	
	        	return blnReturn;
	        	
	        }
		}
		
		/**
		 * Selects trunk rows flagged for sending; the inner join limits them to trunks whose
		 * assignment is stored.
		 */
		private static final String SELECT_COMMAND_BY_SYNC_REQUIRED = 
				"SELECT t_Trunk.* FROM t_Trunk " +
                "INNER JOIN t_Assignment ON t_Trunk.fk_Assignment_in = t_Assignment.pk_Assignment_in " +
                "WHERE t_Trunk.SyncRequired_in = 1";
		
		public TrunkDataTable(Context pContext)
		{
			super(pContext, TrunkDataRow.class);
		}		
		
		public void fillBySyncRequired()
	    {
			fill(SELECT_COMMAND_BY_SYNC_REQUIRED);
		}
        
        public void fillByAssignmentID(int pintAssignmentID)
        {
        	fill("SELECT t_Trunk.* FROM t_Trunk WHERE t_Trunk.fk_Assignment_in = " + Integer.toString(pintAssignmentID));	
        }
        
        /**
         * Returns the first row with this server trunk ID, or null.
         */
        public TrunkDataRow getRowByTrunkID(int pintTrunkID)
        {
        	for (TrunkDataRow pdr : this.getRows())
	        	if (pdr.getTrunkID() == pintTrunkID)
	        		return pdr;
	        	
        	return null;       	
        }
		
		/**
		 * Merges trunks received from the server by trunk ID. A matched row is always replaced by
		 * the incoming one, which takes its local _id, even when the stored row is DELETED. For a
		 * replacement that is not itself DELETED, device-side fields are carried over before the
		 * equality test, the row becomes CHANGED with SyncRequired false, and direction becomes 2
		 * when all compared fields match. Unmatched rows are added as ADDED unless they are
		 * DELETED. When an assignment table is given, new or changed driver's instructions clear
		 * InstructionsAcknowledged on the trunk's assignment.
		 */
		public void mergeByTrunkID(TrunkDataTable pdtTrunkDataTable, AssignmentDataTable pdtAssignmentDataTable)
		{					
			for (TrunkDataRow pdrTemp : pdtTrunkDataTable.getRows())
			{				
				boolean blnFound = false;
				boolean blnInstructionsChanged = false;
				
				//Find record
				for (TrunkDataRow pdrTrunk : this.getRows())
				{
					if (pdrTrunk.getTrunkID() == pdrTemp.getTrunkID())
					{
						blnFound = true;
				
						//Delete existing apparently duplicate record
						this.getRows().remove(pdrTrunk);						
						pdrTemp.setID(pdrTrunk.getID());
						
						//Add new replacement
						this.addRow(pdrTemp);					
												
						if (pdrTemp.getEditMode() != ecsEditMode.DELETED)
						{							
							//Preserve the lock and use the existing seal number field if this is locked
							if (pdrTrunk.getPackageSealNumbersLocked())
							{
								pdrTemp.setPackageSealNumbers(pdrTrunk.getPackageSealNumbers());
								pdrTemp.setPackageSealNumbersLocked(true);
							}
								
							// Instructions count as changed only when they differ from the stored
							// text and are not empty, so the server clearing them does not reset
							// the acknowledgement. Example: stored "A" with incoming "" gives
							// false, and stored "A" with incoming "B" gives true.
							blnInstructionsChanged = !pdrTrunk.getDriversInstructions().equals(pdrTemp.getDriversInstructions()) && !pdrTemp.getDriversInstructions().equals("");
							
							//Preserve the existing exception comments
							pdrTemp.setExceptionComments(pdrTrunk.getExceptionComments());
							
							//Preserve the existing container conditions
							pdrTemp.setContainerConditionComment(pdrTrunk.getContainerConditionComment());
							// Both container condition fields are copied before the comparison
							// below, so they always match there and cannot stop direction from
							// being set to 2.
							pdrTemp.setContainerCondition(pdrTrunk.getContainerCondition());
							
							
							if (pdrTemp.equals(pdrTrunk))
								pdrTemp.setDirection(2);
							
							pdrTemp.setEditMode(ecsEditMode.CHANGED);						
							pdrTemp.setSyncRequired(false);
						}
						
						break;							
					}
				}
				
				//Not found - so add new record
				if (!blnFound & pdrTemp.getEditMode() != ecsEditMode.DELETED)
				{					
					// A new trunk with non-empty instructions counts as changed, so its
					// assignment's acknowledgement is cleared below.
					if (!pdrTemp.getDriversInstructions().equals(""))
						blnInstructionsChanged = true;						
					
					this.addRow(pdrTemp);
					pdrTemp.setEditMode(ecsEditMode.ADDED);							
				}
				
				//Changed instructions need to be acknowledged again
				if (blnInstructionsChanged & pdtAssignmentDataTable != null)			
				{
					// The assignment row is looked up in the given table, so it must already be
					// there; when it is not found, nothing changes. Passing null as the table
					// turns this step off.
					AssignmentDataRow pdr = pdtAssignmentDataTable.getRowByAssignmentID(pdrTemp.getAssignmentID());
					if (pdr != null)					
						pdr.setInstructionsAcknowledged(false);
				}
			}
		}

		/**
		 * Collects every trunk of one assignment, in row order, into a new Vector, which is empty
		 * when there are none.
		 */
		public Vector<TrunkDataRow> getRowsByAssignmentID(int pintAssignmentID)
		{		
			Vector<TrunkDataRow> pdrsReturn = new Vector<TrunkDataRow>();
		
			for (TrunkDataRow pdrTrunk : this.getRows())		
				if (pdrTrunk.getAssignmentID() == pintAssignmentID)
					pdrsReturn.addElement(pdrTrunk);								
			
			return pdrsReturn;
		}		

		public void setTableName()
        {
        	setTableName("Trunk");
        }
		
        /**
         * Builds one trunk row from a REST record of at least 38 fields and ignores shorter
         * records. Fields 0 to 31 hold IDs, texts, flags as 0/1 integers and numbers. Field 32 is
         * the last update, 33 the deleted flag ("1"), 34 direction, 35 demurrage prompt, 36
         * customs place and 37 VGM location.
         */
        public void populateDataRowByREST(String[] pastrData)
		{
			if (pastrData.length >= 38)
			{
				// Unlike the other parsers in this class, this one sets the key before addRow.
				TrunkDataRow pdr = newRow();
                pdr.setTrunkID(Integer.parseInt(pastrData[0]));
                addRow(pdr);
			        
			    pdr.setDriverID(Integer.parseInt(pastrData[1]));
			    pdr.setAssignmentID(Integer.parseInt(pastrData[2]));
			    pdr.setTrunkNumber(pastrData[3]);
			    pdr.setJobTypeCode(pastrData[4]);
			    pdr.setJobTypeID(Integer.parseInt(pastrData[5]));
			    pdr.setDriversInstructions(pastrData[6]);
			    pdr.setCustomerName(pastrData[7]);
			    pdr.setCustomerReference(pastrData[8]);
			    pdr.setVoyageVessel(pastrData[9]);
			    pdr.setVoyageNumber(pastrData[10]);
			    pdr.setVoyageReference(pastrData[11]);
			    pdr.setDischargePortName(pastrData[12]);
			    pdr.setFinalDestinationPortName(pastrData[13]);
			    pdr.setLineBLNumber(pastrData[14]);
			    pdr.setCargoDescription(pastrData[15]);
			    // Boolean fields arrive as integers and go through General.getBooleanFromInt. A
			    // value that is not an integer throws NumberFormatException from Integer.parseInt.
			    pdr.setNeedDocs(General.getBooleanFromInt(Integer.parseInt(pastrData[16])));
			    pdr.setGrossWeight(Float.parseFloat(pastrData[17]));
			    pdr.setCheckedWeight(Float.parseFloat(pastrData[18]));
			    pdr.setHazardous(General.getBooleanFromInt(Integer.parseInt(pastrData[19])));
			    pdr.setHazardousDetails(pastrData[20]);
			    pdr.setPackageTypeName(pastrData[21]);
			    pdr.setNumberOfPackages(Integer.parseInt(pastrData[22]));
			    pdr.setCheckedNumberOfPackages(Integer.parseInt(pastrData[23]));
			    pdr.setVolume(Float.parseFloat(pastrData[24]));
			    pdr.setCheckedVolume(Float.parseFloat(pastrData[25]));
			    pdr.setGenSet(General.getBooleanFromInt(Integer.parseInt(pastrData[26])));
			    pdr.setOutOfGauge(General.getBooleanFromInt(Integer.parseInt(pastrData[27])));
			    pdr.setContainerTypeISO(pastrData[28]);
			    pdr.setContainerTypeName(pastrData[29]);
			    pdr.setContainerNumber(pastrData[30]);
			    pdr.setPackageSealNumbers(pastrData[31]);               
                
                if (!pastrData[32].equals(""))
                    pdr.setLastUpdate(Global.dbDateFormat.format(General.getDateFromREST(pastrData[32])));
                else
                    pdr.setLastUpdate("");                
                
                if (pastrData[33].equals("1")) pdr.setEditMode(ecsEditMode.DELETED);
                
                pdr.setDirection(Integer.parseInt(pastrData[34]));

                pdr.setDemurragePrompt(Integer.parseInt(pastrData[35]));
                
                // Empty customs place and VGM location fields leave those IDs at 0.
                if (!pastrData[36].equals(""))
                {
                	pdr.setCustomsplaceId(Integer.parseInt(pastrData[36]));
                }
                
                if (!pastrData[37].equals("")){
                	pdr.setVGMLocationId(Integer.parseInt(pastrData[37]));
                }
			}
		}
        
        /**
         * Reads every t_Trunk column by name. The fill queries select t_Trunk.* only, so joined
         * tables add no columns to the result.
         */
        public void populateDataRow(TrunkDataRow pdrRow, Cursor pcurCursor)
        {
        	pdrRow.setID(pcurCursor.getInt(pcurCursor.getColumnIndex("_id")));
        	pdrRow.setTrunkID(pcurCursor.getInt(pcurCursor.getColumnIndex("pk_Trunk_in")));
        	pdrRow.setDriverID(pcurCursor.getInt(pcurCursor.getColumnIndex("fk_Driver_in")));
        	pdrRow.setAssignmentID(pcurCursor.getInt(pcurCursor.getColumnIndex("fk_Assignment_in")));
        	pdrRow.setTrunkNumber(pcurCursor.getString(pcurCursor.getColumnIndex("TrunkNumber_tx")));
        	pdrRow.setJobTypeCode(pcurCursor.getString(pcurCursor.getColumnIndex("JobTypeCode_tx")));
        	pdrRow.setJobTypeID(pcurCursor.getInt(pcurCursor.getColumnIndex("fk_JobType_in")));
        	pdrRow.setDriversInstructions(pcurCursor.getString(pcurCursor.getColumnIndex("DriversInstructions_tx")));
        	pdrRow.setCustomerName(pcurCursor.getString(pcurCursor.getColumnIndex("CustomerName_tx")));
        	pdrRow.setCustomerReference(pcurCursor.getString(pcurCursor.getColumnIndex("CustomerReference_tx")));
        	pdrRow.setVoyageVessel(pcurCursor.getString(pcurCursor.getColumnIndex("VoyageVessel_tx")));
        	pdrRow.setVoyageNumber(pcurCursor.getString(pcurCursor.getColumnIndex("VoyageNumber_tx")));
        	pdrRow.setVoyageReference(pcurCursor.getString(pcurCursor.getColumnIndex("VoyageReference_tx")));
        	pdrRow.setDischargePortName(pcurCursor.getString(pcurCursor.getColumnIndex("DischargePortName_tx")));
        	pdrRow.setFinalDestinationPortName(pcurCursor.getString(pcurCursor.getColumnIndex("FinalDestinationPortName_tx")));
        	pdrRow.setLineBLNumber(pcurCursor.getString(pcurCursor.getColumnIndex("LineBLNumber_tx")));
        	pdrRow.setCargoDescription(pcurCursor.getString(pcurCursor.getColumnIndex("CargoDescription_tx")));
        	pdrRow.setNeedDocs(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("NeedDocs_in"))));
        	pdrRow.setGrossWeight(pcurCursor.getFloat(pcurCursor.getColumnIndex("GrossWeight_dc")));
        	pdrRow.setCheckedWeight(pcurCursor.getFloat(pcurCursor.getColumnIndex("CheckedWeight_dc")));
        	pdrRow.setHazardous(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("Hazardous_in"))));
        	pdrRow.setHazardousDetails(pcurCursor.getString(pcurCursor.getColumnIndex("HazardousDetails_tx")));
        	pdrRow.setPackageTypeName(pcurCursor.getString(pcurCursor.getColumnIndex("PackageTypeName_tx")));
        	pdrRow.setNumberOfPackages(pcurCursor.getInt(pcurCursor.getColumnIndex("NumberOfPackages_in")));
        	pdrRow.setCheckedNumberOfPackages(pcurCursor.getInt(pcurCursor.getColumnIndex("CheckedNumberOfPackages_in")));
        	pdrRow.setVolume(pcurCursor.getFloat(pcurCursor.getColumnIndex("Volume_dc")));
        	pdrRow.setCheckedVolume(pcurCursor.getFloat(pcurCursor.getColumnIndex("CheckedVolume_dc")));
        	pdrRow.setGenSet(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("GenSet_in"))));
        	pdrRow.setOutOfGauge(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("OutOfGauge_in"))));
        	pdrRow.setContainerTypeISO(pcurCursor.getString(pcurCursor.getColumnIndex("ContainerTypeISO_tx")));
        	pdrRow.setContainerTypeName(pcurCursor.getString(pcurCursor.getColumnIndex("ContainerTypeName_tx")));
        	pdrRow.setContainerNumber(pcurCursor.getString(pcurCursor.getColumnIndex("ContainerNumber_tx")));
        	pdrRow.setPackageSealNumbers(pcurCursor.getString(pcurCursor.getColumnIndex("PackageSealNumbers_tx")));
        	pdrRow.setSyncRequired(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("SyncRequired_in"))));
        	pdrRow.setLastUpdate(pcurCursor.getString(pcurCursor.getColumnIndex("LastUpdate_tx")));
        	pdrRow.setDirection(pcurCursor.getInt(pcurCursor.getColumnIndex("Direction_in")));
        	pdrRow.setPackageSealNumbersLocked(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("PackageSealNumbersLocked_in"))));
        	pdrRow.setDemurragePrompt(pcurCursor.getInt(pcurCursor.getColumnIndex("DemurragePrompt_in")));
        	pdrRow.setExceptionComments(pcurCursor.getString(pcurCursor.getColumnIndex("ExceptionComments_tx")));
        	pdrRow.setContainerCondition(pcurCursor.getInt(pcurCursor.getColumnIndex("ContainerCondition_in")));
        	pdrRow.setContainerConditionComment(pcurCursor.getString(pcurCursor.getColumnIndex("ContainerConditionComment_tx")));
        	pdrRow.setVGMLocationId(pcurCursor.getInt(pcurCursor.getColumnIndex("fk_VGMLocation_in")));
        	pdrRow.setCustomsplaceId(pcurCursor.getInt(pcurCursor.getColumnIndex("fk_CustomsPlace_in")));
        }
        
        /**
         * Writes every field, including the local _id, under the column names populateDataRow
         * reads.
         */
        public void populateContentValues(ContentValues pcvValues, TrunkDataRow pdrRow)
        {
        	pcvValues.put("_id", pdrRow.getID());
        	pcvValues.put("pk_Trunk_in", pdrRow.getTrunkID());
        	pcvValues.put("fk_Driver_in", pdrRow.getDriverID());
        	pcvValues.put("fk_Assignment_in", pdrRow.getAssignmentID());
        	pcvValues.put("TrunkNumber_tx", pdrRow.getTrunkNumber());
        	pcvValues.put("JobTypeCode_tx", pdrRow.getJobTypeCode());
        	pcvValues.put("fk_JobType_in", pdrRow.getJobTypeID());
        	pcvValues.put("DriversInstructions_tx", pdrRow.getDriversInstructions());
        	pcvValues.put("CustomerName_tx", pdrRow.getCustomerName());
        	pcvValues.put("CustomerReference_tx", pdrRow.getCustomerReference());
        	pcvValues.put("VoyageVessel_tx", pdrRow.getVoyageVessel());
        	pcvValues.put("VoyageNumber_tx", pdrRow.getVoyageNumber());
        	pcvValues.put("VoyageReference_tx", pdrRow.getVoyageReference());
        	pcvValues.put("DischargePortName_tx", pdrRow.getDischargePortName());
        	pcvValues.put("FinalDestinationPortName_tx", pdrRow.getFinalDestinationPortName());
        	pcvValues.put("LineBLNumber_tx", pdrRow.getLineBLNumber());
        	pcvValues.put("CargoDescription_tx", pdrRow.getCargoDescription());
        	pcvValues.put("NeedDocs_in", General.getIntFromBoolean(pdrRow.getNeedDocs()));
        	pcvValues.put("GrossWeight_dc", pdrRow.getGrossWeight());
        	pcvValues.put("CheckedWeight_dc", pdrRow.getCheckedWeight());
        	pcvValues.put("Hazardous_in", General.getIntFromBoolean(pdrRow.getHazardous()));
        	pcvValues.put("HazardousDetails_tx", pdrRow.getHazardousDetails());
        	pcvValues.put("PackageTypeName_tx", pdrRow.getPackageTypeName());
        	pcvValues.put("NumberOfPackages_in", pdrRow.getNumberOfPackages());
        	pcvValues.put("CheckedNumberOfPackages_in", pdrRow.getCheckedNumberOfPackages());
        	pcvValues.put("Volume_dc", pdrRow.getVolume());
        	pcvValues.put("CheckedVolume_dc", pdrRow.getCheckedVolume());
        	pcvValues.put("GenSet_in", General.getIntFromBoolean(pdrRow.getGenSet()));
        	pcvValues.put("OutOfGauge_in", General.getIntFromBoolean(pdrRow.getOutOfGauge()));
        	pcvValues.put("ContainerTypeISO_tx", pdrRow.getContainerTypeISO());
        	pcvValues.put("ContainerTypeName_tx", pdrRow.getContainerTypeName());
        	pcvValues.put("ContainerNumber_tx", pdrRow.getContainerNumber());
        	pcvValues.put("PackageSealNumbers_tx", pdrRow.getPackageSealNumbers());
        	pcvValues.put("SyncRequired_in", pdrRow.getSyncRequired());
        	pcvValues.put("LastUpdate_tx", pdrRow.getLastUpdate());
        	pcvValues.put("Direction_in", pdrRow.getDirection());
        	pcvValues.put("PackageSealNumbersLocked_in", pdrRow.getPackageSealNumbersLocked());
        	pcvValues.put("DemurragePrompt_in", pdrRow.getDemurragePrompt());
        	pcvValues.put("ExceptionComments_tx", pdrRow.getExceptionComments());
        	pcvValues.put("ContainerCondition_in", pdrRow.getContainerCondition());
        	pcvValues.put("ContainerConditionComment_tx", pdrRow.getContainerConditionComment());
        	pcvValues.put("fk_CustomsPlace_in", pdrRow.getCustomsplaceId());
        	pcvValues.put("fk_VGMLocation_in", pdrRow.getVGMLocationId());
        }
	}	
	
	/**
	 * Table of waypoint rows. Several methods treat the rows, in their current order, as stops: a
	 * new stop starts at each row whose activity ID or full address differs from the row before.
	 * The first row is compared with activity 0 and an empty address, so a first row with exactly
	 * those values does not open a stop. Example: rows with activity and address A, A, B, A form
	 * stop 0 (two rows), stop 1 and stop 2. The stops follow the journey only when the table was
	 * filled in journey order, as fillByAssignmentID does.
	 */
	public static class WaypointDataTable extends DataTable<WaypointDataRow>
	{
		/**
		 * One waypoint of a trunk: booked, actual and departed times, proof-of-delivery details
		 * captured on the device, and per-stop flags.
		 */
		public static class WaypointDataRow extends DataRow  
		{					
			private int mintWaypointID;	
			public int getWaypointID() { return mintWaypointID; }
			
			private int mintDriverID;	
			public int getDriverID() { return mintDriverID; }
			
			private int mintTrunkID;
			public int getTrunkID() { return mintTrunkID; }
			
			private String mstrActualDateTime = "";
			public String getActualDateTime() { return mstrActualDateTime; }
			
			private String mstrBookedDateTime = "";
			public String getBookedDateTime() { return mstrBookedDateTime; }
			
			private String mstrDepartedDateTime = "";
			public String getDepartedDateTime() { return mstrDepartedDateTime; }
			
			private String mstrFullAddress = "";
			public String getFullAddress() { return mstrFullAddress; }
			
			private String mstrInstructions = "";
			public String getInstructions() { return mstrInstructions; }
			
			private int mintJourneyOrder;
			public int getJourneyOrder() { return mintJourneyOrder; }
			
			private String mstrPODDateTime = "";
			public String getPODDateTime() { return mstrPODDateTime; }
			
			private String mstrPODEmail = "";
			public String getPODEmail() { return mstrPODEmail; }
			
			private String mstrPODName = "";
			public String getPODName() { return mstrPODName; }
			
			private String mstrPODObservations = "";
			public String getPODObservations() { return mstrPODObservations; }
			
			private boolean mblnPODSealIntact;
			public boolean getPODSealIntact() { return mblnPODSealIntact; }
			
			/**
			 * Raw signature bytes from PODSignature_im, which may be null. getRESTPayloadString
			 * sends an empty field in that case.
			 */
			private byte[] mbytPODSignature;
			public byte[] getPODSignature() { return mbytPODSignature; }
			
			private String mstrReference = "";
			public String getReference() { return mstrReference; }
			
			private String mstrTown = "";
			public String getTown() { return mstrTown; }
			
			private int mintWaypointActivityID;		
			public int getWaypointActivityID() { return mintWaypointActivityID; }
			
			private String mstrWaypointActivityCode = "";
			public String getWaypointActivityCode() { return mstrWaypointActivityCode; }
			
			private boolean mblnSyncRequired;
			public boolean getSyncRequired() { return mblnSyncRequired; }
			
			private String mstrLastUpdate = "";
			public String getLastUpdate() { return mstrLastUpdate; }
			
			private int mintDirection;
			public int getDirection() { return mintDirection; }
			
			private boolean mblnDemurrageExpected;
			public boolean getDemurrageExpected() { return mblnDemurrageExpected; }
			
			private boolean mblnMandatoryPOD;
			public boolean getMandatoryPOD() { return mblnMandatoryPOD; }
			
			private String mstrEarliestDateTime = "";
			public String getEarliestDateTime() { return mstrEarliestDateTime; }
			
			/**
			 * Stored and sent as an integer, and kept from the stored row when merging.
			 */
			private int mintNoSign;
			public int getNoSign() { return mintNoSign; }
			
			private boolean mblnSignatureIsPOD;
			public boolean isSignaturePOD() { return mblnSignatureIsPOD; }
			
			/**
			 * Device-side flag: it is not read from REST, it is kept across merges, and
			 * waypointArrivalWillCauseSkip reads it.
			 */
			private boolean mblnSkipped;
			public boolean isSkipped() { return mblnSkipped; }

			private boolean mblnContainerConditionCheckReload;
			public boolean isContainerConditionCheckReload() { return mblnContainerConditionCheckReload; }
			
			private boolean mblnContainerConditionCheckExport;
			public boolean isContainerConditionCheckExport() { return mblnContainerConditionCheckExport; }
			
			private int mintLocationId;
			public int getLocationId() { return mintLocationId; }
			
			public void setWaypointID(int pintWaypointID) { mintWaypointID = pintWaypointID; }
			public void setDriverID(int pintDriverID) { mintDriverID = pintDriverID; }
			public void setTrunkID(int pintTrunkID) { mintTrunkID = pintTrunkID; }
			public void setActualDateTime(String pstrActualDateTime) { mstrActualDateTime = pstrActualDateTime; }
			public void setBookedDateTime(String pstrBookedDateTime) { mstrBookedDateTime = pstrBookedDateTime; }
			public void setDepartedDateTime(String pstrDepartedDateTime) { mstrDepartedDateTime = pstrDepartedDateTime; }
			public void setFullAddress(String pstrFullAddress) { mstrFullAddress = pstrFullAddress; }
			public void setInstructions(String pstrInstructions) { mstrInstructions = pstrInstructions; }
			public void setJourneyOrder(int pintJourneyOrder) { mintJourneyOrder = pintJourneyOrder; }
			public void setPODDateTime(String pstrPODDateTime) { mstrPODDateTime = pstrPODDateTime; }
			public void setPODEmail(String pstrPODEmail) { mstrPODEmail = pstrPODEmail; }
			public void setPODName(String pstrPODName) { mstrPODName = pstrPODName; }
			public void setPODObservations(String pstrPODObservations) { mstrPODObservations = pstrPODObservations; }
			public void setPODSealIntact(boolean pblnPODSealIntact) { mblnPODSealIntact = pblnPODSealIntact; }
			public void setPODSignature(byte[] pbytPODSignature) { mbytPODSignature = pbytPODSignature; }
			public void setReference(String pstrReference) { mstrReference = pstrReference; }
			public void setTown(String pstrTown) { mstrTown = pstrTown; }
			public void setWaypointActivityID(int pintWaypointActivityID) { mintWaypointActivityID = pintWaypointActivityID; }	
			public void setWaypointActivityCode(String pstrWaypointActivityCode) { mstrWaypointActivityCode = pstrWaypointActivityCode; }
			public void setSyncRequired(boolean pblnSyncRequired) { mblnSyncRequired = pblnSyncRequired; }
			public void setLastUpdate(String pstrLastUpdate) { mstrLastUpdate = pstrLastUpdate; }			
			public void setDirection(int pintDirection) { mintDirection = pintDirection; }
			public void setDemurrageExpected(boolean pblnDemurrageExpected) { mblnDemurrageExpected = pblnDemurrageExpected; }
			public void setMandatoryPOD(boolean pblnMandatoryPOD) { mblnMandatoryPOD = pblnMandatoryPOD; }
			public void setEarliestDateTime(String pstrEarliestDateTime) { mstrEarliestDateTime = pstrEarliestDateTime; }
			public void setNoSign(int pintNoSign) { mintNoSign = pintNoSign; }
			public void setSignatureIsPOD(boolean pblnSignatureIsPOD){mblnSignatureIsPOD = pblnSignatureIsPOD;}
			public void setSkipped(boolean pblnSkipped) { this.mblnSkipped = pblnSkipped; }
			public void setContainerConditionCheckReload(boolean pblnContainerConditionCheckReload) { this.mblnContainerConditionCheckReload = pblnContainerConditionCheckReload; }
			public void setContainerConditionCheckExport(boolean pblnContainerConditionCheckExport) { this.mblnContainerConditionCheckExport = pblnContainerConditionCheckExport; }
			public void setLocationId(int tintLocationId) { this.mintLocationId = tintLocationId; }
			
			/**
			 * Outgoing line of 17 fields joined by '|': waypoint ID; actual, departed and POD
			 * times; the signature as hex text; POD name, observations and email; seal intact as
			 * 0/1; last update; demurrage expected; the no-sign value; an empty field; the local
			 * row ID from getID; another empty field; skipped; and signature-is-POD. A null POD
			 * time or signature becomes an empty field, and other strings are sent as stored.
			 */
			public String getRESTPayloadString() 
			{
				return
		            Integer.toString(mintWaypointID) + "|" + 
            		mstrActualDateTime.replace(":", "").replace("-", "").replace(" ", "") + "|" +
            		mstrDepartedDateTime.replace(":", "").replace("-", "").replace(" ", "") + "|" +
            		(mstrPODDateTime == null ? "" : mstrPODDateTime.replace(":", "").replace("-", "").replace(" ", "")) + "|" + 
            		(mbytPODSignature == null ? "" : General.getHexStringFromByteArray(mbytPODSignature)) + "|" + 
            		mstrPODName + "|" + 
            		mstrPODObservations + "|" + 
            		mstrPODEmail + "|" + 
            		General.getIntFromBoolean(mblnPODSealIntact) + "|" +
            		mstrLastUpdate.replace(":", "").replace("-", "").replace(" ", "") + "|" +
                	General.getIntFromBoolean(mblnDemurrageExpected) + "|" + 
                	Integer.toString(getNoSign()) + "|" + 
                	"" + "|" + 
                	Integer.toString(getID()) + "|" +
		            "" + "|" +
		            General.getIntFromBoolean(mblnSkipped) + "|" +
		            General.getIntFromBoolean(mblnSignatureIsPOD); 		            
        		}
		}
		
		/**
		 * Selects waypoints flagged for sending whose trunk and assignment are both stored.
		 */
		private static final String SELECT_COMMAND_BY_SYNC_REQUIRED = 
				"SELECT t_Waypoint.* FROM t_Waypoint " +
				"INNER JOIN t_Trunk ON t_Waypoint.fk_Trunk_in = t_Trunk.pk_Trunk_in " +
                "INNER JOIN t_Assignment ON t_Trunk.fk_Assignment_in = t_Assignment.pk_Assignment_in " +
                "WHERE t_Waypoint.SyncRequired_in = 1";
		
		/**
		 * Selects waypoints that have arrived but not departed, with activity ID 3 or 4, on
		 * assignments with no end time. Each empty-text test fails for NULL in SQL, so rows with
		 * NULL in those columns are not matched.
		 */
		private static final String SELECT_COMMAND_BY_ARRIVED = 
				"SELECT t_Waypoint.* FROM t_Waypoint  " +
			    "INNER JOIN t_Trunk ON t_Waypoint.fk_Trunk_in = t_Trunk.pk_Trunk_in " +
			    "INNER JOIN t_Assignment ON t_Trunk.fk_Assignment_in = t_Assignment.pk_Assignment_in " +
			    "WHERE t_Waypoint.ActualDateTime_tx <> '' " +
			    "AND t_Waypoint.DepartedDateTime_tx = '' " +
			    "AND t_Waypoint.fk_WaypointActivity_in IN (3,4) " +
			    "AND t_Assignment.EndDateTime_tx = ''";
		
		/**
		 * Returns a new table filled with the assignment's waypoints in journey order. Each call
		 * reads the database again.
		 */
		public static WaypointDataTable getPopulatedDataTable(Context pContext, int pintAssignmentID)
		{

			WaypointDataTable pwdt = new WaypointDataTable(pContext);
			pwdt.fillByAssignmentID(pintAssignmentID);
			return pwdt;
		}
		
		/**
		 * Counts rows, not stops, that have no actual time. Example: a stop of two rows, neither
		 * of which has arrived, counts 2.
		 */
		public static int getNonArrivedCount(Context pContext, int pintAssignmentID)
		{

			int intCount = 0;
			WaypointDataTable pwdt = WaypointDataTable.getPopulatedDataTable(pContext, pintAssignmentID);
			for (WaypointDataRow pwr : pwdt.getRows()) {
				if (pwr.getActualDateTime().equals("")) {
					intCount++;
				}
			}			
			return intCount;
		}
		
		/**
		 * Returns true when some stop before pintPosition has no actual time and is not marked
		 * skipped. Only the first row of each stop is tested. Stops count from 0, so position 0
		 * always gives false, and a position past the last stop tests every stop. Example: stop 0
		 * arrived, and stop 1 neither arrived nor skipped; position 2 gives true and position 1
		 * gives false.
		 */
		public static boolean waypointArrivalWillCauseSkip(Context pContext, int pintAssignmentID, int pintPosition)
		{
			String pstrPrevAddress = "";
			int pintPrevActivityID = 0;
			int pintCount = 0;
			Boolean pblnWillCauseSkip = false;
			WaypointDataTable pwdt = WaypointDataTable.getPopulatedDataTable(pContext, pintAssignmentID);
			for (WaypointDataRow pwr : pwdt.getRows()) {
				if (pwr.getWaypointActivityID() != pintPrevActivityID | !pwr.getFullAddress().equals(pstrPrevAddress))
				{
					if(pintCount < pintPosition){
						if(pwr.getActualDateTime().equals("") && !pwr.isSkipped()){
							pblnWillCauseSkip = true;
						}
					}
					pintPrevActivityID = pwr.getWaypointActivityID();
					pstrPrevAddress = pwr.getFullAddress();
					
					pintCount++;
				}
			}			
			return pblnWillCauseSkip;
		}
		
		/**
		 * Orders by JourneyOrder_in ascending, and the stop-grouping methods of this class depend
		 * on that order.
		 */
		public void fillByAssignmentID(int pintAssignmentID)
		{		
			fill("SELECT t_Waypoint.* FROM t_Waypoint INNER JOIN t_Trunk ON t_Waypoint.fk_Trunk_in = t_Trunk.pk_Trunk_in WHERE t_Trunk.fk_Assignment_in = " + Integer.toString(pintAssignmentID) + " ORDER BY JourneyOrder_in ASC");
		}
		
		/**
		 * Loads the single waypoint with this server key, pk_Waypoint_in.
		 */
		public void fillByWaypointID(int pintWaypointID)
		{		
			fill("SELECT t_Waypoint.* FROM t_Waypoint WHERE pk_Waypoint_in = " + String.valueOf(pintWaypointID));
		}
		
		/**
		 * Loads only waypoints flagged for sending, through SELECT_COMMAND_BY_SYNC_REQUIRED, with
		 * no journey ordering.
		 */
		public void fillBySyncRequired()
	    {
			fill(SELECT_COMMAND_BY_SYNC_REQUIRED);
		}
		
		/**
		 * Loads waypoints across all open assignments, so the stop-grouping methods of this class
		 * do not apply to its rows.
		 */
		public void fillByArrived()
	    {
			fill(SELECT_COMMAND_BY_ARRIVED);
		}		
		                                                                                                                                            
		public WaypointDataTable(Context pContext)
		{
			super(pContext, WaypointDataRow.class);
		}
		
		/**
		 * Collects the rows that match pintActivityID and pstrFullAddress while pintCount is at
		 * least pintGroup, and stops at the first non-matching row once something is collected.
		 * Example, with stops A (rows 0 and 1), B (row 2) and A (row 3): for A with group 2, rows
		 * 0 and 1 are skipped at counts 0 and 1, and row 3 is taken at count 2. For A with group
		 * 0, rows 0 and 1 are taken and the loop stops at row 2. An empty Vector is returned when
		 * nothing matches.
		 */
		public Vector<WaypointDataRow> getRowsByActivityAndFullAddress(int pintGroup, int pintActivityID, String pstrFullAddress)
		{
			int pintPrevActivityID = 0;
			String pstrPrevAddress = "";

			int pintCount = 0;
			Vector<WaypointDataRow> pwds = new Vector<WaypointDataRow>();
			
			for (WaypointDataRow pwr : getRows()) {
				if (pwr.getWaypointActivityID() == pintActivityID & pwr.getFullAddress().equals(pstrFullAddress))
				{
					//Collect matching rows from the requested group onwards
					if (pintCount >= pintGroup)
						pwds.add(pwr);
				}
				else
					if (pwds.size() > 0)
						break;
				
				// The count is raised after the collect test, so the first row of stop k is tested
				// with pintCount equal to k, and later rows of the same stop with k + 1.
				if (pwr.getWaypointActivityID() != pintPrevActivityID | !pwr.getFullAddress().equals(pstrPrevAddress))
					pintCount++;
				
				pintPrevActivityID = pwr.getWaypointActivityID();
				pstrPrevAddress = pwr.getFullAddress();	
			}
			
			return pwds;
		}
		
		
		/**
		 * Returns true as soon as one row has an actual time but no departure time; an empty table
		 * gives false.
		 */
		public boolean containsArrivedAndNotDeparted()
		{
			boolean blnContainsArrivedAndNotDeparted = false;
			for (WaypointDataRow pwdr : getRows()) 				
				if (!pwdr.getActualDateTime().equals("") && pwdr.getDepartedDateTime().equals(""))				
				{		
					blnContainsArrivedAndNotDeparted = true;
					break;
				}
			
			return blnContainsArrivedAndNotDeparted;
		}
		
		/**
		 * Returns the number of stops as defined for this class; for rows A, A, B, A it returns 3.
		 */
		public int getRowCountDistinct()
		{
			int pintPrevActivityID = 0;
			String pstrPrevAddress = "";
			int pintCount = 0;
			
			for (WaypointDataRow pwr : getRows()) 
			{
				if (pwr.getWaypointActivityID() != pintPrevActivityID | !pwr.getFullAddress().equals(pstrPrevAddress))
				{
					pintCount++;
				}
				
				pintPrevActivityID = pwr.getWaypointActivityID();
				pstrPrevAddress = pwr.getFullAddress();				
			}		
			
			return pintCount;
		}
		
		/**
		 * Returns true when any row of the given trunk has a non-empty POD name. The scan goes on
		 * through all rows after a hit. It reads the row's private fields directly, which Java
		 * allows because the row class is nested in the same top-level class.
		 */
		public boolean getAnyPODExists(int pintTrunkID)
		{
			boolean blnPODExists = false;
			for (WaypointDataRow pwdr : getRows()) 	{
				if (pintTrunkID == pwdr.mintTrunkID && !pwdr.mstrPODName.equals("")) {
					blnPODExists = true;
				}
			}
			return blnPODExists;
		}
		
		/**
		 * Returns the first row of the last stop whose first row has an actual or a departed time,
		 * or null when no such stop exists. Only first rows are tested, so a time on a later row
		 * of a stop is not seen. Example: with stops 0 and 1 arrived and stop 2 not, it returns
		 * stop 1's first row.
		 */
		public WaypointDataRow getLatestWaypointWithDateTimeDistinct()
		{
			int pintPrevActivityID = 0;
			String pstrPrevAddress = "";
			WaypointDataRow pwr = null;
			
			for (WaypointDataRow pwrCurrent : getRows())
			{				
				if (pwrCurrent.getWaypointActivityID() != pintPrevActivityID | !pwrCurrent.getFullAddress().equals(pstrPrevAddress))
				{
					if (!pwrCurrent.getActualDateTime().equals("") | !pwrCurrent.getDepartedDateTime().equals(""))
						pwr = pwrCurrent;
					
					pintPrevActivityID = pwrCurrent.getWaypointActivityID();
					pstrPrevAddress = pwrCurrent.getFullAddress();
				}
			}		
			
			return pwr;
		}
		
		/**
		 * Returns the first row of the stop at zero-based pintPosition, or null when the position
		 * is negative or not less than the number of stops. The previous values change only when a
		 * stop starts, which groups rows the same way as getRowCountDistinct, because rows within
		 * a stop share their activity and address.
		 */
		public WaypointDataRow getRowByPositionDistinct(int pintPosition)
		{
			int pintPrevActivityID = 0;
			String pstrPrevAddress = "";
			
			int pintCount = 0;
			for (WaypointDataRow pwr : getRows())
			{
				if (pwr.getWaypointActivityID() != pintPrevActivityID | !pwr.getFullAddress().equals(pstrPrevAddress))
				{
					if (pintCount == pintPosition)
						return pwr;
					else
					{
						pintPrevActivityID = pwr.getWaypointActivityID();
						pstrPrevAddress = pwr.getFullAddress();
						pintCount++;
					}
				}
			}
			
			return null;
		}		
		
		/**
		 * Merges waypoints from the server by waypoint ID. A matched row is replaced by the
		 * incoming one, which takes the stored _id and the device-side fields, while times such as
		 * actual and departed come from the server. A replacement that is not DELETED becomes
		 * CHANGED. Unmatched rows that are not DELETED are added as ADDED.
		 */
		public void mergeByWaypointID(WaypointDataTable pdtWaypointDataTable)
		{
			for (WaypointDataRow pwrTemp : pdtWaypointDataTable.getRows())
			{
				boolean blnFound = false;
				
				for (WaypointDataRow pwrWaypoint : getRows())
				{
					if (pwrWaypoint.getWaypointID() == pwrTemp.getWaypointID())
					{
						blnFound = true;						
						
						//Delete existing record
						this.getRows().remove(pwrWaypoint);							
					
						//Copy ID from old/existing to new
						pwrTemp.setID(pwrWaypoint.getID());
						
						// populateDataRowByREST never sets skipped, the POD fields, demurrage
						// expected, no-sign or signature-is-POD, so without these copies a merge
						// would reset them to their defaults.
						pwrTemp.setSkipped(pwrWaypoint.isSkipped());
						
						//Preserve POD information as has been captured in OTGO
						pwrTemp.setPODDateTime(pwrWaypoint.getPODDateTime());						
						pwrTemp.setPODEmail(pwrWaypoint.getPODEmail());						
						pwrTemp.setPODName(pwrWaypoint.getPODName());						
						pwrTemp.setPODObservations(pwrWaypoint.getPODObservations());						
						pwrTemp.setPODSealIntact(pwrWaypoint.getPODSealIntact());						
						pwrTemp.setPODSignature(pwrWaypoint.getPODSignature());						
						pwrTemp.setDemurrageExpected(pwrWaypoint.getDemurrageExpected());					
						pwrTemp.setNoSign(pwrWaypoint.getNoSign());
						pwrTemp.setSignatureIsPOD(pwrWaypoint.isSignaturePOD());
						
						//Add new replacement
						this.addRow(pwrTemp);											
						
						if (pwrTemp.getEditMode() != ecsEditMode.DELETED)
						{
							pwrTemp.setEditMode(ecsEditMode.CHANGED);						
							if (pwrWaypoint != null && pwrTemp != null)
							{
								// The row stays queued for sending only when the stored row has a
								// departure time and the incoming one does not, so a departure
								// recorded on the device is sent again. In every other case
								// SyncRequired is cleared.
								if (pwrWaypoint.getDepartedDateTime() != null && !pwrWaypoint.getDepartedDateTime().equals("") && (pwrTemp.getDepartedDateTime() == null || pwrTemp.getDepartedDateTime().equals("")))
									pwrTemp.setSyncRequired(true);
								else
									pwrTemp.setSyncRequired(false);
							}
						}
						
						break;
					}
				}
				
				if (!blnFound & pwrTemp.getEditMode() != ecsEditMode.DELETED)
				{
					this.addRow(pwrTemp);
					pwrTemp.setEditMode(ecsEditMode.ADDED);
				}
			}
		}
		
		/**
		 * Reads Town_tx for the assignment's waypoints in journey order and hands the column to
		 * MasterDatabase.executeScalarDistinctDelimited with ">" as the delimiter. The SQL mixes
		 * spaces and tab characters as separators, which SQLite accepts as whitespace.
		 */
		public static String retrieveDistinctWaypointString(Context pContext, int pintAssignmentID)
		{
			return MasterDatabase.executeScalarDistinctDelimited(
					pContext, 
					"SELECT Town_tx " +
					" FROM t_Waypoint" +
					"\tINNER JOIN t_Trunk ON t_Waypoint.fk_Trunk_in = t_Trunk.pk_Trunk_in" +
					"\tINNER JOIN t_Assignment ON t_Trunk.fk_Assignment_in = t_Assignment.pk_Assignment_in " +
					"WHERE t_Assignment.pk_Assignment_in = " + pintAssignmentID + " ORDER BY JourneyOrder_in ASC", 
					"Town_tx", 
					">");
		}
		
		/**
		 * Returns the first row with this server waypoint ID, or null.
		 */
		public WaypointDataRow getRowByWaypointID(int pintWaypointID)
		{
			for (WaypointDataRow pwr : this.getRows())
				if (pwr.getWaypointID() == pintWaypointID)
					return pwr;
			
			return null;		
		}
		
		public void setTableName()
        {
        	setTableName("Waypoint");
        }
        
        /**
         * Builds one waypoint row from a REST record of at least 22 fields. Field positions: 0
         * waypoint, 1 driver, 2 trunk, 3 journey order, 4 full address, 5 town, 6 booked, 7
         * actual, 8 departed, 9 reference, 10 instructions, 11 activity ID, 12 activity code, 13
         * last update, 14 deleted flag, 15 direction, 16 mandatory POD, 17 earliest time, 19
         * reload check, 20 export check, 21 location.
         */
        public void populateDataRowByREST(String[] pastrData)
		{
			if (pastrData.length >= 22)
			{
				WaypointDataRow pdr = newRow();
                addRow(pdr);
			        
			    pdr.setWaypointID(Integer.parseInt(pastrData[0]));
			    pdr.setDriverID(Integer.parseInt(pastrData[1]));
			    pdr.setTrunkID(Integer.parseInt(pastrData[2]));
			    pdr.setJourneyOrder(Integer.parseInt(pastrData[3]));
			    pdr.setFullAddress(pastrData[4]);
			    pdr.setTown(pastrData[5]);

			    if (!pastrData[6].equals(""))
			        pdr.setBookedDateTime(Global.dbDateFormat.format(General.getDateFromREST(pastrData[6])));
			    else
			        pdr.setBookedDateTime("");

			    if (!pastrData[7].equals(""))
			        pdr.setActualDateTime(Global.dbDateFormat.format(General.getDateFromREST(pastrData[7])));
			    else
			        pdr.setActualDateTime("");

			    if (!pastrData[8].equals(""))
			        pdr.setDepartedDateTime(Global.dbDateFormat.format(General.getDateFromREST(pastrData[8])));
			    else
			        pdr.setDepartedDateTime("");

			    pdr.setReference(pastrData[9]);
			    pdr.setInstructions(pastrData[10]);
			    pdr.setWaypointActivityID(Integer.parseInt(pastrData[11]));
			    pdr.setWaypointActivityCode(pastrData[12]);
			    
			    if (!pastrData[13].equals(""))
			        pdr.setLastUpdate(Global.dbDateFormat.format(General.getDateFromREST(pastrData[13])));
			    else
			        pdr.setLastUpdate("");

			    if (pastrData[14].equals("1")) pdr.setEditMode(ecsEditMode.DELETED);

			    pdr.setDirection(Integer.parseInt(pastrData[15]));

			    pdr.setMandatoryPOD(General.getBooleanFromInt(Integer.parseInt(pastrData[16])));

			    if (!pastrData[17].equals(""))
			        pdr.setEarliestDateTime(Global.dbDateFormat.format(General.getDateFromREST(pastrData[17])));
			    else
			        pdr.setEarliestDateTime("");
			    
			    // Optional numeric fields left empty keep the row's defaults of false or 0.
			    if (!pastrData[19].equals("")){
	            	pdr.setContainerConditionCheckReload(General.getBooleanFromInt(Integer.parseInt(pastrData[19])));
	            }
			    
			    if (!pastrData[20].equals("")){
	            	pdr.setContainerConditionCheckExport(General.getBooleanFromInt(Integer.parseInt(pastrData[20])));
	            }
			    
			    if (!pastrData[21].equals("")){
	            	pdr.setLocationId(Integer.parseInt(pastrData[21]));
	            }
			}
		}
        
        /**
         * Reads every t_Waypoint column by name, including the signature blob. The fill queries
         * select t_Waypoint.* only, so joined tables add no columns to the result.
         */
        public void populateDataRow(WaypointDataRow pdrRow, Cursor pcurCursor)
        {
        	pdrRow.setID(pcurCursor.getInt(pcurCursor.getColumnIndex("_id")));
        	pdrRow.setWaypointID(pcurCursor.getInt(pcurCursor.getColumnIndex("pk_Waypoint_in")));
        	pdrRow.setDriverID(pcurCursor.getInt(pcurCursor.getColumnIndex("fk_Driver_in")));
        	pdrRow.setTrunkID(pcurCursor.getInt(pcurCursor.getColumnIndex("fk_Trunk_in")));
        	pdrRow.setWaypointActivityID(pcurCursor.getInt(pcurCursor.getColumnIndex("fk_WaypointActivity_in")));
        	pdrRow.setWaypointActivityCode(pcurCursor.getString(pcurCursor.getColumnIndex("WaypointActivityCode_tx")));
        	pdrRow.setJourneyOrder(pcurCursor.getInt(pcurCursor.getColumnIndex("JourneyOrder_in")));
        	pdrRow.setFullAddress(pcurCursor.getString(pcurCursor.getColumnIndex("FullAddress_tx")));
        	pdrRow.setTown(pcurCursor.getString(pcurCursor.getColumnIndex("Town_tx")));
        	pdrRow.setBookedDateTime(pcurCursor.getString(pcurCursor.getColumnIndex("BookedDateTime_tx")));
        	pdrRow.setActualDateTime(pcurCursor.getString(pcurCursor.getColumnIndex("ActualDateTime_tx")));
        	pdrRow.setDepartedDateTime(pcurCursor.getString(pcurCursor.getColumnIndex("DepartedDateTime_tx")));
        	pdrRow.setReference(pcurCursor.getString(pcurCursor.getColumnIndex("Reference_tx")));
        	pdrRow.setInstructions(pcurCursor.getString(pcurCursor.getColumnIndex("Instructions_tx")));
        	pdrRow.setPODDateTime(pcurCursor.getString(pcurCursor.getColumnIndex("PODDateTime_tx")));
        	pdrRow.setPODSignature(pcurCursor.getBlob(pcurCursor.getColumnIndex("PODSignature_im")));
        	pdrRow.setPODName(pcurCursor.getString(pcurCursor.getColumnIndex("PODName_tx")));
        	pdrRow.setPODObservations(pcurCursor.getString(pcurCursor.getColumnIndex("PODObservations_tx")));
        	pdrRow.setPODEmail(pcurCursor.getString(pcurCursor.getColumnIndex("PODEmail_tx")));
        	pdrRow.setPODSealIntact(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("PODSealIntact_in"))));
        	pdrRow.setSyncRequired(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("SyncRequired_in"))));
        	pdrRow.setLastUpdate(pcurCursor.getString(pcurCursor.getColumnIndex("LastUpdate_tx")));
        	pdrRow.setDirection(pcurCursor.getInt(pcurCursor.getColumnIndex("Direction_in")));
        	pdrRow.setDemurrageExpected(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("DemurrageExpected_in"))));
        	pdrRow.setMandatoryPOD(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("MandatoryPod_in"))));
        	pdrRow.setEarliestDateTime(pcurCursor.getString(pcurCursor.getColumnIndex("EarliestDateTime_tx")));
        	pdrRow.setNoSign(pcurCursor.getInt(pcurCursor.getColumnIndex("NoSign_in")));
        	pdrRow.setSignatureIsPOD(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("SignatureIsPOD_in"))));
        	pdrRow.setSkipped(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("Skipped_in"))));
        	pdrRow.setContainerConditionCheckReload(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("ContainerConditionCheckReload_in"))));
        	pdrRow.setContainerConditionCheckExport(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("ContainerConditionCheckExport_in"))));
        	pdrRow.setLocationId(pcurCursor.getInt(pcurCursor.getColumnIndex("fk_Location_in")));
        }  
        
        /**
         * Writes every field, including _id, with the signature as a blob and flags as 0/1, under
         * the column names populateDataRow reads.
         */
        public void populateContentValues(ContentValues pcvValues, WaypointDataRow pdrRow)
        {
    		pcvValues.put("_id", pdrRow.getID());
    		pcvValues.put("pk_Waypoint_in", pdrRow.getWaypointID());
    		pcvValues.put("fk_Driver_in", pdrRow.getDriverID());
    		pcvValues.put("fk_Trunk_in", pdrRow.getTrunkID());
    		pcvValues.put("fk_WaypointActivity_in", pdrRow.getWaypointActivityID());
    		pcvValues.put("WaypointActivityCode_tx", pdrRow.getWaypointActivityCode());
    		pcvValues.put("JourneyOrder_in", pdrRow.getJourneyOrder());
    		pcvValues.put("FullAddress_tx", pdrRow.getFullAddress());
    		pcvValues.put("Town_tx", pdrRow.getTown());
    		pcvValues.put("BookedDateTime_tx", pdrRow.getBookedDateTime());
    		pcvValues.put("ActualDateTime_tx", pdrRow.getActualDateTime());
    		pcvValues.put("DepartedDateTime_tx", pdrRow.getDepartedDateTime());
    		pcvValues.put("Reference_tx", pdrRow.getReference());
    		pcvValues.put("Instructions_tx", pdrRow.getInstructions());
    		pcvValues.put("PODDateTime_tx", pdrRow.getPODDateTime());
    		pcvValues.put("PODSignature_im", pdrRow.getPODSignature());
    		pcvValues.put("PODName_tx", pdrRow.getPODName());
    		pcvValues.put("PODObservations_tx", pdrRow.getPODObservations());
    		pcvValues.put("PODEmail_tx", pdrRow.getPODEmail());
    		pcvValues.put("PODSealIntact_in", General.getIntFromBoolean(pdrRow.getPODSealIntact()));
    		pcvValues.put("SyncRequired_in", General.getIntFromBoolean(pdrRow.getSyncRequired()));
    		pcvValues.put("LastUpdate_tx", pdrRow.getLastUpdate());
    		pcvValues.put("Direction_in", pdrRow.getDirection());
    		pcvValues.put("DemurrageExpected_in", General.getIntFromBoolean(pdrRow.getDemurrageExpected()));
    		pcvValues.put("MandatoryPod_in", General.getIntFromBoolean(pdrRow.getMandatoryPOD()));
    		pcvValues.put("EarliestDateTime_tx", pdrRow.getEarliestDateTime());
    		pcvValues.put("NoSign_in", pdrRow.getNoSign());
    		pcvValues.put("SignatureIsPOD_in", General.getIntFromBoolean(pdrRow.isSignaturePOD()));
    		pcvValues.put("Skipped_in", General.getIntFromBoolean(pdrRow.isSkipped()));

    		pcvValues.put("ContainerConditionCheckReload_in", General.getIntFromBoolean(pdrRow.isContainerConditionCheckReload()));
    		pcvValues.put("ContainerConditionCheckExport_in", General.getIntFromBoolean(pdrRow.isContainerConditionCheckExport()));
    		pcvValues.put("fk_Location_in", pdrRow.getLocationId());
        }           
	}
	
	/**
	 * Table of cargo rows, each tied to a trunk by fk_Trunk_in.
	 */
	public static class CargoDataTable extends DataTable<CargoDataRow>
	{		
		public static class CargoDataRow extends DataRow
		{			
			private int mintCargoID;
			public int getCargoID() { return mintCargoID; }
			
			private int mintDriverID;
			public int getDriverID() { return mintDriverID; }
			
			private int mintTrunkID;
			public int getTrunkID() { return mintTrunkID; }
			
			private String mstrDescription = "";
			public String getDescription() { return mstrDescription; }
			
			private float msngGrossWeight;
			public float getGrossWeight() { return msngGrossWeight; }
			
			private boolean mblnHazardous;
			public boolean getHazardous() { return mblnHazardous; }
			
			private String mstrHazardousDetails = "";
			public String getHazardousDetails() { return mstrHazardousDetails; }
			
			private int mintNumberOfPackages;
			public int getNumberOfPackages() { return mintNumberOfPackages; }
			
			private String mstrPackageTypeName = "";
			public String getPackageTypeName() { return mstrPackageTypeName; }
			
			private float msngVolume;
			public float getVolume() { return msngVolume; }
			
			private String mstrPackageSealNumbers = "";
			public String getPackageSealNumbers() { return mstrPackageSealNumbers; }	
			
			private boolean mblnSyncRequired;
			public boolean getSyncRequired() { return mblnSyncRequired; }
			
			private String mstrLastUpdate = "";
			public String getLastUpdate() { return mstrLastUpdate; }
			
			private int mintDirection;
			public int getDirection() { return mintDirection; }
			
			private String mstrLocationFrom = "";
			public String getLocationFrom() { return this.mstrLocationFrom; }
			
			private String mstrLocationTo = "";
			public String getLocationTo() { return this.mstrLocationTo; }
			
			public void setCargoID(int pintCargoID) { mintCargoID = pintCargoID; }
			public void setDriverID(int pintDriverID) { mintDriverID = pintDriverID; }
			public void setTrunkID(int pintTrunkID) { mintTrunkID = pintTrunkID; }
			public void setDescription(String pstrDescription) { mstrDescription = pstrDescription; }
			public void setGrossWeight(float psngGrossWeight) { msngGrossWeight = psngGrossWeight; }
			public void setHazardous(boolean pblnHazardous) { mblnHazardous = pblnHazardous; }
			public void setHazardousDetails(String pstrHazardousDetails) { mstrHazardousDetails = pstrHazardousDetails; }
			public void setNumberOfPackages(int pintNumberOfPackages) { mintNumberOfPackages = pintNumberOfPackages; }
			public void setPackageTypeName(String pstrPackageTypeName) { mstrPackageTypeName = pstrPackageTypeName; }	
			public void setVolume(float psngVolume) { msngVolume = psngVolume; }
			public void setPackageSealNumbers(String pstrPackageSealNumbers) { mstrPackageSealNumbers = pstrPackageSealNumbers; }
			public void setSyncRequired(boolean pblnSyncRequired) { mblnSyncRequired = pblnSyncRequired; }
			public void setLastUpdate(String pstrLastUpdate) { mstrLastUpdate = pstrLastUpdate; }			
			public void setDirection(int pintDirection) { mintDirection = pintDirection; }
			public void setLocationFrom(String pstrLocationFrom) { this.mstrLocationFrom = pstrLocationFrom; }
			public void setLocationTo(String pstrLocationTo) { this.mstrLocationTo = pstrLocationTo; }			

			/**
			 * Outgoing line for a cargo row: cargo ID, seal numbers, and last update with ':', '-'
			 * and spaces removed, joined by '|'.
			 */
			public String getRESTPayloadString()
			{
				return
					Integer.toString(mintCargoID) + "|" +
					mstrPackageSealNumbers + "|" +
					mstrLastUpdate.replace(":", "").replace("-", "").replace(" ", "");
				
			}			
		}
		
		/**
		 * Selects cargo rows flagged for sending whose trunk and assignment are both stored.
		 */
		private static final String SELECT_COMMAND_BY_SYNC_REQUIRED = 
				"SELECT t_Cargo.* FROM t_Cargo " +
				"INNER JOIN t_Trunk ON t_Cargo.fk_Trunk_in = t_Trunk.pk_Trunk_in " +
				"INNER JOIN t_Assignment ON t_Trunk.fk_Assignment_in = t_Assignment.pk_Assignment_in " +
				"WHERE t_Cargo.SyncRequired_in = 1";
		
		/**
		 * Loads the cargo of one assignment through the trunk's assignment ID, with no ordering.
		 */
		public void fillByAssignmentID(int pintAssignmentID)
		{			
			fill("SELECT t_Cargo.* FROM t_Cargo INNER JOIN t_Trunk ON t_Cargo.fk_Trunk_in = t_Trunk.pk_Trunk_in WHERE t_Trunk.fk_Assignment_in = " + Integer.toString(pintAssignmentID));	
		}
		
		public void fillBySyncRequired()
	    {
			fill(SELECT_COMMAND_BY_SYNC_REQUIRED);
		}
		
		public CargoDataTable(Context pContext)
		{
			super(pContext, CargoDataRow.class);
		}
		
		/**
		 * Collects every cargo row of one trunk, in row order, into a new Vector, which is empty
		 * when there are none.
		 */
		public Vector<CargoDataRow> getRowsByTrunkID(int pintTrunkID)
		{		
				Vector<CargoDataRow> pdrsReturn = new Vector<CargoDataRow>();
				
				for (CargoDataRow pdrCargo : this.getRows())				
					if (pdrCargo.getTrunkID() == pintTrunkID)
						pdrsReturn.addElement(pdrCargo);		
					
				return pdrsReturn;
		}	
		
		/**
		 * Merges cargo from the server by cargo ID. A match is replaced by the incoming row, which
		 * takes the stored _id and, unless it is DELETED, becomes CHANGED with SyncRequired false.
		 * No device-side field is carried over, so the stored seal numbers are replaced by the
		 * server's. Unmatched rows that are not DELETED are added as ADDED.
		 */
		public void mergeByCargoID(CargoDataTable pdtTempCargoDataTable)
		{
			for (CargoDataRow pdrTemp : pdtTempCargoDataTable.getRows())
			{
				boolean blnFound = false;
				
				for (CargoDataRow pdrCargo : getRows())
				{
					if (pdrCargo.getCargoID() == pdrTemp.getCargoID())
					{
						blnFound = true;						
						
						//Delete existing record
						this.getRows().remove(pdrCargo);	
						
						//Copy ID from old/existing to new
						pdrTemp.setID(pdrCargo.getID());
						
						//Add new replacement
						this.addRow(pdrTemp);	
						
						if (pdrTemp.getEditMode() != ecsEditMode.DELETED)
						{
							pdrTemp.setEditMode(ecsEditMode.CHANGED);						
							pdrTemp.setSyncRequired(false);						
						}
						
						// The break ends the pass over getRows(), which the remove and addRow
						// calls above have changed.
						break;
					}
				}
				
				if (!blnFound & pdrTemp.getEditMode() != ecsEditMode.DELETED)
				{
					this.addRow(pdrTemp);
					pdrTemp.setEditMode(ecsEditMode.ADDED);
				}		
			}			
		}
		
		public void setTableName()
        {
        	setTableName("Cargo");
        }
        
        /**
         * Builds one cargo row from a record of at least 16 fields: 0 cargo, 1 driver, 2 trunk, 3
         * description, 4 gross weight, 5 hazardous as 0/1, 6 hazardous details, 7 packages, 8
         * volume, 9 package type, 10 seals, 11 last update, 12 deleted flag ("1"), 13 direction,
         * 14 location from, 15 location to.
         */
        public void populateDataRowByREST(String[] pastrData)
		{
			if (pastrData.length >= 16)
			{
				CargoDataRow pdr = newRow();				
			    addRow(pdr);
			        
			    pdr.setCargoID(Integer.parseInt(pastrData[0]));
			    pdr.setDriverID(Integer.parseInt(pastrData[1]));
			    pdr.setTrunkID(Integer.parseInt(pastrData[2]));
			    pdr.setDescription(pastrData[3]);
			    pdr.setGrossWeight(Float.parseFloat(pastrData[4]));
			    pdr.setHazardous(General.getBooleanFromInt(Integer.parseInt(pastrData[5])));
			    pdr.setHazardousDetails(pastrData[6]);
			    pdr.setNumberOfPackages(Integer.parseInt(pastrData[7]));
			    pdr.setVolume(Float.parseFloat(pastrData[8]));
			    pdr.setPackageTypeName(pastrData[9]);
			    pdr.setPackageSealNumbers(pastrData[10]);

			    if (!pastrData[11].equals(""))
			        pdr.setLastUpdate(Global.dbDateFormat.format(General.getDateFromREST(pastrData[11])));
			    else
			        pdr.setLastUpdate("");

			    if (pastrData[12].equals("1")) pdr.setEditMode(ecsEditMode.DELETED);

			    pdr.setDirection(Integer.parseInt(pastrData[13]));

			    pdr.setLocationFrom(pastrData[14]);
			    pdr.setLocationTo(pastrData[15]);
			}
		}
        
        /**
         * Reads the t_Cargo columns by name; fillByAssignmentID and the sync query select
         * t_Cargo.* only.
         */
        public void populateDataRow(CargoDataRow pdrRow, Cursor pcurCursor)
        {
    		pdrRow.setID(pcurCursor.getInt(pcurCursor.getColumnIndex("_id")));
    		pdrRow.setCargoID(pcurCursor.getInt(pcurCursor.getColumnIndex("pk_Cargo_in")));
    		pdrRow.setDriverID(pcurCursor.getInt(pcurCursor.getColumnIndex("fk_Driver_in")));
    		pdrRow.setTrunkID(pcurCursor.getInt(pcurCursor.getColumnIndex("fk_Trunk_in")));
    		pdrRow.setDescription(pcurCursor.getString(pcurCursor.getColumnIndex("Description_tx")));
    		pdrRow.setGrossWeight(pcurCursor.getFloat(pcurCursor.getColumnIndex("GrossWeight_dc")));
    		pdrRow.setHazardous(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("Hazardous_in"))));
    		pdrRow.setHazardousDetails(pcurCursor.getString(pcurCursor.getColumnIndex("HazardousDetails_tx")));
    		pdrRow.setNumberOfPackages(pcurCursor.getInt(pcurCursor.getColumnIndex("NumberOfPackages_in")));
    		pdrRow.setVolume(pcurCursor.getFloat(pcurCursor.getColumnIndex("Volume_dc")));
    		pdrRow.setPackageTypeName(pcurCursor.getString(pcurCursor.getColumnIndex("PackageTypeName_tx")));
    		pdrRow.setPackageSealNumbers(pcurCursor.getString(pcurCursor.getColumnIndex("PackageSealNumbers_tx")));
    		pdrRow.setSyncRequired(General.getBooleanFromInt(pcurCursor.getInt(pcurCursor.getColumnIndex("SyncRequired_in"))));
    		pdrRow.setLastUpdate(pcurCursor.getString(pcurCursor.getColumnIndex("LastUpdate_tx")));
    		pdrRow.setDirection(pcurCursor.getInt(pcurCursor.getColumnIndex("Direction_in")));
    		pdrRow.setLocationFrom(pcurCursor.getString(pcurCursor.getColumnIndex("LocationFrom_tx"))); 
    		pdrRow.setLocationTo(pcurCursor.getString(pcurCursor.getColumnIndex("LocationTo_tx")));  
        }   
        
        /**
         * Writes every field, including _id, under the column names populateDataRow reads, with
         * the hazardous and sync flags stored as 0/1.
         */
        public void populateContentValues(ContentValues pcvValues, CargoDataRow pdrRow)
        {
    		pcvValues.put("_id", pdrRow.getID());
    		pcvValues.put("pk_Cargo_in", pdrRow.getCargoID());
    		pcvValues.put("fk_Driver_in", pdrRow.getDriverID());
    		pcvValues.put("fk_Trunk_in", pdrRow.getTrunkID());
    		pcvValues.put("Description_tx", pdrRow.getDescription());
    		pcvValues.put("GrossWeight_dc", pdrRow.getGrossWeight());
    		pcvValues.put("Hazardous_in", General.getIntFromBoolean(pdrRow.getHazardous()));
    		pcvValues.put("HazardousDetails_tx", pdrRow.getHazardousDetails());
    		pcvValues.put("NumberOfPackages_in", pdrRow.getNumberOfPackages());
    		pcvValues.put("Volume_dc", pdrRow.getVolume());
    		pcvValues.put("PackageTypeName_tx", pdrRow.getPackageTypeName());
    		pcvValues.put("PackageSealNumbers_tx", pdrRow.getPackageSealNumbers());
    		pcvValues.put("SyncRequired_in", General.getIntFromBoolean(pdrRow.getSyncRequired()));
    		pcvValues.put("LastUpdate_tx", pdrRow.getLastUpdate());
    		pcvValues.put("Direction_in", pdrRow.getDirection());  
    		pcvValues.put("LocationFrom_tx", pdrRow.getLocationFrom());  
    		pcvValues.put("LocationTo_tx", pdrRow.getLocationTo());  
        }                    
	}
}
