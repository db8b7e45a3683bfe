/*
 * Base of every table row: carries the database id, a free tag string, and the edit mode that
 * DataTable.update uses to choose between insert, update, delete or skip.
 */
package com.lanvovel.dataobjects;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;

public class DataRow {

    protected SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * 0 means no id yet: DataTable.addRow replaces 0 with a negative temporary id and marks the
     * row ADDED.
     */
    private int mintId = 0;
    /**
     * Starts empty rather than null so DataTable.getRowByTag can call equals on it.
     */
    private String mstrTag = "";
    private ecsEditMode mEditMode = ecsEditMode.UNCHANGED;

    public void setID(int ID) {

        mintId = ID;
    }

    public void setTag(String Tag) {

        mstrTag = Tag;
    }

    public void setEditMode(ecsEditMode editMode) {

        mEditMode = editMode;
    }

    public int getID() {

        return mintId;
    }

    public String getTag() {

        return mstrTag;
    }

    public ecsEditMode getEditMode() {

        return mEditMode;
    }

    /**
     * Gibt den Wert einer bestimmten Eigenschaft zurück
     *
     * @param strName Name der Eigenschaft
     * @return Wert der Eigenschaft. <b>null</b>, wenn nicht gefunden
     */
    public Object GetValue(String strName) {

        Object oReturn = null;

        // getField finds only public fields, including inherited ones; any lookup or access
        // failure prints the stack trace and leaves null as the result.
        try {
            Field myField = this.getClass().getField(strName);
            oReturn = myField.get(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return oReturn;
    }
}
