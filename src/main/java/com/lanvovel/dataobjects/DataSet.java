/*
 * Groups several DataTables and their relations so they can be loaded together and saved in one
 * SQLite transaction. Subclasses add their tables in setupTables, which the constructor calls
 * after creating the empty lists. fill then loads each table in list order, and update writes them
 * in that same order.
 */
package com.lanvovel.dataobjects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lanvovel.dataexchange.MasterDatabase;

import java.util.Vector;

public abstract class DataSet {

    protected Context mContext;
    private Vector<DataTable<?>> mTables;
    private Vector<Relation<?, ?>> mRelations;

    public Context getContext() {

        return mContext;
    }

    public Vector<DataTable<?>> getTables() {

        return mTables;
    }

    public Vector<Relation<?, ?>> getRelations() {

        return mRelations;
    }

    public void setTables(Vector<DataTable<?>> Tables) {

        mTables = Tables;
    }

    public void setRelations(Vector<Relation<?, ?>> Relations) {

        mRelations = Relations;
    }

    public DataSet(Context context) {

        mContext = context;
        mTables = new Vector<DataTable<?>>();
        mRelations = new Vector<Relation<?, ?>>();
        // Runs last so the lists already exist when the subclass adds its tables to them.
        this.setupTables();
    }

    protected abstract void setupTables();

    public void fill() {

        for (DataTable<?> t : mTables) {
            t.fill();
        }
    }

    public DataTable<?> getTableByName(String strName) {

        // Returns the first table whose name matches exactly, or null.
        for (DataTable<?> t : mTables) {
            if (t.getTableName().equals(strName))
                return t;
        }
        return null;
    }

    /**
     * Writes all tables in one transaction. The first failing table stops the loop.
     * setTransactionSuccessful is then skipped, so endTransaction rolls back every table's writes,
     * and every row gets back the id and edit mode it had, so that the next update saves it again.
     */
    public boolean update() {

        MasterDatabase myDb = null;
        SQLiteDatabase myDatabase = null;
        boolean blnOK = true;
        Vector<Object[]> vecRowsBefore = new Vector<Object[]>();

        // The snapshot is taken before any write because DataTable.update changes each saved row's
        // id and edit mode as it goes. For example, a row with id -2 becomes its inserted rowid
        // with UNCHANGED.
        for (DataTable<?> theTable : this.mTables) {
            for (Object theRow : theTable.getRows()) {
                vecRowsBefore.add(new Object[]{theRow, ((DataRow) theRow).getID(), ((DataRow) theRow).getEditMode()});
            }
        }

        myDb = new MasterDatabase(mContext);
        myDatabase = myDb.getWritableDatabase();
        // If no writable database is returned, nothing is written and the result stays true.
        if (myDatabase != null) {
            myDatabase.beginTransaction();
            for (DataTable<?> theTable : this.mTables) {
                if (blnOK) {
                    blnOK = theTable.update(myDatabase);
                }
                if (!blnOK)
                    break;
            }
            if (blnOK) {
                myDatabase.setTransactionSuccessful();
            } else {
                for (Object[] rowBefore : vecRowsBefore) {
                    ((DataRow) rowBefore[0]).setID((Integer) rowBefore[1]);
                    ((DataRow) rowBefore[0]).setEditMode((ecsEditMode) rowBefore[2]);
                }
            }
            myDatabase.endTransaction();
            // The database handle is closed after every attempt, whether the transaction was
            // committed or rolled back.
            myDatabase.close();
        }
        myDb.close();
        return blnOK;
    }
}
