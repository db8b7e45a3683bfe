/*
 * Maps t_NightOut rows for the current user to NightOutDataRow objects. populateDataRow and
 * populateContentValues copy the five data columns between a cursor or ContentValues and a row,
 * and populateDataRowByREST adds a row marked ADDED from a split REST record. Both queries are
 * built in the constructor with the user ID from Global, and fillByReadyToSend loads every row of
 * that user. getRESTPayloadString then turns each row into a pipe-separated record.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanvovel.General;
import com.lanvovel.Global;

public class NightOutDataTable extends DataTable<NightOutDataTable.NightOutDataRow>
{
    public NightOutDataTable(Context context)
    {
        super(context, NightOutDataRow.class);
        // Both queries filter on the user ID read when the table is constructed; the query used by
        // fillByReadyToSend has no sort order and no other condition.
        NIGHTOUT_SELECT = "SELECT * FROM t_NightOut WHERE fk_Driver_in = " + Global.getUserID(context) + " ORDER BY Date_tx DESC";
        NIGHTOUT_UNSENT = "SELECT * FROM t_NightOut WHERE fk_Driver_in = " + Global.getUserID(context);
    }

    private static String NIGHTOUT_SELECT;
    private static String NIGHTOUT_UNSENT;

    public static class NightOutDataRow extends DataRow
    {

        public NightOutDataRow()
        {
            super();
        }

        //the last parameter is not used
        public NightOutDataRow(String Date_tx, String Reference_tx, String Comments_tx, String Location_tx, int fk_Driver_in, String strUnused)
        {
            super();

            this.mstrDateTime = Date_tx;
            this.mstrReference = Reference_tx;
            this.mstrComments = Comments_tx;
            this.mstrLocation = Location_tx;
            this.mintDriver = fk_Driver_in;
        }

        private String mstrDateTime;
        private String mstrReference;
        private String mstrComments;
        private String mstrLocation;
        /**
         * Boxed, so it stays null until set, and getDriver would then throw NullPointerException
         * when unboxing.
         */
        private Integer mintDriver;

        public String getDateTime()
        {
            return mstrDateTime;
        }

        public String getReference() { return mstrReference; }

        public String getComments() { return mstrComments; }

        public String getLocation() { return mstrLocation; }

        public int getDriver() { return mintDriver; }

        public void setDateTime(String Date_tx)
        {
            mstrDateTime = Date_tx;
        }

        public void setReference(String Reference_tx)
        {
            mstrReference = Reference_tx;
        }

        public void setComments(String Comments_tx)
        {
            mstrComments = Comments_tx;
        }

        public void setLocation(String Location_tx)
        {
            mstrLocation = Location_tx;
        }

        public void setDriver(int fk_Driver_in)
        {
            mintDriver = fk_Driver_in;
        }

        public String getRESTPayloadString()
        {
            // Fields are sent in the order driver, date, location, comments, reference, which
            // differs from the order of the REST input. For example, driver 7, location "Depot",
            // comments "Late" and reference "R1" give "7|<date>|Depot|Late|R1". Unlike messages,
            // there is no trailing '~' and no row ID.
            return  mintDriver + "|" +
                    mstrDateTime + "|" +
                    mstrLocation + "|" +
                    mstrComments + "|" +
                    mstrReference;
        }

    }

    @Override
    public void setTableName()
    {
        this.setTableName("NightOut");
    }

    @Override
    public void populateDataRowByREST(String[] astrData)
    {
        // At least six fields are required, although only fields 0, 3, 4 and 5 are read. Fields 1
        // and 2 are ignored, and the driver is taken from Global instead of from the record.
        if(astrData.length >= 6)
        {
            NightOutDataRow mdr = this.newRow();

            mdr.setDriver(Global.getUserID(mContext));
            mdr.setDateTime(Global.dbDateFormat.format(General.getDateFromREST(astrData[0])));
            mdr.setLocation(astrData[3]);
            mdr.setComments(astrData[4]);
            mdr.setReference(astrData[5]);
            mdr.setEditMode(ecsEditMode.ADDED);
            this.addRow(mdr);

        }
    }

    @Override
    public void populateDataRow(NightOutDataRow dataRow, Cursor c)
    {
        // Columns are found by name, so the order that SELECT * returns does not matter.
        int iID = c.getColumnIndex("_id");
        int iDateTime = c.getColumnIndex("Date_tx");
        int iDriver= c.getColumnIndex("fk_Driver_in");
        int iLocation= c.getColumnIndex("Location_tx");
        int iComments= c.getColumnIndex("Comments_tx");
        int iReference= c.getColumnIndex("Reference_tx");

        dataRow.setID(c.getInt(iID));
        dataRow.setDateTime(c.getString(iDateTime));
        dataRow.setDriver(c.getInt(iDriver));
        dataRow.setLocation(c.getString(iLocation));
        dataRow.setComments(c.getString(iComments));
        dataRow.setReference(c.getString(iReference));
    }

    @Override
    public void populateContentValues(ContentValues values, NightOutDataRow dataRow)
    {
        // No _id is written; only the five data columns are stored.
        values.put("Date_tx", dataRow.getDateTime());
        values.put("fk_Driver_in", dataRow.getDriver());
        values.put("Location_tx", dataRow.getLocation());
        values.put("Comments_tx", dataRow.getComments());
        values.put("Reference_tx", dataRow.getReference());
    }

    public void fillByReadyToSend()
    {
        fill(NIGHTOUT_UNSENT);
    }
}
