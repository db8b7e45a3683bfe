/*
 * Generic base for a cached table: keeps a list of row objects for one SQLite table, named t_ plus
 * the subclass's name, and moves them between the database, REST text and memory. Subclasses
 * supply the name, map columns in populateDataRow and populateContentValues, and map REST fields
 * in populateDataRowByREST. fill replaces the list from a query and marks every row UNCHANGED.
 * addRow, replaceContents and the REST import set edit modes, and update then inserts, updates or
 * deletes each row by its mode and refreshes ids and modes to match the database.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanvovel.General;
import com.lanvovel.dataexchange.MasterDatabase;

import java.util.Vector;

public abstract class DataTable<Type> {

    private Vector<Type> mDataRows = new Vector<Type>();
    private String mstrTableName;
    private String mstrSelectCommand;
    private String mstrSelectCommandRecordCount;
    private String mstrSelectCommandID;
    /**
     * Next temporary id for rows added without one. It counts down from -1 so these ids stay apart
     * from stored ones, and update takes a negative id to mean the row was never inserted.
     */
    private int mintNewRowID = -1;
    private Class<?> mRowClass;

    protected Context mContext;

    public DataTable(Context context, Class<?> rowClass) {

        mContext = context;
        mRowClass = rowClass;
        // The subclass must set the name here, before the three SELECT statements below are built
        // from it.
        setTableName();
        mstrSelectCommand = "SELECT * FROM t_" + mstrTableName;
        mstrSelectCommandID = "SELECT * FROM t_" + mstrTableName + " WHERE _id = ";
        mstrSelectCommandRecordCount = "SELECT COUNT(*) AS Count_in FROM t_" + mstrTableName;
    }

    public abstract void setTableName();

    public abstract void populateDataRow(Type myNewEntry, Cursor myCursor);

    public abstract void populateDataRowByREST(String[] strArray);

    public abstract void populateContentValues(ContentValues myValues, Type myEntry);

    public Vector<Type> getRows() {

        return mDataRows;
    }

    public String getTableName() {

        return mstrTableName;
    }

    public void setRows(Vector<Type> Rows) {

        mDataRows = Rows;
    }

    public void setTableName(String TableName) {

        mstrTableName = TableName;
    }

    public void setSelectCommand(String strCommand) {

        mstrSelectCommand = strCommand;
    }

    public Type newRow() {

        // Creates a row through the row class's public no-argument constructor; on failure it
        // prints the stack trace and returns null.
        try {
            return (Type) mRowClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gib den Inhalt der Tabelle frei
     */
    public void clear() {

        mDataRows.clear();
    }

    public void addRow(Type myEntry) {

        mDataRows.add(myEntry);
        // Only rows without an id count as new: the first three such rows get -1, -2 and -3. clear
        // does not reset the counter, so later rows keep counting down. Rows that already have an
        // id keep whatever edit mode they had.
        if (((DataRow) myEntry).getID() == 0) {
            ((DataRow) myEntry).setID(mintNewRowID);
            mintNewRowID--;
            ((DataRow) myEntry).setEditMode(ecsEditMode.ADDED);
        }
    }

    public int getRowCount() {

        return mDataRows.size();
    }

    public Type getRowByPosition(int intPosition) {

        // Out-of-range positions return null rather than throwing.
        if (intPosition >= 0 && intPosition < mDataRows.size()) {
            return mDataRows.get(intPosition);
        } else {
            return null;
        }
    }

    public Type getRowByTag(String Tag) {

        for (Type myEntry : mDataRows) {
            if (((DataRow) myEntry).getTag().equals(Tag)) {
                return myEntry;
            }
        }
        return null;
    }

    public Type getRowById(int intID) {

        for (Type myEntry : mDataRows) {
            if (((DataRow) myEntry).getID() == intID) {
                return myEntry;
            }
        }
        return null;
    }

    public void setEditMode(ecsEditMode EditMode) {

        // The raw cast lets the row list be walked as DataRow; like the other casts in this class,
        // it relies on every row extending DataRow.
        for (DataRow myRow : (Vector<DataRow>) (Vector) getRows()) {
            myRow.setEditMode(EditMode);
        }
    }

    public void replaceContents(DataTable<Type> myTableNew) {

        // Merges rows by id. A matching old row is removed and the new one appended at the end,
        // marked CHANGED unless it arrives DELETED. An unmatched row is appended as ADDED, and an
        // unmatched DELETED row is dropped. Example: old ids 1 and 2 merged with new ids 2 and 3
        // give 1, 2 (CHANGED), 3 (ADDED).
        for (Type myRowNew : myTableNew.getRows()) {
            Boolean blnFound = false;
            for (Type myRowOld : this.getRows()) {
                if (((DataRow)myRowOld).getID() == ((DataRow) myRowNew).getID()) {
                    // Removing during iteration works here only because the break below ends the
                    // loop before the iterator advances.
                    this.getRows().remove(myRowOld);
                    this.addRow(myRowNew);
                    if (((DataRow) myRowNew).getEditMode() != ecsEditMode.DELETED) {
                        ((DataRow) myRowNew).setEditMode(ecsEditMode.CHANGED);
                    }
                    blnFound = true;
                    break;
                }
            }
            if (!blnFound) {
                if (((DataRow) myRowNew).getEditMode() != ecsEditMode.DELETED) {
                    this.addRow(myRowNew);
                    ((DataRow) myRowNew).setEditMode(ecsEditMode.ADDED);
                }
            }
        }
    }

    /**
     * Writes every row whose mode is not UNCHANGED through the caller's database and keeps going
     * after a failed row, so the rest are still attempted. The result is false if any row failed,
     * and failed rows keep their mode.
     */
    public boolean update(SQLiteDatabase mySQLiteDataBase) {

        ContentValues cvTemp;
        boolean blnOK = true;

        for (Type theEntry : this.getRows()) {
            if (((DataRow) theEntry).getEditMode() != ecsEditMode.UNCHANGED) {
                cvTemp = new ContentValues();
                this.populateContentValues(cvTemp, theEntry);

                // A CHANGED row with a negative id was never inserted, so it is inserted instead
                // of updated.
                if (((DataRow) theEntry).getEditMode() == ecsEditMode.CHANGED) {
                    if (((DataRow) theEntry).getID() < 0) {
                        ((DataRow) theEntry).setEditMode(ecsEditMode.ADDED);
                    }
                }
                switch (((DataRow) theEntry).getEditMode()) {
                    case ADDED:
                        try {
                            // A negative temporary _id is dropped so SQLite assigns the rowid; the
                            // returned rowid replaces the row's id, so -2 might become 17.
                            if (cvTemp.containsKey("_id") && cvTemp.getAsLong("_id") < 0) {
                                cvTemp.remove("_id");
                            }
                            int rowid = Integer.parseInt(Long.toString(mySQLiteDataBase.insertOrThrow("t_" + this.getTableName(), null, cvTemp)));
                            ((DataRow) theEntry).setID(rowid);
                            ((DataRow) theEntry).setEditMode(ecsEditMode.UNCHANGED);
                        } catch (SQLException e) {
                            General.logError(mContext, e, "DataTable", "AddEntry");
                            blnOK = false;
                        }
                        break;
                    case CHANGED:
                        try {
                            String where = "_id = ?";
                            String[] whereArgs = {String.valueOf(((DataRow) theEntry).getID())};
                            mySQLiteDataBase.update("t_" + this.getTableName(), cvTemp, where, whereArgs);
                            ((DataRow) theEntry).setEditMode(ecsEditMode.UNCHANGED);
                        } catch (SQLException e) {
                            General.logError(mContext, e, "DataTable", "UpdateEntry");
                            blnOK = false;
                        }
                        break;
                    case DELETED:
                        try {
                            String where = "_id = ?";
                            String[] whereArgs = {String.valueOf(((DataRow) theEntry).getID())};
                            // Deleted rows stay in the list, now UNCHANGED, so a later update does
                            // not delete them again.
                            mySQLiteDataBase.delete("t_" + this.getTableName(), where, whereArgs);
                            ((DataRow) theEntry).setEditMode(ecsEditMode.UNCHANGED);
                        } catch (SQLException e) {
                            General.logError(mContext, e, "DataTable", "DeleteEntry");
                            blnOK = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return blnOK;
    }

    /**
     * Standalone save: opens its own database and writes without a transaction, so rows written
     * before a failure stay written. It returns false if no database is available.
     */
    public boolean update() {

        MasterDatabase myDb = null;
        SQLiteDatabase myDatabase = null;
        boolean blnOK = false;

        myDb = new MasterDatabase(mContext);
        myDatabase = myDb.getWritableDatabase();
        if (myDatabase != null) {
            blnOK = update(myDatabase);
            myDatabase.close();
        }
        myDb.close();
        return blnOK;
    }

    public void fill() {

        fill(mstrSelectCommand);
    }

    /**
     * The id is appended to the WHERE clause, so fill(7) reads only the row with _id 7.
     */
    public void fill(int intID) {

        fill(mstrSelectCommandID + ((Integer) intID).toString());
    }

    public void fillSorted(String Sort) {

        fill(mstrSelectCommand + " ORDER BY " + Sort);
    }

    /**
     * Filter and sort are inserted verbatim, so each must be a valid SQL fragment.
     */
    public void fill(String OurFilter, String Sort) {

        fill(mstrSelectCommand + " WHERE " + OurFilter + " ORDER BY " + Sort);
    }

    /**
     * Füllt die Tabelle mit Werten aus der Datenbank
     *
     * @param strSQL SQL-Statement mit dem die Daten geholt werden
     */
    public void fill(String strSQL) {

        MasterDatabase myDb = null;
        SQLiteDatabase myDatabase = null;
        Cursor myCursor = null;

        // If the query throws, the error is logged and the loaded rows stay as they were; if
        // populating fails, the list is emptied.
        myDb = new MasterDatabase(mContext);
        myDatabase = myDb.getReadableDatabase();
        if (myDatabase != null) {
            try {
                myCursor = myDatabase.rawQuery(strSQL, null);
            } catch (SQLException e) {
                General.logError(mContext, e, "DataTable", "fill");
            }
            if (myCursor != null) {
                try {
                    populateDataTable(myCursor);
                    // Needed because addRow marks rows loaded with id 0 as ADDED; after a fill
                    // every row matches the database.
                    this.setEditMode(ecsEditMode.UNCHANGED);
                } catch (Exception e) {
                    General.logError(mContext, e, "DataTable", "fill");
                    this.mDataRows.clear();
                }
                myCursor.close();
            }
            myDatabase.close();
        }
        myDb.close();
    }

    public int retrieveRecordCount() {

        // Counts rows in the database table, not the loaded ones.
        return (int) MasterDatabase.executeScalar(mContext, mstrSelectCommandRecordCount, "Count_in",
                                                    MasterDatabase.SQLiteDataType.INT);
    }

    private void populateDataTable(Cursor cursor) {

        Type myNewEntry;

        this.getRows().clear();
        if (cursor != null) {
            // On an empty cursor isAfterLast is true at once, so the table ends up empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                myNewEntry = this.newRow();
                ((DataRow) myNewEntry).setID(cursor.getInt(cursor.getColumnIndex("_id")));
                populateDataRow(myNewEntry, cursor);
                this.addRow(myNewEntry);
                cursor.moveToNext();
            }
        }
    }

    public void importREST(String RESTString) {

        String[] strRows;
        String[] strFields;

        // Rohdaten in Zeilen (~) und Felder (|) auftrennen
        strRows = RESTString.split("~");
        if (strRows.length != 0) {
            for (String strRow : strRows) {
                strFields = strRow.split("\\|", -1);
                this.populateDataRowByREST(strFields);
            }
        }
    }
}
