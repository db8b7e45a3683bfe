/*
 * Maps link rows that tie a defect name to a trailer type between t_DefectName_TrailerType, REST
 * records and ContentValues. DefectNameDataTable's queries join this same table to filter names by
 * trailer type.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class DefectNameTrailerTypeDataTable extends DataTable<DefectNameTrailerTypeDataTable.DefectNameTrailerTypeDataRow> {

    public DefectNameTrailerTypeDataTable(Context context) {
        super(context, DefectNameTrailerTypeDataRow.class);
    }

    @Override
    public void setTableName() {

        this.setTableName("DefectName_TrailerType");
    }

    @Override
    public void populateDataRow(DefectNameTrailerTypeDataRow myNewEntry, Cursor myCursor) {

        int intIndex;

        // Only the two keys are mapped here; the row's own id comes from the _id column, which
        // populateDataTable sets.
        intIndex = myCursor.getColumnIndex("fk_DefectName_in");
        myNewEntry.setDefectName(myCursor.getInt(intIndex));

        intIndex = myCursor.getColumnIndex("fk_TrailerType_in");
        myNewEntry.setTrailerType(myCursor.getInt(intIndex));
    }

    @Override
    public void populateDataRowByREST(String[] strArray) {

        // Records carry only the two keys and no id, so each row keeps id 0 until addRow gives it
        // a negative temporary id and marks it ADDED, and update later inserts it. Shorter records
        // are skipped.
        if (strArray.length >= 2) {
            DefectNameTrailerTypeDataRow myRow = newRow();
            myRow.setDefectName(Integer.parseInt(strArray[0]));
            myRow.setTrailerType(Integer.parseInt(strArray[1]));
            this.addRow(myRow);
        }
    }

    @Override
    public void populateContentValues(ContentValues myValues,
                                         DefectNameTrailerTypeDataRow myNewEntry) {

        // No _id is put, so an insert lets SQLite choose the rowid and an update by _id leaves the
        // stored id untouched.
        myValues.put("fk_DefectName_in", myNewEntry.getDefectName());
        myValues.put("fk_TrailerType_in", myNewEntry.getTrailerType());
    }

    public static class DefectNameTrailerTypeDataRow extends DataRow {

        private int mintDefectName;
        private int mintTrailerType;

        /**
         * Public no-argument constructor required by DataTable.newRow.
         */
        public DefectNameTrailerTypeDataRow() {
        }

        public DefectNameTrailerTypeDataRow(int intDefectName, int intTrailerType) {

            mintDefectName = intDefectName;
            mintTrailerType = intTrailerType;
        }

        public int getDefectName() {

            return mintDefectName;
        }

        public int getTrailerType() {

            return mintTrailerType;
        }

        public void setDefectName(int DefectName) {

            mintDefectName = DefectName;
        }

        public void setTrailerType(int TrailerType) {

            mintTrailerType = TrailerType;
        }
    }
}
