/*
 * Maps t_Driver rows between database cursors, REST string arrays and ContentValues for the
 * DataTable base. Each DriverDataRow holds one driver's branch, login, password, lock flag, device
 * ID and branch code. Rows are loaded by device ID through fillByDeviceID, by integer through fill
 * in the static helpers, or from REST arrays. They are written back through populateContentValues,
 * whose column names must match those read in populateDataRow. Lookups and the spinner builder
 * only scan the rows the table already holds.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanvovel.General;

public class DriverDataTable
        extends DataTable<DriverDataTable.DriverDataRow> {

    /**
     * The string ends just after an opening quote, so it cannot run alone; fillByDeviceID appends
     * the escaped ID and the closing quote.
     */
    private static final String SELECT_COMMAND_DEVICE_ID = "SELECT * FROM t_Driver WHERE DeviceID_tx = '";

    public DriverDataTable(Context context) {

        super(context, DriverDataRow.class);

    }

    public void fillByDeviceID(String mstrDeviceID) {

        // single quotes are doubled so the value stays inside the SQL literal
        fill(SELECT_COMMAND_DEVICE_ID + (mstrDeviceID == null ? null : mstrDeviceID.replace("'", "''")) + "'");

    }

    @Override
    public void setTableName() {

        this.setTableName("Driver");
    }


    @Override
    public void populateDataRowByREST(String[] arrstrValues) {

        DriverDataRow driverDataRow;

        // Arrays shorter than eight values are skipped without error and extra values are ignored.
        // The expected order is ID, branch, login, password, lock flag, device ID, deleted flag,
        // branch code.
        if (arrstrValues.length >= 8) {

            driverDataRow = newRow();
            // A non-numeric ID makes Integer.parseInt throw NumberFormatException, so addRow is
            // never reached for that array.
            driverDataRow.setID(Integer.parseInt(arrstrValues[0]));
            driverDataRow.setBranch(General.getIntFromREST(arrstrValues[1]));
            driverDataRow.setDeviceLogin(arrstrValues[2]);
            driverDataRow.setDevicePassword(arrstrValues[3]);
            driverDataRow.setDeviceLocked(General.getBooleanFromREST(arrstrValues[4]));
            driverDataRow.setDeviceID(arrstrValues[5]);
            // A deleted flag of 1 marks the row DELETED, but the row is still passed to addRow
            // together with its other values.
            if (General.getBooleanFromREST(arrstrValues[6]) == 1){
                driverDataRow.setEditMode(ecsEditMode.DELETED);
            }
            driverDataRow.setBranchCode(arrstrValues[7]);
            addRow(driverDataRow);
        }
    }

    @Override
    public void populateDataRow(DriverDataRow driverDataRow, Cursor curValues) {

        // These column names must match the ones populateContentValues writes, because
        // getColumnIndex returns -1 for a missing column. The REST deleted flag is not stored in
        // any column, so it is not read back here.
        driverDataRow.setID(curValues.getInt(curValues.getColumnIndex("_id")));
        driverDataRow.setBranch(curValues.getInt(curValues.getColumnIndex("fk_Branch_in")));
        driverDataRow.setDeviceID(curValues.getString(curValues.getColumnIndex("DeviceID_tx")));
        driverDataRow.setDeviceLocked(curValues.getInt(curValues.getColumnIndex("DeviceLocked_in")));
        driverDataRow.setDeviceLogin(curValues.getString(curValues.getColumnIndex("DeviceLogin_tx")));
        driverDataRow.setDevicePassword(curValues.getString(curValues.getColumnIndex("DevicePassword_tx")));
        driverDataRow.setBranchCode(curValues.getString(curValues.getColumnIndex("BranchCode_tx")));
    }


    @Override
    public void populateContentValues(ContentValues cvValues, DriverDataRow driverDataRow) {

        // Writes the same seven columns that populateDataRow reads, including _id, so a stored row
        // keeps the ID it received from REST or from the cursor.
        cvValues.put("_id", driverDataRow.getID());
        cvValues.put("fk_Branch_in", driverDataRow.getBranch());
        cvValues.put("DeviceID_tx", driverDataRow.getDeviceID());
        cvValues.put("DeviceLocked_in", driverDataRow.getDeviceLocked());
        cvValues.put("DeviceLogin_tx", driverDataRow.getDeviceLogin());
        cvValues.put("DevicePassword_tx", driverDataRow.getDevicePassword());
        cvValues.put("BranchCode_tx", driverDataRow.getBranchCode());
    }


    public General.SpinnerItem[] getDeviceLoginSpinnerItemArray() {

        General.SpinnerItem aryspnitmReturn[];

        // The array has one extra slot for the blank entry at index 0, whose value is "-1", and
        // rows fill index 1 onward in getRows order. For example, with drivers 7 and 9 the length
        // is 3: the blank/-1 entry, then login/"7", then login/"9".
        aryspnitmReturn = new General.SpinnerItem[getRowCount() + 1];
        aryspnitmReturn[0] = new General.SpinnerItem();
        aryspnitmReturn[0].setSpinnerText("");
        aryspnitmReturn[0].setValue(Integer.toString(-1));

        int intItemIDCount = 0;
        for (DriverDataRow driverDataRow : getRows()) {
            intItemIDCount = intItemIDCount + 1;
            aryspnitmReturn[intItemIDCount] = new General.SpinnerItem();
            aryspnitmReturn[intItemIDCount].setSpinnerText(driverDataRow.getDeviceLogin());
            aryspnitmReturn[intItemIDCount].setValue(((Integer) (driverDataRow.getID())).toString());
        }
        return aryspnitmReturn;

    }

    /**
     * A linear scan that returns the first row whose device ID equals mstrID, or null when none
     * matches or the table is empty.
     */
    public DriverDataRow getRowByDeviceID(String mstrID) {

        for (DriverDataRow driverDataRow : getRows()) {
            if (driverDataRow.getDeviceID().equals(mstrID)) {
                return driverDataRow;
            }
        }
        return null;
    }

    /**
     * Works the same way as getRowByDeviceID but matches on the login text; the first match wins
     * when logins repeat.
     */
    public DriverDataRow getRowByDeviceLogin(String mstrDeviceLogin) {

        for (DriverDataRow driverDataRow : getRows()) {
            if (driverDataRow.getDeviceLogin().equals(mstrDeviceLogin)) {
                return driverDataRow;
            }
        }
        return null;
    }

    // region getDriverPassword
    public static String getDriverPassword(Context context, int mintID){

        // Each call builds and fills its own table from the integer, then reads only the first
        // row, because the loop returns on its first pass. An empty result gives "" rather than
        // null.
        DriverDataTable dttDriver = new DriverDataTable(context);
        dttDriver.fill(mintID);

        for (DriverDataRow driverDataRow : dttDriver.getRows()) {
            return driverDataRow.getDevicePassword();
        }

        return "";
    }
    // endregion

    // region getDriverBranchCode
    public static String getDriverBranchCode(Context context, int mintID){

        // Follows the same pattern as getDriverPassword but returns the first row's branch code,
        // or "" when no row is loaded.
        DriverDataTable dttDriver = new DriverDataTable(context);
        dttDriver.fill(mintID);

        for (DriverDataRow driverDataRow : dttDriver.getRows()) {
            return driverDataRow.getBranchCode();
        }

        return "";
    }
    // endregion

    // region getDriverLogin
    public static String getDriverLogin(Context context, int mintID){

        // Follows the same pattern again and returns the first row's login, or "" when no row is
        // loaded.
        DriverDataTable dttDriver = new DriverDataTable(context);
        dttDriver.fill(mintID);

        for (DriverDataRow driverDataRow : dttDriver.getRows()) {
            return driverDataRow.getDeviceLogin();
        }

        return "";
    }
    // endregion

    public static class DriverDataRow extends DataRow {

        private int mintBranch;
        private String mstrDeviceLogin;
        private String mstrDevicePassword;
        /**
         * The lock flag is held as an int, the form stored in DeviceLocked_in and returned by
         * General.getBooleanFromREST.
         */
        private int mintDeviceLocked;
        private String mstrDeviceID;
        private String mstrBranchCode;

        public DriverDataRow() {
            super();
        }

        /**
         * Sets five fields only; the branch code stays null and the ID is not set here.
         */
        public DriverDataRow(int mintBranch,
                             String mstrDeviceLogin,
                             String mstrDevicePassword,
                             int mintDeviceLocked,
                             String mstrDeviceID) {

            super();

            this.mintBranch = mintBranch;
            this.mstrDeviceLogin = mstrDeviceLogin;
            this.mstrDevicePassword = mstrDevicePassword;
            this.mintDeviceLocked = mintDeviceLocked;
            this.mstrDeviceID = mstrDeviceID;
        }

        public int getBranch() {
            return mintBranch;
        }

        public String getDeviceLogin() {
            return mstrDeviceLogin;
        }

        public String getDevicePassword() {
            return mstrDevicePassword;
        }

        public int getDeviceLocked() {
            return mintDeviceLocked;
        }

        public String getDeviceID() {
            return mstrDeviceID;
        }

        public String getBranchCode() {
            return mstrBranchCode;
        }

        public void setBranch(int mintBranch){
            this.mintBranch = mintBranch;
        }

        public void setDeviceLogin(String mstrDeviceLogin){
            this.mstrDeviceLogin = mstrDeviceLogin;
        }

        public void setDevicePassword(String mstrDevicePassword){
            this.mstrDevicePassword = mstrDevicePassword;
        }

        public void setDeviceLocked(int mintDeviceLocked){
            this.mintDeviceLocked = mintDeviceLocked;
        }

        public void setDeviceID(String mstrDeviceID){
            this.mstrDeviceID = mstrDeviceID;
        }

        public void setBranchCode(String mstrBranchCode){
            this.mstrBranchCode = mstrBranchCode;
        }
    }
}
