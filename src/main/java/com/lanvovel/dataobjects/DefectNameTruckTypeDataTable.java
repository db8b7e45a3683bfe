/*
 * Maps link rows that tie a defect name to a truck type between t_DefectName_TruckType, REST
 * records and ContentValues. DefectNameDataTable's queries join this same table to filter names by
 * truck type.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class DefectNameTruckTypeDataTable extends DataTable<DefectNameTruckTypeDataTable.DefectNameTruckTypeDataRow> {

    public DefectNameTruckTypeDataTable(Context context) {

        super(context, DefectNameTruckTypeDataRow.class);
    }

    @Override
    public void setTableName() {

        this.setTableName("DefectName_TruckType");
    }

    @Override
    public void populateDataRow(DefectNameTruckTypeDataRow myNewEntry, Cursor myCursor) {

        int intIndex;

        // Only the defect name and truck type keys are read; populateDataTable has already set the
        // row id from _id.
        intIndex = myCursor.getColumnIndex("fk_DefectName_in");
        myNewEntry.setDefectName(myCursor.getInt(intIndex));

        intIndex = myCursor.getColumnIndex("fk_TruckType_in");
        myNewEntry.setTruckType(myCursor.getInt(intIndex));
    }

    @Override
    public void populateDataRowByREST(String[] strArray) {

        // A record needs at least the two keys; with no id field the row starts at 0, so addRow
        // assigns the next negative temporary id and marks it ADDED for the next update to insert.
        if (strArray.length >= 2) {
            DefectNameTruckTypeDataRow myRow = newRow();
            myRow.setDefectName(Integer.parseInt(strArray[0]));
            myRow.setTruckType(Integer.parseInt(strArray[1]));
            this.addRow(myRow);
        }
    }

    @Override
    public void populateContentValues(ContentValues myValues,
                                         DefectNameTruckTypeDataRow myNewEntry) {

        // Leaving out _id means an insert gets a rowid from SQLite and an update by _id rewrites
        // only the two keys.
        myValues.put("fk_DefectName_in", myNewEntry.getDefectName());
        myValues.put("fk_TruckType_in", myNewEntry.getTruckType());
    }

    public static class DefectNameTruckTypeDataRow extends DataRow {

        private int mintDefectName;
        private int mintTruckType;

        /**
         * Public no-argument constructor required by DataTable.newRow.
         */
        public DefectNameTruckTypeDataRow() {
        }

        public DefectNameTruckTypeDataRow(int intDefectName, int intTruckType) {

            mintDefectName = intDefectName;
            mintTruckType = intTruckType;
        }

        public int getDefectName() {

            return mintDefectName;
        }

        public int getTruckType() {

            return mintTruckType;
        }

        public void setDefectName(int DefectName) {

            mintDefectName = DefectName;
        }

        public void setTruckType(int TruckType) {

            mintTruckType = TruckType;
        }
    }
}
