/*
 * Reads and writes named string settings in t_SystemOption. Instances load rows through the base
 * fill methods and can merge another table's rows by name. The static helpers each build a fresh
 * table and fill it with the rows for one option name; they then either read the first value or
 * change every matching value and call update(). Option names are embedded in the by-name query as
 * escaped SQL literals.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SystemOptionDataTable extends DataTable<SystemOptionDataTable.SystemOptionDataRow>
{
    public static class SystemOptionDataRow extends DataRow
    {
        private String mstrName;
        private String mstrValue;
        private int mintEditable;

        public String getName()
        {
            return mstrName;
        }

        public String getValue()
        {
            return mstrValue;
        }

        public int getEditable() { return mintEditable; }

        public void setName(String name_tx)
        {
            mstrName = name_tx;
        }

        public void setValue(String value_tx)
        {
            mstrValue = value_tx;
        }

        public void setEditable(int editable_in) { mintEditable = editable_in; }
    }

    public SystemOptionDataTable(Context context)
    {
        super(context, SystemOptionDataRow.class);
        // Makes the default query load all options in name order.
        this.setSelectCommand(SELECT_COMMAND);
    }

    private static final String SELECT_COMMAND = "SELECT * FROM t_SystemOption ORDER BY Name_tx ASC";
    /**
     * A prefix that ends in an opening quote: callers append the name with its quotes doubled,
     * then a closing quote, so Driver's gives WHERE Name_tx = 'Driver''s'.
     */
    private static final String SELECT_COMMAND_BY_NAME = "SELECT * FROM t_SystemOption WHERE Name_tx = '";

    @Override
    public void setTableName()
    {
        this.setTableName("SystemOption");
    }

    @Override
    public void populateDataRowByREST(String[] astrData)
    {
        // Field 0 is the name and field 1 the value; Editable_in is left at 0, and no edit mode is
        // set here.
        if (astrData.length >= 2)
        {
            SystemOptionDataRow systemOptionDataRow = newRow();
            systemOptionDataRow.setName(astrData[0]);
            systemOptionDataRow.setValue(astrData[1]);
            addRow(systemOptionDataRow);
        }
    }

    @Override
    public void populateDataRow(SystemOptionDataRow dataRow, Cursor c)
    {
        int iID = c.getColumnIndex("_id");
        int iName = c.getColumnIndex("Name_tx");
        int iValue = c.getColumnIndex("Value_tx");
        int iEditable = c.getColumnIndex("Editable_in");

        dataRow.setID(c.getInt(iID));
        dataRow.setName(c.getString(iName));
        dataRow.setValue(c.getString(iValue));
        dataRow.setEditable(c.getInt(iEditable));
    }

    @Override
    public void populateContentValues(ContentValues values, SystemOptionDataRow dataRow)
    {
        // _id is written as well, so rows keep their IDs when stored.
        values.put("_id", dataRow.getID());
        values.put("Name_tx", dataRow.getName());
        values.put("Value_tx", dataRow.getValue());
        values.put("Editable_in", dataRow.getEditable());
    }

    public SystemOptionDataRow getByName(String name)
    {
        // A linear scan that returns the first row whose name matches exactly, or null when none
        // does.
        for (SystemOptionDataRow r : getRows())
        {
            if (r.getName().equals(name))
            {
                return r;
            }
        }
        return null;
    }

    public void mergeByName(SystemOptionDataTable systemOptionDataTable)
    {
        for (SystemOptionDataRow r : systemOptionDataTable.getRows())
        {
            // Matching rows take the incoming value and are marked CHANGED. Unknown names are
            // marked ADDED and added using the incoming row object itself, not a copy.
            SystemOptionDataRow row = getByName(r.getName());
            if (row != null)
            {
                row.setEditMode(ecsEditMode.CHANGED);
                row.setValue(r.getValue());
            }
            else
            {
                r.setEditMode(ecsEditMode.ADDED);
                addRow(r);
            }
        }
    }

    public static String getOptionValue(Context context, String option)
    {
        SystemOptionDataTable systemOptionDataTable = new SystemOptionDataTable(context);
        //quotes in the name are doubled so it stays a single SQL string literal
        systemOptionDataTable.fill(SELECT_COMMAND_BY_NAME + String.valueOf(option).replace("'", "''") + "'");

        // Returns the first row's value. With no match the loop never runs and null is returned,
        // which safeGetOptionValue turns into an empty string.
        for (SystemOptionDataRow systemOptionDataRow : systemOptionDataTable.getRows())
        {
            return systemOptionDataRow.getValue();
        }
        return null;
    }

    public static String safeGetOptionValue(Context context, String option)
    {
        //basically the same as getOptionValue, but will provide a non-null value in that event
        String value = null;
        value = getOptionValue(context, option);
        return value == null ? "" : value; //Make empty string if it couldn't find it
    }

    public static boolean setOptionValue(Context context, String option, String newValue)
    {
        SystemOptionDataTable systemOptionDataTable = new SystemOptionDataTable(context);
        //quotes in the name are doubled so it stays a single SQL string literal
        systemOptionDataTable.fill(SELECT_COMMAND_BY_NAME + String.valueOf(option).replace("'", "''") + "'");
        // Every row with this name gets the new value. When no such row exists nothing is added,
        // and the result of update() is returned either way.
        for (SystemOptionDataRow systemOptionDataRow : systemOptionDataTable.getRows())
        {
            systemOptionDataRow.setValue(newValue);
            systemOptionDataRow.setEditMode(ecsEditMode.CHANGED);
        }
        return systemOptionDataTable.update();
    }
}
