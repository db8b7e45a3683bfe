/*
 * Maps error log entries between cursors, ContentValues and ErrorLogDataRow objects for the
 * DataTable base under the table name "ErrorLog". Each entry holds a date-time text, an error
 * class, a method and a description. Rows are read from and written to the database only, since
 * REST input adds nothing.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class ErrorLogDataTable extends DataTable<ErrorLogDataTable.ErrorLogDataRow> {

    public ErrorLogDataTable(Context context) {

        super(context, ErrorLogDataRow.class);

    }

    @Override
    public void setTableName() {

        this.setTableName("ErrorLog");
    }

    /**
     * Left empty, so REST arrays never add rows to this table.
     */
    @Override
    public void populateDataRowByREST(String[] arrstrValues) {
    }


    @Override
    public void populateDataRow(ErrorLogDataRow errorLogDataRow, Cursor curValues) {

        // Reads the same five columns that populateContentValues writes; keep the names matched,
        // because getColumnIndex returns -1 for a missing column.
        errorLogDataRow.setID(curValues.getInt(curValues.getColumnIndex("_id")));
        errorLogDataRow.setDateTime(curValues.getString(curValues.getColumnIndex("DateTime_tx")));
        errorLogDataRow.setErrorDescription(curValues.getString(curValues.getColumnIndex("ErrorDescription_tx")));
        errorLogDataRow.setErrorClass(curValues.getString(curValues.getColumnIndex("ErrorClass_tx")));
        errorLogDataRow.setErrorMethod(curValues.getString(curValues.getColumnIndex("ErrorMethod_tx")));


       }


    @Override
    public void populateContentValues(ContentValues cvValues, ErrorLogDataRow errorLogDataRow) {

        // Stores the ID the row holds, which the four-argument constructor does not set.
        cvValues.put("_id", errorLogDataRow.getID());
        cvValues.put("DateTime_tx", errorLogDataRow.getDateTime());
        cvValues.put("ErrorDescription_tx", errorLogDataRow.getErrorDescription());
        cvValues.put("ErrorClass_tx", errorLogDataRow.getErrorClass());
        cvValues.put("ErrorMethod_tx", errorLogDataRow.getErrorMethod());

    }


    public static class ErrorLogDataRow extends DataRow {

        /**
         * The date and time are kept as text, both here and in DateTime_tx, and the code does no
         * parsing or formatting of them.
         */
        private String mstrDateTime;
        private String mstrErrorClass;
        private String mstrErrorMethod;
        private String mstrErrorDescription;

        public ErrorLogDataRow() {
            super();
        }

        /**
         * The arguments run description, date-time, class, method, which differs from the field
         * order, so callers must follow this order.
         */
        public ErrorLogDataRow(String mstrErrorDescription,
                               String mstrDateTime,
                               String mstrErrorClass,
                               String mstrErrorMethod) {

            super();

            this.mstrErrorDescription = mstrErrorDescription;
            this.mstrDateTime = mstrDateTime;
            this.mstrErrorClass = mstrErrorClass;
            this.mstrErrorMethod = mstrErrorMethod;
        }

        public String getErrorDescription() {return mstrErrorDescription;}

        public String getDateTime() {
            return mstrDateTime;
        }

        public String getErrorClass() {
            return mstrErrorClass;
        }

        public String getErrorMethod() {
            return mstrErrorMethod;
        }

        public void setErrorDescription(String mstrErrorDescription) {this.mstrErrorDescription = mstrErrorDescription;}

        public void setDateTime(String mstrDateTime){
            this.mstrDateTime = mstrDateTime;
        }

        public void setErrorClass(String mstrErrorClass){
            this.mstrErrorClass = mstrErrorClass;
        }

        public void setErrorMethod(String mstrErrormethod){
            this.mstrErrorMethod = mstrErrormethod;
        }

    }
}
