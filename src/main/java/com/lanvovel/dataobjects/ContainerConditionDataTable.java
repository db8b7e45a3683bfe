/*
 * Holds container conditions, each a name plus a suitable-for-reload flag, and maps them between
 * the t_ContainerCondition table, REST field arrays and ContentValues for the shared DataTable
 * load and save flow. Rows arrive through fill, which calls populateDataRow for each cursor row,
 * or through importREST, which calls populateDataRowByREST for each record. update writes them
 * back through populateContentValues. The remaining methods look rows up, build spinner items, or
 * answer the reload question for one condition id.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanvovel.General;

public class ContainerConditionDataTable extends DataTable<ContainerConditionDataTable.ContainerConditionDataRow> {

    public ContainerConditionDataTable(Context context) {
        super(context, ContainerConditionDataRow.class);
    }

    @Override
    public void populateDataRowByREST(String[] strArray) {

        // Records with fewer than four fields are skipped silently. The fields are id, name,
        // reload flag and deletion marker. The flag is true only for the text "true" in any case,
        // since it goes through Boolean.parseBoolean. A marker that getBooleanFromREST maps to 1
        // flags the row DELETED, so a later update removes it. A nonzero id leaves the row
        // UNCHANGED in addRow, while id 0 gets a negative temporary id and ADDED.
        if (strArray.length >= 4) {
            ContainerConditionDataRow myRow = newRow();
            myRow.setID(Integer.parseInt(strArray[0]));
            myRow.setName(strArray[1]);
            myRow.setSuitableForReload(Boolean.parseBoolean(strArray[2]));
            if (General.getBooleanFromREST(strArray[3]) == 1) {
                myRow.setEditMode(ecsEditMode.DELETED);
            }
            addRow(myRow);
        }
    }

    public void populateDataRow(ContainerConditionDataRow dataRow, Cursor myCursor) {

        int intIndex;

        // The id is read again although populateDataTable already set it from the same column; the
        // flag column holds an integer that is converted with getBooleanFromInt.
        intIndex = myCursor.getColumnIndex("_id");
        dataRow.setID(myCursor.getInt(intIndex));

        intIndex = myCursor.getColumnIndex("Name_tx");
        dataRow.setName(myCursor.getString(intIndex));

        intIndex = myCursor.getColumnIndex("SuitableForReload_in");
        dataRow.setSuitableForReload(General.getBooleanFromInt(myCursor.getInt(intIndex)));
    }

    public void populateContentValues(ContentValues myValues, ContainerConditionDataRow dataRow) {

        // Column names must match those read in populateDataRow; DataTable.update drops a negative
        // _id before inserting so SQLite assigns a real one.
        myValues.put("_id", dataRow.getID());
        myValues.put("Name_tx", dataRow.getName());
        myValues.put("SuitableForReload_in", dataRow.getSuitableForReload());
    }

    public boolean moreThanOneConditionExists() {

        // Counts rows in the database table through a COUNT(*) query, not the rows currently
        // loaded in this object.
        return this.retrieveRecordCount() > 1;
    }

    public General.SpinnerItem[] getConditionSpinnerItemArray(boolean includeEmptyRecord) {

        General.SpinnerItem[] spSpinnerItemArray;
        int intIndex;

        // first populate all combo spinner items...
        if (includeEmptyRecord) {
            spSpinnerItemArray = new General.SpinnerItem[this.getRowCount() + 1];
            spSpinnerItemArray[0] = new General.SpinnerItem();
            spSpinnerItemArray[0].setSpinnerText("");
            spSpinnerItemArray[0].setValue(Integer.toString(-1));
            intIndex = 1;
        } else {
            spSpinnerItemArray = new General.SpinnerItem[this.getRowCount()];
            intIndex = 0;
        }
        for (ContainerConditionDataRow myRow : this.getRows()) {
            spSpinnerItemArray[intIndex] = new General.SpinnerItem();
            spSpinnerItemArray[intIndex].setSpinnerText(myRow.getName());
            spSpinnerItemArray[intIndex].setValue(Long.toString(myRow.getID()));
            intIndex++;
        }
        return spSpinnerItemArray;
    }

    public static boolean isConditionSuitableForReload(Context context, int intConditionID) {

        // Loads only the row with that id from the database into a throwaway table; an id with no
        // stored row yields false.
        ContainerConditionDataTable MyTestTable = new ContainerConditionDataTable(context);
        ContainerConditionDataRow myRow;

        MyTestTable.fill(intConditionID);
        myRow = MyTestTable.getRowById(intConditionID);
        if (myRow != null) {
            return myRow.getSuitableForReload();
        } else {
            return false;
        }
    }

    public boolean isConditionSuitableForReload(ContainerConditionDataTable cdtTemp, int intConditionID) {

        ContainerConditionDataRow myRow;

        // Looks the id up only in the given table's loaded rows, not in this instance or the
        // database; returns false when it is absent.
        myRow = cdtTemp.getRowById(intConditionID);
        if (myRow != null) {
            return myRow.getSuitableForReload();
        } else {
            return false;
        }
    }

    public ContainerConditionDataRow getFirstRow() {

        // Returns the first loaded row, or null when none are loaded.
        for (ContainerConditionDataRow myRow : this.getRows()) {
            return myRow;
        }
        return null;
    }

    public ContainerConditionDataRow getRowByName(String strName) {

        for (ContainerConditionDataRow myRow : this.getRows()) {
            // Exact, case-sensitive match; the first row with that name wins, and null means no
            // match.
            if (myRow.getName().equals(strName)) {
                return myRow;
            }
        }
        return null;
    }

    /**
     * Runs inside the DataTable constructor and must set the name before the SELECT statements are
     * built from it.
     */
    @Override
    public void setTableName() {

        this.setTableName("ContainerCondition");
    }

    public static class ContainerConditionDataRow extends DataRow {

        private String mstrName;
        private boolean mblnSuitableForReload;

        /**
         * DataTable.newRow creates rows through this no-argument constructor by reflection, so it
         * must stay public.
         */
        public ContainerConditionDataRow() {
        }

        public ContainerConditionDataRow(String strName,
                                         boolean blnSuitableForReload) {

            mstrName = strName;
            mblnSuitableForReload = blnSuitableForReload;
        }

        public String getName() {

            return mstrName;
        }

        public boolean getSuitableForReload() {

            return mblnSuitableForReload;
        }

        public void setName(String Name) {

            mstrName = Name;
        }

        public void setSuitableForReload(boolean blnSuitableForReload) {

            mblnSuitableForReload = blnSuitableForReload;
        }
    }
}
