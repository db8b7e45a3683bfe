/*
 * Keeps history entries, each a description and a date-time string, read from and written to the
 * local database; REST values are ignored.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class HistoryDataTable extends DataTable<HistoryDataTable.HistoryDataRow> {

    public HistoryDataTable(Context pcontext) {

        super(pcontext, HistoryDataRow.class);
    }

    @Override
    public void setTableName(){ setTableName("History"); }

    @Override
    public void populateDataRowByREST(String[] parrValues){ }

    @Override
    public void populateDataRow(HistoryDataRow pdrDataRow, Cursor pcurRow){

        pdrDataRow.setID(pcurRow.getInt(pcurRow.getColumnIndex("_id")));
        pdrDataRow.setDescription(pcurRow.getString(pcurRow.getColumnIndex("Description_tx")));
        pdrDataRow.setDateTime(pcurRow.getString(pcurRow.getColumnIndex("DateTime_tx")));
    }

    @Override
    public void populateContentValues(ContentValues pContentValues, HistoryDataRow pdrDataRow){

        // All three columns are written, including _id, matching the three read in
        // populateDataRow.
        pContentValues.put("_id", pdrDataRow.getID());
        pContentValues.put("Description_tx", pdrDataRow.getDescription());
        pContentValues.put("DateTime_tx", pdrDataRow.getDateTime());
    }

    public static class HistoryDataRow extends DataRow{

        // Member variables
        private String mstrDescription;
        private String mstrDateTime;

        /**
         * Leaves both fields null until they are set.
         */
        public HistoryDataRow(){}

        /**
         * The date-time is taken as given and not formatted here, unlike the GPS row, which stamps
         * its own time.
         */
        public HistoryDataRow(String pstrDescription, String pstrDateTime){

            mstrDescription = pstrDescription;
            mstrDateTime = pstrDateTime;
        }
        // public getters
        public String getDescription(){ return mstrDescription; }
        public String getDateTime(){ return mstrDateTime; }

        // public setters
        public void setDescription(String pstrValue){ mstrDescription = pstrValue; }
        public void setDateTime(String pstrValue){ mstrDateTime = pstrValue; }
    }
}
