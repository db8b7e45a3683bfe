/*
 * Loads, edits and saves a driver's vehicle defect reports with their defects and blob rows, as
 * three tables kept in step by two key relations. The constructor builds both relations first and
 * hands them to the tables, so each added row is wired to its relation. Changing a report's id
 * then rewrites the report id on its registered defects, and changing a defect's id rewrites the
 * defect id on its blobs. update writes all three tables in one SQLite transaction, and purge
 * marks week-old reports and their defects as deleted before saving.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataexchange.MasterDatabase;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class DefectReportDataSet
{
	
	/**
	 * Context used to open the database in update and passed to each table's constructor.
	 */
	private Context	mcContext;

	// declare public members
	public final Relation						defectRelationship;
	/**
	 * Links defects, as parents, to blob rows, as children, by defect id, just as
	 * defectRelationship links reports to defects by report id.
	 */
	public final defectBlobRelation				blobRelationship;
	public final DefectDataTable 	 			defect;
	public final DefectReportDataTable 			defectReport;
	public final BlobDataTable 	 				blob;
	
	
	// public methods
	public boolean update()
	{
		// return value
		Boolean blnReturnValue = false;
		
		// Writes reports, then defects, then blobs. Because && short-circuits, a table whose
		// update returns false stops the later tables from being written. A parent's setID pushes
		// its new key into related children, so writing children after their parents lets any
		// changed key reach them first.
		MasterDatabase mdDB = new MasterDatabase(mcContext);
		SQLiteDatabase sld = mdDB.getWritableDatabase();
		
		// If no writable handle comes back, nothing is written and false is returned, but the
		// helper is still closed below.
		if (sld != null)
		{
			// begin transaction
			sld.beginTransaction();
			
			// update to database from table retrieval
			if (defectReport.update(sld) && defect.update(sld) && blob.update(sld))
			{
				// Only a transaction marked successful commits at endTransaction; if any table
				// update fails, the whole batch is rolled back, so the three tables save all or
				// nothing.
				sld.setTransactionSuccessful();
				blnReturnValue = true;
			}
			
			// end transaction 
			sld.endTransaction();
			
			// close database
			sld.close();
		}
		
		// close database helper
		mdDB.close();

		// return
		return blnReturnValue;
	}
	
	/**
	 * Builds a throwaway data set and loads the current truck and user's reports from today. It
	 * compares the first ten characters of DateTimeChecked_tx with the first ten characters of
	 * now, formatted by Global.dbDateFormat. Only whether any row came back matters, so the sort
	 * order does not affect the result.
	 */
	public static boolean isDefectReportExists(Context mcContext)
	{
		// create a type of this
		DefectReportDataSet drds = new DefectReportDataSet(mcContext);
		DefectReportDataTable ddt = drds.defectReport;
		
		// fill by current defect report
		ddt.fill("fk_Truck_in = " + Global.getTruckID(mcContext) + " AND fk_Driver_in = " + String.valueOf(Global.getUserID(mcContext)) + " AND substr(DateTimeChecked_tx, 1, 10) = '" + Global.dbDateFormat.format(Calendar.getInstance().getTime()).substring(0, 10) + "'", "DateTimeChecked_tx DESC");
		
		// return if it exists
		return (ddt.getRowCount() > 0);
	}
	
	/* Mark defect reports older than seven days, and their defects, as deleted */
	public void purge()
    {
        // Works only on rows already filled into defectReport and defect, so callers must load the
        // rows to be purged first.
        Date ldt_stored = null;

        for(DefectReportDataTable.DefectReportDataRow dr : defectReport.getRows())
        {
            ldt_stored = null;
            try
            {
                // A timestamp that fails to parse leaves ldt_stored null, and that report is
                // skipped rather than purged.
                ldt_stored = Global.dbDateFormat.parse(dr.getDateTimeChecked());
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            if (ldt_stored != null)
            {
                // 604800000 ms is 7 × 24 × 60 × 60 × 1000, or seven days. A report checked exactly
                // seven days ago is kept; one that is a millisecond older is marked.
                if ((new Date().getTime() - ldt_stored.getTime()) > 604800000L)
                {
                    // Scans every loaded defect for each stale report and marks those carrying its
                    // id; blob rows are not marked here.
                    for(DefectDataTable.DefectDataRow dfr : defect.getRows())
                    {
                        if (dfr.getDefectReportId() == dr.getID()) dfr.setEditMode(ecsEditMode.DELETED);
                    }

                    dr.setEditMode(ecsEditMode.DELETED);
                }
            }
        }

        // Saves through update even when nothing was marked, and update's result is not returned.
        update();
    }

	
	// constructor
	public DefectReportDataSet(Context mcContext)
	{
		// The relations are created before the tables because each table constructor takes them,
		// and rows added later register into them.
		this.mcContext = mcContext;
		defectRelationship = new Relation();
		blobRelationship = new defectBlobRelation();
		defectReport = new DefectReportDataTable(mcContext, defectRelationship);
		defect = new DefectDataTable(mcContext, defectRelationship, blobRelationship);
		blob = new BlobDataTable(mcContext, blobRelationship);
		
	}

	// nested class: t_DefectReport DataTable
	public static class DefectReportDataTable extends DataTable<DefectReportDataTable.DefectReportDataRow> 
	{
        /**
         * Null when the Context-only constructor is used; rows added then get no relation, so
         * their setID does not reach any defects.
         */
        private Relation mDefectRelationship;

        // statically defined select statements
        private static final String UNSENT_SELECT_COMMAND = "SELECT * FROM t_DefectReport WHERE ProcessedDateTime_tx = '' ORDER BY DateTimeChecked_tx";
        // constructor
        public DefectReportDataTable(Context c, Relation dfctReportRelationship)
        {
            super(c, DefectReportDataRow.class);
            mDefectRelationship = dfctReportRelationship;
        }
        public DefectReportDataTable(Context c) {
            super(c, DefectReportDataRow.class);
        }
        @Override
        public void addRow(DefectReportDataRow ddr)
        {
            // The relation is attached before the row is stored, so later setID calls on this row
            // reach its defects.
            ddr.setDefectRelationship(mDefectRelationship);
            super.addRow(ddr);
        }
        @Override
        public void setTableName() {
            /* Set the table name for this data table. */
            setTableName("DefectReport");
        }
        // overridden method for populating cursor type specific to the table
        @Override
        public void populateDataRow(DefectReportDataRow r, Cursor c) {
            r.setID(c.getInt(c.getColumnIndex("_id")));
            r.setDateTimeChecked(c.getString(c.getColumnIndex("DateTimeChecked_tx")));
            r.setDriverId(c.getInt(c.getColumnIndex("fk_Driver_in")));
            r.setTruckId(c.getInt(c.getColumnIndex("fk_Truck_in")));
            r.setTrailerId(c.getInt(c.getColumnIndex("fk_Trailer_in")));
            r.setNullDefects(General.getBooleanFromInt(c.getInt(c.getColumnIndex("NullDefects_in"))));
            r.setOdometer(c.getInt(c.getColumnIndex("Odometer_in")));
            r.setDriverSignature(c.getBlob(c.getColumnIndex("DriverSignature_im")));
            r.setProcessedDateTime(c.getString(c.getColumnIndex("ProcessedDateTime_tx")));
            r.setAdHoc(General.getBooleanFromInt(c.getInt(c.getColumnIndex("AdHoc_in"))));
        }
        // overridden method for populating content values specific to the table
        @Override
        public void populateContentValues(ContentValues cv, DefectReportDataRow r) {
            cv.put("_id", r.getID());
            cv.put("DateTimeChecked_tx", r.getDateTimeChecked());
            cv.put("fk_Driver_in", r.getDriverId());
            cv.put("fk_Truck_in", r.getTruckId());
            cv.put("fk_Trailer_in", r.getTrailerId());
            cv.put("NullDefects_in", General.getIntFromBoolean(r.getNullDefects()));
            cv.put("Odometer_in", r.getOdometer());
            cv.put("DriverSignature_im", r.getDriverSignature());
            cv.put("ProcessedDateTime_tx", r.getProcessedDateTime());
            cv.put("AdHoc_in", r.getAdHoc());
        }

        /**
         * REST result rows populate nothing for this table.
         */
        @Override
        public void populateDataRowByREST(String[] resultrow) {

        }


        /* Fill methods */
        /* Fill all unsent defect reports */
        public void fillByUnsent() {
            // Unsent reports are those whose ProcessedDateTime_tx is an empty string, loaded with
            // the oldest check first.
            fill(UNSENT_SELECT_COMMAND);
        }

        // nested class: t_DefectReport DataRow
        public static class DefectReportDataRow extends DataRow 
        {
            // private members
            private String mstrDateTimeChecked;
            private int mintDriverId;
            private int mintTruckId;
            private int mintTrailerId;
            private boolean mblnNullDefects;
            private int mintOdometer;
            private byte[] mbytDriverSignature;
            private String mstrProcessedDateTime;
            private boolean mblnAdHoc;
            private Relation mDefectRelationship;

            // constructors
            public DefectReportDataRow()
            {
                super();
            }

            /**
             * Driver id and processed time are not taken here; they stay 0 and null until their
             * setters or populateDataRow fill them.
             */
            public DefectReportDataRow(String strDateTimeChecked, int intTruckId, int intTrailerId, boolean blnNullDefects, int intOdometer, byte[] bytDriverSignature, boolean blnAdHoc)
            {

                // private members equal passed values
                mstrDateTimeChecked = strDateTimeChecked;
                mintTruckId = intTruckId;
                mintTrailerId = intTrailerId;
                mblnNullDefects = blnNullDefects;
                mintOdometer = intOdometer;
                mbytDriverSignature = bytDriverSignature;
                mblnAdHoc = blnAdHoc;

            }

            // public accessors
            public String getDateTimeChecked() { return mstrDateTimeChecked; }
            public int getDriverId() { return mintDriverId; }
            public int getTruckId() { return mintTruckId; }
            public int getTrailerId() { return mintTrailerId; }
            public boolean getNullDefects() { return mblnNullDefects; }
            public int getOdometer() { return mintOdometer; }
            public byte[] getDriverSignature() { return mbytDriverSignature; }
            public String getProcessedDateTime() { return mstrProcessedDateTime; }
            public boolean getAdHoc() { return mblnAdHoc; }


            // mutators

            /* Overriding setID() for relation with Defects */
            @Override
            public void setID(int id)
            {
                // Notifies before super.setID so that getID still returns the old id, which
                // parentKeyValueChanged uses to find the defects to rewrite. Reversing the order
                // would make it match on the new id instead.
                if (mDefectRelationship != null) mDefectRelationship.parentKeyValueChanged(this, id);
                super.setID(id);
            }

            public void setDateTimeChecked(String strDateTimeChecked) { mstrDateTimeChecked = strDateTimeChecked; }
            public void setDriverId(int intDriverId) { mintDriverId = intDriverId; }
            public void setTruckId(int intTruckId) { mintTruckId = intTruckId; }
            public void setTrailerId(int intTrailerId) { mintTrailerId = intTrailerId; }
            public void setNullDefects(boolean blnNullDefects) { mblnNullDefects = blnNullDefects; }
            public void setOdometer(int intOdometer) { mintOdometer = intOdometer; }
            public void setDriverSignature(byte[] bytDriverSignature) { mbytDriverSignature = bytDriverSignature; }
            public void setProcessedDateTime(String strProcessedDateTime) { mstrProcessedDateTime = strProcessedDateTime; }
            public void setDefectRelationship(Relation defectXdefectReportRelation) { mDefectRelationship = defectXdefectReportRelation; }
            public void setAdHoc(boolean blnAdHoc) { mblnAdHoc = blnAdHoc; }


            // other public methods
            public String getRESTPayloadString() {
                String strPayload = "";

                // Strips colons, dashes and spaces from the timestamp; for example, "12:30:05"
                // becomes "123005".
                String dateTimeChecked = this.getDateTimeChecked().replace(":", "").replace("-", "").replace(" ", "");
                String defectTruckID = Integer.valueOf(this.getTruckId()).toString();
                String defectTrailerID = Integer.valueOf(this.getTrailerId()).toString();
                String odometer = Integer.valueOf(this.getOdometer()).toString();
                String driverId = Integer.valueOf(this.getDriverId()).toString();
                String nullDefects = Integer.valueOf(General.getIntFromBoolean(this.getNullDefects())).toString();
                String adhocTest = Integer.valueOf(General.getIntFromBoolean(this.getAdHoc())).toString();
                String strDriverSignature = "";

                // The signature is sent hex-encoded, or as an empty field when absent.
                if (getDriverSignature() != null) strDriverSignature = General.getHexStringFromByteArray(getDriverSignature());

                // zero trailer and odometer are sent as empty fields
                if ("0".equals(defectTrailerID)) defectTrailerID = "";
                if ("0".equals(odometer)) odometer = "";

                // Eight pipe-separated fields closed by "~": checked time, driver, truck, trailer,
                // null-defects flag, odometer, signature and ad hoc flag. For example, driver 7,
                // truck 12, trailer 0 and odometer 0 give "…|7|12||flag||…" because zero trailer
                // and odometer are sent empty.
                strPayload = dateTimeChecked + "|" + driverId + "|" + defectTruckID + "|" + defectTrailerID + "|" + nullDefects + "|" + odometer + "|" + strDriverSignature + "|" + adhocTest + "~";
                return strPayload;

            }

        }
        // end nested class
	}
	// end nested class
	
	// nested class: t_Defect DataTable
	public static class DefectDataTable extends DataTable<DefectDataTable.DefectDataRow> 
	{
        private Relation mDefectRelationship;
        private defectBlobRelation mBlobRelationship;
        // statically defined select statements
        private static final String BY_DEFECTREPORT_SELECT_COMMAND = "SELECT * FROM t_Defect WHERE fk_DefectReport_in = ";
        /* constructor */
        public DefectDataTable(Context c, Relation drRelationship, defectBlobRelation defectXblobRelationship) {
            super(c, DefectDataRow.class);
            mDefectRelationship = drRelationship;
            mBlobRelationship = defectXblobRelationship;
        }

        /* Overridden method for adding to rows vector and data relationship to parent */
        @Override
        public void addRow(DefectDataRow row) {
            super.addRow(row);
            row.setDefectRelationship(mDefectRelationship);
            // Registers the row with its parent at add time, since no relation was attached when
            // populateDataRow set its report id. The parent is looked up in defectReport, so the
            // pair holds whichever report is loaded with that id at this moment.
            mDefectRelationship.childKeyValueChanged(row, row.getDefectReportId());
            // The blob relation is attached last; until then, setID on this row does not update
            // blob ids.
            row.setBlobRelationship(mBlobRelationship);
        }

        @Override
        public void setTableName() {
            /* Set the table name for this data table. */
            setTableName("Defect");
        }

        // overridden method for populating cursor type specific to the table
        @Override
        public void populateDataRow(DefectDataRow r, Cursor c) {
            /* Set the individual field values for this data row. */
            r.setID(c.getInt(c.getColumnIndex("_id")));
            r.setDefectReportId(c.getInt(c.getColumnIndex("fk_DefectReport_in")));
            r.setName(c.getString(c.getColumnIndex("Name_tx")));
            r.setComment(c.getString(c.getColumnIndex("Comment_tx")));
            r.setTruck(General.getBooleanFromInt(c.getInt(c.getColumnIndex("Truck_in"))));
            r.setTrailer(General.getBooleanFromInt(c.getInt(c.getColumnIndex("Trailer_in"))));
        }
        // overridden method for populating content values specific to the table
        @Override
        public void populateContentValues(ContentValues cv, DefectDataRow r) {
            /* Set the individual field values for this data row. */
            cv.put("_id", r.getID());
            cv.put("fk_DefectReport_in", r.getDefectReportId());
            cv.put("Name_tx", r.getName());
            cv.put("Comment_tx", r.getComment());
            cv.put("Truck_in", General.getIntFromBoolean(r.getTruck()));
            cv.put("Trailer_in", General.getIntFromBoolean(r.getTrailer()));
        }

        @Override
        public void populateDataRowByREST(String[] resultrow) {

        }

        /* Fill methods */
        /* Fill all defects with a specific defect report id */
        public void fillByDefectReport(int intDefectReportId) {
            // The report id is appended as a decimal integer to the WHERE clause.
            fill(BY_DEFECTREPORT_SELECT_COMMAND + String.valueOf(intDefectReportId).toString());
        }

        /* Methods for dealing with fields */
        /* Get rows by defect report id */
        public Vector<DefectDataRow> getRowsByDefectReportId(int intDefectReportId) {
            // Filters only rows already loaded, without querying the database; returns an empty
            // vector when none match.
            Vector<DefectDataRow> retValue = new Vector<DefectDataRow>();

            for (DefectDataRow comparisonRow : getRows()) {
                if (comparisonRow.getDefectReportId() == intDefectReportId) retValue.add(comparisonRow);
            }

            return retValue;
        }

        /* Get first row by defect report id and defect name */
        public DefectDataRow getRowByReportAndName(int intDefectReportId, String DefectName) {
            // Returns the first loaded row that matches both report id and name, compared
            // case-sensitively, or null if none matches.
            for (DefectDataRow comparisonRow : getRows()) {
                if (comparisonRow.getName().equals(DefectName) && comparisonRow.getDefectReportId() == intDefectReportId) {
                    return comparisonRow;
                }
            }

            return null;
        }

        // nested class: t_Defect DataRow
        public static class DefectDataRow extends DataRow {
            // private members
            private int mintDefectReportId;
            private String mstrName;
            private String mstrComment;
            private boolean mblnTruck;
            private boolean mblnTrailer;
            private Relation mDefectRelationship;
            private defectBlobRelation mBlobRelationship;


            // constructors
            public DefectDataRow() {
                super();
            }

            /**
             * The id and relations are not set here; addRow attaches the relations and registers
             * the report id.
             */
            public DefectDataRow(int intDefectReportId, String strName, String strComment, boolean blnTruck, boolean blnTrailer)
            {

                // private members equal passed values
                mintDefectReportId = intDefectReportId;
                mstrName = strName;
                mstrComment = strComment;
                mblnTruck = blnTruck;
                mblnTrailer = blnTrailer;
            }

            // public accessors
            public int getDefectReportId() { return mintDefectReportId; }
            public String getName() { return mstrName; }
            public String getComment() { return mstrComment; }
            public boolean getTruck() { return mblnTruck; }
            public boolean getTrailer() { return mblnTrailer; }

            // mutators

            /* Notify the relationship when the parent key changes */
            public void setDefectReportId(int intDefectReportId) {
                // Notifies before storing, so the relation receives the new id while the row still
                // holds the old one. While a parent key is changing, the relation ignores this
                // call.
                if (mDefectRelationship != null) mDefectRelationship.childKeyValueChanged(this, intDefectReportId);
                mintDefectReportId = intDefectReportId;
            }

            public void setName(String strName) { mstrName = strName; }
            public void setComment(String strComment) { mstrComment = strComment; }
            public void setTruck(boolean blnTruck) { mblnTruck = blnTruck; }
            public void setTrailer(boolean blnTrailer) { mblnTrailer = blnTrailer; }
            public void setDefectRelationship(Relation defectXdefectReportRelation) { mDefectRelationship = defectXdefectReportRelation; }
            public void setBlobRelationship(defectBlobRelation defectXblobRelationship) { mBlobRelationship = defectXblobRelationship; }

            /* Overriding set id so it will work for blobs */
            @Override
            public void setID(int intDefectId) {
                // As with reports, this runs before super.setID, so blobs still matched by the old
                // defect id receive the new one.
                if (mBlobRelationship != null) mBlobRelationship.parentKeyValueChanged(this, intDefectId);
                super.setID(intDefectId);
            }




            // other public methods
            public String getRESTPayloadString() {
                String strPayload = "";

                // Five pipe-separated fields with no closing "~": name, comment, truck flag,
                // trailer flag and the defect's own id. For example, name "Brakes", comment "worn"
                // and id 5 give "Brakes|worn|…|…|5".
                strPayload = this.getName() + "|" + this.getComment() + "|" + Integer.valueOf(General.getIntFromBoolean(this.getTruck())).toString() + "|" + Integer.valueOf(General.getIntFromBoolean(this.getTrailer())).toString() + "|" + this.getID();
                return strPayload;
            }

        }
        // end nested class
	}
	// end nested class
	
	// relationship classes
	public class Relation
	{
		// private members
		private boolean mblnParentKeyChanging = false;

		// public members
		public Vector<RelationRowPair> relatedRows;

		// constructor
		public Relation() 
		{
			// Holds one pair per registered defect, each linking it to the report found for its
			// report id.
			relatedRows = new Vector<RelationRowPair>();
		}

		// nested relation class
		public class RelationRowPair 
		{
			/**
			 * Set from defectReport.getRowById at registration; propagation matches on the child's
			 * report id, not on this field.
			 */
			DefectReportDataTable.DefectReportDataRow parentRow;
			DefectDataTable.DefectDataRow childRow;
			
			public RelationRowPair(DefectReportDataTable.DefectReportDataRow r1, DefectDataTable.DefectDataRow r2)
			{
				parentRow = r1;
				childRow = r2;
			}
		}
		// end nested relation class
				
		// public methods
		public void parentKeyValueChanged(DefectReportDataTable.DefectReportDataRow r, int intNewKeyValue)
		{
			RelationRowPair rr;

			// set parent key changing to true
			mblnParentKeyChanging = true;
			
			// The flag set just above makes each child's setDefectReportId call back into
			// childKeyValueChanged return without change, leaving relatedRows unaltered while this
			// loop walks it.
			try
			{
				if (relatedRows.size() > 0)
				{
					for (int i = 0; i < relatedRows.size(); i++) 
					{
						rr = relatedRows.get(i);
						
						// Matches children still pointing at the parent's old id, which getID
						// returns because setID calls this before storing the new one. For
						// example, renumbering report 3 to 10 moves every paired defect with
						// report id 3 to 10.
						if (rr.childRow.getDefectReportId() == r.getID())
						{
							rr.childRow.setDefectReportId(intNewKeyValue);
						}	
					}
				}
			} catch (Exception e) { e.printStackTrace(); }

			// set parent key changing to false
			mblnParentKeyChanging = false;
			
		}

		/**
		 * Called when a defect is added or its report id changes. It drops any pair whose child
		 * has this defect's own id, then adds a pair with the report that now owns intNewKeyValue.
		 */
		public void childKeyValueChanged(DefectDataTable.DefectDataRow r, int intNewKeyValue)
		{
			//	check for parent key changing
			if (!mblnParentKeyChanging)
			{
				// remove if existing pair exists for this child row
				for (int i = 0; i < relatedRows.size(); i++) 
				{
					RelationRowPair rr = relatedRows.get(i);
					
					if (rr.childRow.getID() == r.getID())
					{
						relatedRows.remove(rr);
					}
				}
				
				// add pair
				DefectReportDataTable.DefectReportDataRow rowParent = defectReport.getRowById(intNewKeyValue);
				relatedRows.add(new RelationRowPair(rowParent, r));
			
			}
		}		
	}

	/**
	 * Does the same bookkeeping as Relation one level down: defects are parents, blob rows are
	 * children keyed by getDefectID, and each defect id change is pushed into its blobs.
	 */
	public class defectBlobRelation
	{
		// private members
		private boolean mblnParentKeyChanging = false;

		// public members
		public Vector<RelationRowPair> relatedRows;

		// constructor
		public defectBlobRelation() 
		{
			relatedRows = new Vector<RelationRowPair>();
		}

		// nested relation class
		public class RelationRowPair 
		{
			DefectDataTable.DefectDataRow parentRow;
			BlobDataTable.BlobDataRow childRow;
			
			public RelationRowPair(DefectDataTable.DefectDataRow r1, BlobDataTable.BlobDataRow r2)
			{
				parentRow = r1;
				childRow = r2;
			}
		}
		// end nested relation class
				
		// public methods
		public void parentKeyValueChanged(DefectDataTable.DefectDataRow r, int intNewKeyValue)
		{
			RelationRowPair rr;

			// set parent key changing to true
			mblnParentKeyChanging = true;
			
			try
			{
				if (relatedRows.size() > 0)
				{
					for (int i = 0; i < relatedRows.size(); i++) 
					{
						rr = relatedRows.get(i);
						
						// Blob children still holding the defect's old id receive the new one,
						// while the flag keeps the blobs' own notifications from changing
						// relatedRows during the loop.
						if (rr.childRow.getDefectID() == r.getID())
						{
							rr.childRow.setDefectID(intNewKeyValue);
						}	
					}
				}
			} catch (Exception e) { e.printStackTrace(); }

			// set parent key changing to false
			mblnParentKeyChanging = false;
			
		}

		/**
		 * Re-registers a blob under the defect that now owns intNewKeyValue, found in the defect
		 * table, after dropping any pair with the same blob id.
		 */
		public void childKeyValueChanged(BlobDataTable.BlobDataRow r, int intNewKeyValue)
		{
			//	check for parent key changing
			if (!mblnParentKeyChanging)
			{
				// remove if existing pair exists for this child row
				for (int i = 0; i < relatedRows.size(); i++) 
				{
					RelationRowPair rr = relatedRows.get(i);
					
					if (rr.childRow.getID() == r.getID())
					{
						relatedRows.remove(rr);
					}
				}
				
				// add pair
				DefectDataTable.DefectDataRow rowParent = defect.getRowById(intNewKeyValue);
				relatedRows.add(new RelationRowPair(rowParent, r));

			}
		}		
	}

	
	
}
