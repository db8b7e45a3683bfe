/*
 * Loads and stores t_Email rows, each an email address with an optional branch code, through the
 * DataTable base. fillByBranchCode selects the addresses for one branch together with those that
 * have no branch. REST arrays and cursors fill EmailDataRow objects, and populateContentValues
 * writes them back under the same column names. getSpinnerItemArray turns the loaded rows into
 * spinner entries keyed by row ID.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanvovel.General;

public class EmailDataTable
        extends DataTable<EmailDataTable.EmailDataRow> {

    /**
     * Rows whose branch code is null, empty or only trailing spaces match every branch. The string
     * stops inside an open literal, which fillByBranchCode closes.
     */
    private final String SELECT_COMMAND_BY_BRANCH_CODE =
            "SELECT * FROM t_Email WHERE BranchCode_tx IS NULL OR RTRIM(BranchCode_tx) = '' OR RTRIM(BranchCode_tx) = '";

    public EmailDataTable(Context context) {

        super(context, EmailDataRow.class);

    }


    /**
     * A null branch code becomes empty, so only rows without a branch match. SQLite sorts NULL
     * lowest and '' below any non-empty text, so DESC lists the branch's own addresses before the
     * shared ones.
     */
    public void fillByBranchCode(String mstrBranchCode) {

        // single quotes are doubled so the value stays inside the SQL literal
        fill(SELECT_COMMAND_BY_BRANCH_CODE + (mstrBranchCode == null ? "" : mstrBranchCode).trim().replace("'", "''") + "' ORDER BY BranchCode_tx DESC" );
    }

    @Override
    public void setTableName() {

        this.setTableName("Email");
    }


    @Override
    public void populateDataRowByREST(String[] arrstrValues) {

        EmailDataRow emailDataRow;

        // An array needs at least the ID, email, deleted flag and branch code; shorter arrays are
        // dropped silently. A flag of 1 marks the row DELETED, but the row is still added.
        if (arrstrValues.length >= 4) {

            emailDataRow = newRow();

            emailDataRow.setID(Integer.parseInt(arrstrValues[0]));

            emailDataRow.setEmail(arrstrValues[1]);
            if (General.getBooleanFromREST(arrstrValues[2]) == 1){
                emailDataRow.setEditMode(ecsEditMode.DELETED);
            }
            emailDataRow.setBranchCode(arrstrValues[3]);
            addRow(emailDataRow);
        }
    }


    @Override
    public void populateDataRow(EmailDataRow emailDataRow, Cursor curValues) {

        // Reads the same three columns that populateContentValues writes, so the names must stay
        // in step.
        emailDataRow.setID(curValues.getInt(curValues.getColumnIndex("_id")));
        emailDataRow.setEmail(curValues.getString(curValues.getColumnIndex("Email_tx")));
        emailDataRow.setBranchCode(curValues.getString(curValues.getColumnIndex("BranchCode_tx")));
    }


    @Override
    public void populateContentValues(ContentValues cvValues, EmailDataRow emailDataRow) {
        cvValues.put("_id", emailDataRow.getID());
        cvValues.put("Email_tx", emailDataRow.getEmail());
        cvValues.put("BranchCode_tx", emailDataRow.getBranchCode());
    }

    public General.SpinnerItem[] getSpinnerItemArray(String mstrFirstItemText) {

        General.SpinnerItem aryspnitmReturn[];

        // intRows is 1 when a caption follows the blank entry and 0 otherwise; it serves as both
        // the caption's index and the offset before the data rows. With caption "Pick" and three
        // rows, the length is 5: blank/-1 at 0, "Pick" at 1 with no value set, and emails at 2 to
        // 4.
        int intRows = 1;
        int intRowCalculation = this.getRowCount() + 2;
        // mstrFirstItemText must not be null, since equals is called on it.
        if (mstrFirstItemText.equals("")){
            intRows = 0;
            intRowCalculation = this.getRowCount() + 1;
        }
        aryspnitmReturn = new General.SpinnerItem[intRowCalculation];
        aryspnitmReturn[0] = new General.SpinnerItem();
        aryspnitmReturn[0].setSpinnerText("");
        aryspnitmReturn[0].setValue(Integer.toString(-1));
        if (intRows == 1) {
            aryspnitmReturn[intRows] = new General.SpinnerItem();
            aryspnitmReturn[intRows].setSpinnerText(mstrFirstItemText);
        }

        int intItemIDCount = intRows;

        for (EmailDataRow emailDataRow : getRows()) {
            // Moves to the next slot before writing, so the first row lands at intRows + 1.
            intItemIDCount = ++intItemIDCount;
            aryspnitmReturn[intItemIDCount] = new General.SpinnerItem();
            aryspnitmReturn[intItemIDCount].setSpinnerText(emailDataRow.getEmail());
            aryspnitmReturn[intItemIDCount].setValue(Long.toString(emailDataRow.getID()));
        }
        return aryspnitmReturn;

    }

    /**
     * Passes an empty caption, so the result holds only the blank/-1 entry followed by one entry
     * per row.
     */
    @SuppressWarnings("unused")
    public General.SpinnerItem[] getSpinnerItemArray() {
        return getSpinnerItemArray("");
    }

    public static class EmailDataRow extends DataRow {

        private String mstrEmail;
        private String mstrBranchCode;

        public String getEmail() {
            return mstrEmail;
        }
        public String getBranchCode() {
            return mstrBranchCode;
        }

        public void setEmail(String mstrEmail) {
            this.mstrEmail = mstrEmail;
        }
        public void setBranchCode(String mstrBranchCode) { this.mstrBranchCode = mstrBranchCode; }

    }
}
