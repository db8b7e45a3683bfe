/*
 * Keeps the list of expense names, built either from REST values (ID, name, deleted flag) or from
 * the local database, where only _id and Name_tx are read and written.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanvovel.General;

public class ExpenseNameDataTable extends DataTable<ExpenseNameDataTable.ExpenseNameDataRow> {

    public ExpenseNameDataTable(Context pContext) {
        super(pContext, ExpenseNameDataRow.class);
    }

    @Override
    public void setTableName(){ setTableName("ExpenseName"); }

    @Override
    public void populateDataRowByREST(String[] parrValues){

        // Expense names take the following format:
        // ID | ExpenseName | Deleted

        // All three values are required
        if (parrValues.length >= 3){

            // Fewer than three values adds no row; any values after the third are ignored.
            ExpenseNameDataRow lENDR = newRow();

            // parseInt throws NumberFormatException when the first value is not an integer, and
            // then no row is added.
            lENDR.setID(Integer.parseInt(parrValues[0]));
            lENDR.setName(parrValues[1]);

            // Check if the expense name is deleted
            if (General.getBooleanFromREST(parrValues[2]) == 1){

                lENDR.setEditMode(ecsEditMode.DELETED);
            }

            // Add the new row to the table
            addRow(lENDR);
        }
    }

    @Override
    public void populateDataRow(ExpenseNameDataRow pdrDataRow, Cursor pcurRow){

        pdrDataRow.setID(pcurRow.getInt(pcurRow.getColumnIndex("_id")));
        pdrDataRow.setName(pcurRow.getString(pcurRow.getColumnIndex("Name_tx")));
    }

    @Override
    public void populateContentValues(ContentValues pContentValues, ExpenseNameDataRow pdrDataRow){

        pContentValues.put("_id", pdrDataRow.getID());
        pContentValues.put("Name_tx", pdrDataRow.getName());
    }

    public static class ExpenseNameDataRow extends DataRow{

        // Member variables
        private String mstrName;

        // public getters
        public String getName(){return mstrName;}

        // public setters
        public void setName(String pstrValue){mstrName = pstrValue;}
    }
}
