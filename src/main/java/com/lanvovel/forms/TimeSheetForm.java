/*
 * Shows a driver's time sheet for the current truck and records Start, Work, POA, Rest and End
 * entries as TimeSheetDataTable rows. Each click goes through onButtonClicked, which checks the
 * odometer field where needed and writes an entry. It then asks for a background send, reloads the
 * list and recomputes which buttons are enabled. Started state, start odometer and current status
 * live in Global, and displayData and enableTimeSheetButtons read them back from there rather than
 * from fields of this form. A required defect check holds Start back until onActivityResult
 * replays the click; ending confirms all open entries and closes the form.
 */
package com.lanvovel.forms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.TimeSheetDataTable;
import com.lanvovel.dataobjects.TruckDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.server.TimeSheet;

import fargosystems.otg.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class TimeSheetForm extends Form {
    /**
     * Kept as the form itself so the inner classes and helpers can pass a Context without
     * qualifying this.
     */
    private Context mContext = this;
    private ListView lvTimeSheet;
    private EditText txtOdometer;
    private Button btnStart;
    private Button btnWork;
    private Button btnPOA;
    private Button btnRest;
    private Button btnEnd;
    private Button btnEndAndLogout;
    private Button btnBack;
    /**
     * Reading entered when Start was pressed but held back for the defect check; onActivityResult
     * puts it back into the field before replaying the Start click.
     */
    private int mintPendingStartOdometer;

    @Override
    public void setupEventHandlers() {
        setupButtonClickEventHandler(R.id.btn_timesheet_start);
        setupButtonClickEventHandler(R.id.btn_timesheet_work);
        setupButtonClickEventHandler(R.id.btn_timesheet_poa);
        setupButtonClickEventHandler(R.id.btn_timesheet_rest);
        setupButtonClickEventHandler(R.id.btn_timesheet_end);
        setupButtonClickEventHandler(R.id.btn_timesheet_end_logout);
        setupButtonClickEventHandler(R.id.cmd_back);
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.f_timesheet);
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        displayData();
        enableTimeSheetButtons();
    }

    @Override
    public void setControlReferences() {
        txtOdometer = (EditText) findViewById(R.id.txt_timesheet_odometer);
        lvTimeSheet = (ListView) findViewById(R.id.lv_timesheet);
        btnStart = (Button) findViewById(R.id.btn_timesheet_start);
        btnWork = (Button) findViewById(R.id.btn_timesheet_work);
        btnPOA = (Button) findViewById(R.id.btn_timesheet_poa);
        btnRest = (Button) findViewById(R.id.btn_timesheet_rest);
        btnEnd = (Button) findViewById(R.id.btn_timesheet_end);
        btnEndAndLogout = (Button) findViewById(R.id.btn_timesheet_end_logout);
        btnBack = (Button) findViewById(R.id.cmd_back);
    }

    @Override
    public void onButtonClicked(int buttonId) {
        switch (buttonId) {
            case R.id.btn_timesheet_start:
                // With 0 as the value to fall back on, unparsable text and a typed 0 are both
                // rejected by the check below, e.g. "abc" and "0" each give the shout.
                int odometerReading = General.tryParseInt(
                        txtOdometer.getText().toString(), 0);

                if(txtOdometer.getText().toString().equals("") || odometerReading == 0) {
                    shout(getString(R.string.Odometer_Reading_Required_To_Start_Time_Sheet));
                }
                else {
                    // On this branch no Start entry is written yet; the defect report runs first
                    // under ACT_NEW_DEFECTREPORT and onActivityResult records the Start after it.
                    if(General.isDefectJobStartCheckRequired(this)) {
                        // pre-trip defect check before starting the time sheet
                        mintPendingStartOdometer = odometerReading;
                        startActivityForResult(new Intent(this, DefectReportForm.class), Global.ACT_NEW_DEFECTREPORT);
                    } else {
                        addTimeSheetEntry(getString(R.string.Start), odometerReading);
                        // The start reading is stored globally so the End checks and the Start
                        // button label can use it later.
                        Global.setStartOdometer(mContext, odometerReading);
                        Global.setTimesheetStarted(mContext, true);
                    }
                }

                break;
            case R.id.btn_timesheet_work:
                // Status entries carry odometer 0, so addTimeSheetEntry leaves the truck's last
                // reading and the field alone.
                addTimeSheetEntry(getString(R.string.Work), 0);
                break;
            case R.id.btn_timesheet_poa:
                addTimeSheetEntry(getString(R.string.POA), 0);
                break;
            case R.id.btn_timesheet_rest:
                addTimeSheetEntry(getString(R.string.Rest), 0);
                break;
            // Both End buttons share the same checks; they differ only in whether the result
            // RES_TIMESHEET_LOGOUT is set before finishing.
            case R.id.btn_timesheet_end_logout:
            case R.id.btn_timesheet_end:
                // End checks run in order: empty, zero, below this shift's start reading, below
                // the last known odometer; only a reading passing all four is written.
                if(txtOdometer.getText().toString().equals("")) {
                    shout(getString(R.string.Odometer_Reading_Required_To_End_Time_Sheet));
                }
                else {
                    int endOdometerReading = General.tryParseInt(txtOdometer.getText().toString(), 0);						//read the odometer value

                    if(endOdometerReading == 0) {
                        shout(getString(R.string.Odometer_Reading_Required_To_End_Time_Sheet));
                    }
                    else {
                        // For example, with a start of 1000, an end of 950 stops here.
                        if(endOdometerReading < Global.getStartOdometer(mContext)) {
                            shout(getString(R.string.End_odometer_reading_must_not_be_less_than_start));
                        }
                        else {
                            // For example, start 1000, last odometer 1200 and end 1100 passes the
                            // start check but stops here, with 1200 put in place of Dummy in the
                            // message.
                            if (endOdometerReading < Global.getOdometer(mContext)) {
                                String lastOdometerValue = Integer.toString(Global.getOdometer(mContext));
                                shoutLoud(getString(R.string.Odometer_to_small).replace("Dummy", lastOdometerValue));
                            } else {
                                addTimeSheetEntry(getString(R.string.End), endOdometerReading);
                                // Cleared before finishing so Start is enabled again the next time
                                // the form opens.
                                Global.setTimesheetStarted(mContext, false);

                                if (buttonId == R.id.btn_timesheet_end) {
                                    // Puts back the plain Start label that displayData replaces
                                    // with the start reading while a shift is open.
                                    btnStart.setText(getString(R.string.Start));
                                    // Confirming marks every open entry of this driver, so the
                                    // list, which shows only unconfirmed rows, is empty on the
                                    // next display.
                                    confirmTimeSheet();
                                    finish();
                                } else {
                                    confirmTimeSheet();
                                    // The caller can tell End and Logout apart from plain End by
                                    // RES_TIMESHEET_LOGOUT.
                                    setResult(Global.RES_TIMESHEET_LOGOUT, null);
                                    finish();
                                }
                            }
                        }
                    }
                }
                break;
            case R.id.cmd_back:
                goBack();
                break;
        }
        // Reached for every button, including Back and after finish(), so each click asks for a
        // send and refreshes the list and button states.
        new TimeSheetExtender(this).sendTimeSheetAsync();
        displayData();
        enableTimeSheetButtons();
    }

    /**
     * Once the defect check is saved, the Start it held back is recorded with the
     * reading given then. Left unsaved, nothing is recorded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Start is replayed only when the check is no longer required and no shift has
        // started, so a shift begun meanwhile is not started twice.
        if (requestCode == Global.ACT_NEW_DEFECTREPORT && !General.isDefectJobStartCheckRequired(this) && !Global.getTimesheetStarted(mContext)) {
            txtOdometer.setText(Integer.toString(mintPendingStartOdometer));
            // Re-entering onButtonClicked repeats the odometer validation and, with the check no
            // longer required, takes the direct Start branch.
            onButtonClicked(R.id.btn_timesheet_start);
        }
    }

    private void goBack() {
        super.onBackPressed();
    }

    private void enableTimeSheetButtons() {
        boolean timesheetStarted = Global.getTimesheetStarted(mContext);

        // Start is enabled only while no shift is open, the rest only while one is; a status
        // button is also disabled while it is the current status, e.g. during Work only POA, Rest
        // and both End buttons are enabled.
        btnStart.setEnabled(!timesheetStarted);
        btnWork.setEnabled(timesheetStarted && !Global.getCurrentStatus(mContext).equals(getString(R.string.Work)));
        btnPOA.setEnabled(timesheetStarted && !Global.getCurrentStatus(mContext).equals(getString(R.string.POA)));
        btnRest.setEnabled(timesheetStarted && !Global.getCurrentStatus(mContext).equals(getString(R.string.Rest)));
        btnEnd.setEnabled(timesheetStarted);
        btnEndAndLogout.setEnabled(timesheetStarted);
    }

    private void confirmTimeSheet() {
        TimeSheetDataTable table = new TimeSheetDataTable(mContext);

        // The user ID is joined into the filter text; rows come back oldest first.
        table.fill("fk_Driver_in = " + Global.getUserID(mContext) + " AND Confirmed_in = 0", "DateTime_tx ASC");

        for (TimeSheetDataTable.TimeSheetDataRow row : table.getRows()) {
            row.setConfirmed(true);
            row.setEditMode(ecsEditMode.CHANGED);
        }

        table.update();
    }

    private void addTimeSheetEntry(String status, int odometer) {
        TimeSheetDataTable table = new TimeSheetDataTable(mContext);
        TimeSheetDataTable.TimeSheetDataRow row = table.newRow();

        row.setDriver(Global.getUserID(mContext));
        // The timestamp uses Global.dbDateFormat, the same format the adapter parses to choose
        // between time-only and full date display.
        row.setDateTime(Global.dbDateFormat.format(Calendar.getInstance().getTime()));
        row.setODO(odometer);
        row.setStatus(status);
        row.setConfirmed(false);
        row.setTruck(Global.getTruckID(mContext));

        table.addRow(row);
        table.update();

        // The current status drives enableTimeSheetButtons, so the button for this status is
        // disabled after the refresh.
        Global.setCurrentStatus(mContext, status);
        // Only odometer entries (Start and End) update the truck's last reading and clear the
        // field.
        if(odometer > 0) {
            int currentTruckID = Global.getTruckID(mContext);

            TruckDataTable.setLastOdo(mContext, currentTruckID, odometer);
            txtOdometer.setText("");
        }
    }

    private void displayData() {
        int currentTruckID = Global.getTruckID(mContext);
        int lastOdo = TruckDataTable.getLastOdo(mContext, currentTruckID);

        // Prefilled only while no shift is open, so the driver sees the truck's last reading when
        // starting.
        if(lastOdo > 0 && !Global.getTimesheetStarted(mContext)) {
            txtOdometer.setText(Integer.valueOf(lastOdo).toString());
        }

        // While a shift is open the Start button, disabled then, shows the start reading instead
        // of its label.
        if(Global.getStartOdometer(mContext) > 0 && Global.getTimesheetStarted(mContext)) {
            btnStart.setText(Integer.valueOf(Global.getStartOdometer(mContext)).toString());
        }

        TimeSheetDataTable table = new TimeSheetDataTable(this);

        //fill the table with the driver's unconfirmed entries (Confirmed_in = 0)
        table.fill("fk_Driver_in = " + Global.getUserID(mContext) + " AND Confirmed_in = 0", "DateTime_tx ASC");

        // Rows are copied into an array for ArrayAdapter; a new adapter is built on every refresh.
        TimeSheetItemAdapter adapter = new TimeSheetItemAdapter(this,
              R.layout.layout_gridrow_timesheet, table.getRows().toArray(new TimeSheetDataTable.TimeSheetDataRow[table.getRowCount()]));

        //load the view adapter and set it to the view
        lvTimeSheet.setAdapter(adapter);
    }

    /**
     * Lists time sheet rows, showing only the time for entries dated today and the date with the
     * time otherwise.
     */
    public class TimeSheetItemAdapter extends ArrayAdapter<TimeSheetDataTable.TimeSheetDataRow> {
        public TimeSheetItemAdapter(Context context, int resource,
              TimeSheetDataTable.TimeSheetDataRow[] timeSheetItems) {
            super(context, resource, timeSheetItems);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view;
            TimeSheetDataTable.TimeSheetDataRow item = super.getItem(position);
            TextView txtDateTime;
            TextView txtStatus;

            if (item != null) {
                LayoutInflater vi = (LayoutInflater) mContext
                      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              Date itemDateTime = null;
                // A fresh row view is inflated on each call; the passed view v is returned only
                // when the item is null.
                view = vi.inflate(R.layout.layout_gridrow_timesheet, null);

                txtDateTime = (TextView)view.findViewById(R.id.lbl_layout_gridrow_timesheet_datetime);
                txtStatus = (TextView)view.findViewById(R.id.lbl_layout_gridrow_timesheet_status);

              try {
                // A timestamp that fails to parse leaves itemDateTime null, which selects the full
                // date-time text below.
                itemDateTime = Global.dbDateFormat.parse(item.getDateTime());
              } catch (ParseException e) {

              }

              Date today = new Date();

              // Compares year, month and day of month in the device's local time zone; e.g. an
              // entry from yesterday at the same clock time shows with its date.
              if (itemDateTime != null &&
                    (itemDateTime.getYear() == today.getYear()) &
                    (itemDateTime.getMonth() == today.getMonth()) &
                    (itemDateTime.getDate() == today.getDate())) {
                txtDateTime.setText(General.getListViewTimeFromString(item.getDateTime()));
              }
              else {
                txtDateTime.setText(General.getListViewDateTimeFromString(item.getDateTime()));
              }
                txtStatus.setText(item.getStatus());
            }
            else {
                view = v;
            }

            return view;
        }
    }

    /**
     * Subclass of the server TimeSheet sender that routes its completion callback back to this
     * form.
     */
    private class TimeSheetExtender extends TimeSheet {
        public TimeSheetExtender(Context context) {
            super(context);
        }

        public void sendTimeSheetAsync() {
            // No new send is started while Global.pushingTimeSheet is set, so repeated clicks do
            // not start overlapping sends from here.
            if(!Global.pushingTimeSheet) {
                new SendTimeSheetAsync().execute();
            }
        }

        @Override
        protected void onSendTimeSheetAsyncComplete(Boolean result) {
            sendTimeSheetAsyncCompleted(result);
        }
    }

    private void sendTimeSheetAsyncCompleted(Boolean result) {

    }
}
