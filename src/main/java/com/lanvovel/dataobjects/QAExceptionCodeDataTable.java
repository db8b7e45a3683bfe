/*
 * Keeps the list of QA exception codes, each one an ID and a name, in t_QAExceptionCode; they are
 * loaded from REST records and read back from a cursor.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanvovel.General;

public class QAExceptionCodeDataTable extends DataTable<QAExceptionCodeDataTable.QAExceptionCodeDataRow>
{
    public static class QAExceptionCodeDataRow extends DataRow
    {

        public QAExceptionCodeDataRow()
        {
            super();
        }

        private String mstrName;

        public String getName()
        {
            return mstrName;
        }

        public void setName(String Name_tx)
        {
            mstrName = Name_tx;
        }

    }

    public QAExceptionCodeDataTable(Context context)
    {
        super(context, QAExceptionCodeDataRow.class);
    }

    @Override
    public void setTableName()
    {
        this.setTableName("QAExceptionCode");
    }

    @Override
    public void populateDataRowByREST(String[] astrData)
    {
        // Needs at least three fields: field 0 is the server ID, 1 the name, and 2 the deleted
        // flag. Shorter records are ignored.
        if(astrData.length > 2)
        {
            QAExceptionCodeDataRow edr = this.newRow();
            // The ID comes from the server rather than being assigned locally, and
            // populateContentValues writes it to _id, so local rows keep the server's key.
            edr.setID(General.getIntFromREST(astrData[0]));
            edr.setName(astrData[1]);

            //the third field flags the code as deleted
            if(General.getBooleanFromREST(astrData[2]) == 1) {
                edr.setEditMode(ecsEditMode.DELETED);
            }

            // Rows flagged as deleted are still added, so they carry the DELETED mark into the
            // later update.
            this.addRow(edr);
        }
    }

    @Override
    public void populateDataRow(QAExceptionCodeDataRow dataRow, Cursor c)
    {
        int iColumn = c.getColumnIndex("_id");
        dataRow.setID(c.getInt(iColumn));

        iColumn = c.getColumnIndex("Name_tx");
        dataRow.setName(c.getString(iColumn));
    }

    @Override
    public void populateContentValues(ContentValues values, QAExceptionCodeDataRow dataRow)
    {
        values.put("_id", dataRow.getID());
        values.put("Name_tx", dataRow.getName());
    }
}
