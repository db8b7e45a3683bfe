/*
 * Records a night-out entry for the signed-in driver and saves it to the local night-out table.
 * setControlReferences creates mCalendar, and initialize then puts today's date into the date
 * field. Tapping the date field opens a picker that writes only today or a later date back into
 * the field. Sending reads the field text, not mCalendar, and adds one new row. Edits to comments
 * or location set mblnEditMode, and onBackPressed checks it before discarding them.
 */
package com.lanvovel.forms;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.NightOutDataTable;
import com.lanvovel.dataobjects.ecsEditMode;

import fargosystems.otg.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NightOutForm extends com.lanvovel.forms.Form {

    /**
     * The same pattern is read back by position in saveNightout, so changing it here means
     * changing those substring offsets too.
     */
    private static final String DATE_DISPLAY_FORMAT = "dd/MM/yyyy";
    private EditText txtDate;
    private EditText txtReference;
    private EditText txtComments;
    private EditText txtLocation;
    private Button btnSave;
    private Calendar mCalendar;
    private Button btnBack;
    /**
     * Replaced with a fresh row on every save and never read back.
     */
    private NightOutDataTable.NightOutDataRow mdrNightOut = null;
    /**
     * Becomes true on the first change to comments or location and never goes back to false.
     */
    private boolean mblnEditMode = false;
    static String strSendError;

    @Override
    public void setupEventHandlers() {
        setupButtonClickEventHandler(R.id.cmd_nightout_send);
        // The date field gets a touch handler so that a tap opens the picker. It also gets a
        // text-changed handler, but onTextChanged has no case for it, so date changes never mark
        // the form as edited.
        setupEditTextOnTouchEventHandler(R.id.txt_nightout_datetime);
        setupTextChangedEventHandler(R.id.txt_nightout_datetime);
        setupTextChangedEventHandler(R.id.txt_nightout_comments);
        setupTextChangedEventHandler(R.id.txt_nightout_location);
        setupButtonClickEventHandler(R.id.cmd_back);


    }

    @Override
    public void setContentView() {
        try {
            setContentView(R.layout.f_nightout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        // Keeps the keyboard hidden on entry, so the date field is filled through the picker
        // rather than by typing.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Depends on mCalendar and txtDate already being assigned by setControlReferences.
        setTodaysDateAsDefault();
    }

    @Override
    public boolean onEditTextTouched(int viewID, MotionEvent motionEvent) {
        // Reacting only to ACTION_DOWN opens one picker per tap, where the ACTION_UP of the same
        // tap would otherwise open a second.
        if (viewID == R.id.txt_nightout_datetime && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            showDatePicker().show();
        }
        return false;
    }

    @Override
    public void onButtonClicked(int viewID) {
        switch (viewID) {
            case R.id.cmd_nightout_send:
                sendNightout();
                break;
            case R.id.txt_nightout_datetime:
                showDatePicker().show();
            case R.id.cmd_back:
                goBack();
                break;
        }
    }

    private void goBack() {
        // Goes through onBackPressed, so unsaved comments or location ask before they are
        // discarded.
        onBackPressed();
    }

    private void sendNightout() {
        // The confirmation appears and the form closes only when the table update reports success;
        // on failure the form stays open with its entries intact.
        if (saveNightout()) {
            General.shout(this, getString(R.string.Nightout_Sent));
            finish();
        }
    }

    @Override
    protected void setControlReferences() {
        txtDate = (EditText) findViewById(R.id.txt_nightout_datetime);
        txtReference = (EditText) findViewById(R.id.txt_nightout_reference);
        txtComments = (EditText) findViewById(R.id.txt_nightout_comments);
        txtLocation = (EditText) findViewById(R.id.txt_nightout_location);
        btnSave = (Button) findViewById(R.id.cmd_nightout_send);
        // The instance keeps the current time of day, and onDateSet's date check relies on that.
        mCalendar = Calendar.getInstance();
        btnBack = (Button) findViewById(R.id.cmd_back);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Returns a new date picker whatever dialog id is asked for.
        return showDatePicker();
    }

    private DatePickerDialog showDatePicker() {
        // Each call builds a new dialog that opens on the date mCalendar currently holds.
        return new DatePickerDialog(
                this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Date todaysDate = new Date();
                        // Date(int,int,int) takes the 1900-based year that getYear returns, so no
                        // +1900 is needed here, and the result is today at midnight.
                        Date currentDate = new Date(todaysDate.getYear(),todaysDate.getMonth(),todaysDate.getDate());
                        // mCalendar takes the picked date even when the check below rejects it, so
                        // the next picker opens on that date. Picking today passes: mCalendar
                        // keeps the time of day from getInstance, which is later than midnight, so
                        // the difference is negative. Picking yesterday gives a positive
                        // difference, and the field keeps its old text.
                        mCalendar.set(Calendar.YEAR, year);
                        mCalendar.set(Calendar.MONTH, monthOfYear);
                        mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // Only today or a future date is shown in the date field
                        if(((currentDate.getTime() - mCalendar.getTimeInMillis())<= 0)){
                            updateDateButtonText();
                        }
                    }},

                mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH)
        );
    }


    private void updateDateButtonText() {
        // Formats with the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_DISPLAY_FORMAT);
        String dateForButton = sdf.format(mCalendar.getTime());
        txtDate.setText(dateForButton);
    }

    private boolean saveNightout() {
        NightOutDataTable dt = new NightOutDataTable(this);
        // Saving relies on the field holding exactly the dd/MM/yyyy layout: year at characters 6
        // to 9, month at 3 to 4, day at 0 to 1. Shorter text makes substring throw.
        String displayDate = txtDate.getText().toString();
        // dd/MM/yyyy -> yyyy-MM-dd
        String dbDate = displayDate.substring(6, 10) + "-" + displayDate.substring(3, 5) + "-" + displayDate.substring(0, 2);
        String location = txtLocation.getText().toString();
        String reference = txtReference.getText().toString();
        String comments = txtComments.getText().toString();

        // Every send adds a new row marked ADDED, and update() reports whether it was stored.
        mdrNightOut = dt.newRow();
        mdrNightOut.setDriver(Global.getUserID(this));
        mdrNightOut.setDateTime(dbDate);
        mdrNightOut.setLocation(location);
        mdrNightOut.setReference(reference);
        mdrNightOut.setComments(comments);
        mdrNightOut.setEditMode(ecsEditMode.ADDED);
        dt.addRow(mdrNightOut);
        return dt.update();
    }

    private void setTodaysDateAsDefault() {
        Date todaysDate = new Date();
        // getYear counts years from 1900, hence the +1900, and getMonth is zero-based just like
        // Calendar.MONTH.
        mCalendar.set(Calendar.YEAR, todaysDate.getYear() + 1900);
        mCalendar.set(Calendar.MONTH, todaysDate.getMonth());
        mCalendar.set(Calendar.DAY_OF_MONTH, todaysDate.getDate());
        updateDateButtonText();
    }

    @Override
    public void onBackPressed() {
        // With no edits, back behaves normally; otherwise the user must confirm the discard.
        if (mblnEditMode) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes closes the form without saving; No leaves it open as it was.
                            NightOutForm.this.finish();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.Are_you_sure_you_want_to_discard_changes) + "?")
                    .setPositiveButton(getString(R.string.Yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.No), dialogClickListener).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTextChanged(int viewID) {
        switch (viewID) {
            case R.id.txt_nightout_comments:
                // Comments only mark the form as edited and have no effect on the send button.
                mblnEditMode = true;
                break;
            case R.id.txt_nightout_location:
                mblnEditMode = true;

                // The send button is enabled only while location has text, so clearing location
                // disables sending again.
                if (txtLocation.getText().toString().equals("")) {
                    btnSave.setEnabled(false);
                } else {
                    btnSave.setEnabled(true);
                }
                break;

        }
    }
}
