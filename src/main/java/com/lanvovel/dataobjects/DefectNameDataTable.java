/*
 * Loads defect names and narrows them to those that apply to a truck type, a trailer type or both,
 * using the DefectName_TruckType and DefectName_TrailerType link tables, and offers them as
 * spinner items. A name with no link in either table is returned by every query, while a linked
 * name appears only for a matching type. Each retrieve method builds a query and hands it to
 * DataTable.fill, which maps each result row through populateDataRow.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanvovel.General;

public class DefectNameDataTable extends DataTable<DefectNameDataTable.DefectNameDataRow> {

    public DefectNameDataTable(Context context) {
        super(context, DefectNameDataRow.class);
    }

    public void retrieveTruckDefectNamesOrderByName(int intTruckTypeID) {

        // Both link tables are left-joined so a name without links still appears, with nulls.
        // GROUP BY _id collapses the duplicates produced by a name linked several times. For truck
        // type 2, an unlinked name is kept, a name linked to truck type 2 is kept, and a name
        // linked only to a trailer type is dropped.
        String strSQL = "SELECT * From t_DefectName"
                + " LEFT JOIN t_DefectName_TruckType On t_DefectName._id = t_DefectName_TruckType.fk_DefectName_in"
                + " LEFT JOIN t_DefectName_TrailerType On t_DefectName._id = t_DefectName_TrailerType.fk_DefectName_in "
                + " Where (t_DefectName_TrailerType.fk_TrailerType_in IS NULL AND t_DefectName_TruckType.fk_TruckType_in IS NULL)"
                + " OR t_DefectName_TruckType.fk_TruckType_in = %1$s"
                + " GROUP BY t_DefectName._id"
                + " Order By Name_tx";
        fill(String.format(strSQL, Integer.valueOf(intTruckTypeID)));
    }

    public void retrieveTrailerDefectNamesOrderByName(int intTrailerTypeID) {

        // Mirror of the truck query: a name linked only to a truck type is dropped, while an
        // unlinked name or one linked to this trailer type is kept.
        String strSQL = "SELECT * From t_DefectName"
                + " LEFT JOIN t_DefectName_TrailerType On t_DefectName._id = t_DefectName_TrailerType.fk_DefectName_in"
                + " LEFT JOIN t_DefectName_TruckType On t_DefectName._id = t_DefectName_TruckType.fk_DefectName_in "
                + " Where (t_DefectName_TrailerType.fk_TrailerType_in IS NULL AND t_DefectName_TruckType.fk_TruckType_in IS NULL)"
                + " OR t_DefectName_TrailerType.fk_TrailerType_in = %1$s"
                + " GROUP BY t_DefectName._id"
                + " Order By Name_tx";
        fill(String.format(strSQL, Integer.valueOf(intTrailerTypeID)));
    }

    public void retrieveTruckAndTrailerDefectNamesOrderByName(int intTrailerTypeID,
                                                              int intTruckTypeID) {

        String strTemp;
        // Placeholder %1$s takes the truck type and %2$s the trailer type. This follows the order
        // of the format arguments below, not the parameter order.
        strTemp = "SELECT * From t_DefectName "
                + "LEFT JOIN t_DefectName_TrailerType On t_DefectName._id = t_DefectName_TrailerType.fk_DefectName_in "
                + "LEFT JOIN t_DefectName_TruckType On t_DefectName._id = t_DefectName_TruckType.fk_DefectName_in "
                + "Where ((t_DefectName_TrailerType.fk_TrailerType_in IS NULL) AND (t_DefectName_TruckType.fk_TruckType_in IS NULL)) "
                + "OR (t_DefectName_TruckType.fk_TruckType_in = %1$s) "
                + "OR (t_DefectName_TrailerType.fk_TrailerType_in = %2$s) "
                + "GROUP BY t_DefectName._id Order By Name_tx";
        fill(String.format(strTemp, Integer.valueOf(intTruckTypeID),
                Integer.valueOf(intTrailerTypeID)));
    }

    @Override
    public void setTableName() {

        this.setTableName("DefectName");
    }

    @Override
    public void populateDataRow(DefectNameDataRow myNewEntry, Cursor myCursor) {

        int intIndex;

        // Only _id and Name_tx are read, so the link-table columns returned by the joined SELECT *
        // queries are ignored.
        intIndex = myCursor.getColumnIndex("_id");
        myNewEntry.setID(myCursor.getInt(intIndex));

        intIndex = myCursor.getColumnIndex("Name_tx");
        myNewEntry.setName(myCursor.getString(intIndex));
    }

    @Override
    public void populateContentValues(ContentValues myValues, DefectNameDataRow myNewEntry) {

        myValues.put("_id", myNewEntry.getID());
        myValues.put("Name_tx", myNewEntry.getName());
    }

    @Override
    public void populateDataRowByREST(String[] strArray) {

        // The fields are id, name and a deletion marker, and shorter records are skipped. A marker
        // that getBooleanFromREST maps to 1 marks the row DELETED.
        if (strArray.length >= 3) {
            DefectNameDataRow myRow = newRow();
            myRow.setID(Integer.parseInt(strArray[0]));
            myRow.setName(strArray[1]);
            if (General.getBooleanFromREST(strArray[2]) == 1) {
                myRow.setEditMode(ecsEditMode.DELETED);
            }
            this.addRow(myRow);
        }
    }

    public General.SpinnerItem[] getDefectNameSpinnerItemArray() {

        General.SpinnerItem[] spDefectNameSpinnerItemArray;
        int intIndex = 0;

        // first populate all combo spinner items...
        spDefectNameSpinnerItemArray = new General.SpinnerItem[this.getRowCount() + 1];
        spDefectNameSpinnerItemArray[intIndex] = new General.SpinnerItem();
        spDefectNameSpinnerItemArray[intIndex].setSpinnerText("");
        spDefectNameSpinnerItemArray[intIndex].setValue(Integer.toString(-1));

        for (DefectNameDataRow myRow : this.getRows()) {
            intIndex++;
            spDefectNameSpinnerItemArray[intIndex] = new General.SpinnerItem();
            spDefectNameSpinnerItemArray[intIndex].setSpinnerText(myRow.getName());
            spDefectNameSpinnerItemArray[intIndex].setValue(Long.toString(myRow.getID()));
        }

        return spDefectNameSpinnerItemArray;
    }

    public static class DefectNameDataRow extends DataRow {

        private String mstrName;

        /**
         * Public no-argument constructor required by DataTable.newRow.
         */
        public DefectNameDataRow() {
        }

        public DefectNameDataRow(String strName) {

            mstrName = strName;
        }

        public String getName() {

            return mstrName;
        }

        public void setName(String Name) {

            mstrName = Name;
        }
    }
}
