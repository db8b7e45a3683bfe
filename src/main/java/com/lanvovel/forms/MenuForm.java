package com.lanvovel.forms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.DefectReportDataSet;
import com.lanvovel.dataobjects.JobSummaryDataTable;
import com.lanvovel.dataobjects.LogDataTable;
import com.lanvovel.dataobjects.MessageDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.services.ApplicationContext;

import fargosystems.otg.R;

import java.text.ParseException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main menu activity. It keeps four broadcast receivers registered from initialize until
 * onDestroy. It shows unread job and message counts on the buttons and repaints the GPS and sync
 * indicators every 5 seconds. Leaving it logs the user out.
 */
public class MenuForm extends Form {
    private NoDataConnectionBroadcastReceiver mNoConnectionReceiver;
    private JobUpdateBroadcastReceiver mReceiverJobUpdate;
    private MessageReceivedBroadcastReceiver mReceiverMessageUpdate;
    private NoGPSBroadcastReceiver mGPSBroadcastReceiver;
    private Timer mDashboardTimer;
    /**
     * The activity itself. The inner receivers and the logout listener use it as their Context.
     */
    private Context mContext = this;
    @Override
    public void setupEventHandlers() {
        setupButtonClickEventHandler(R.id.cmd_menu_admin);
        setupButtonClickEventHandler(R.id.cmd_menu_defects);
        setupButtonClickEventHandler(R.id.cmd_menu_jobs);
        setupButtonClickEventHandler(R.id.cmd_menu_messages);
        setupButtonClickEventHandler(R.id.cmd_menu_timesheet);
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.f_menu);
    }

    // Registers the receivers for job, message, data connection and GPS broadcasts
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void registerReceivers() {
        // Each action string here must match the one checked in the matching receiver's onReceive,
        // or the broadcast is ignored.
        IntentFilter filter = new IntentFilter ("com.lanvovel.JOB_UPDATE");
        mReceiverJobUpdate = new JobUpdateBroadcastReceiver();
        // From API 33 on the exported flag is passed explicitly
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mReceiverJobUpdate, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(mReceiverJobUpdate, filter);

        filter = new IntentFilter (MessageReceivedBroadcastReceiver.NEW_MESSAGE_RECEIVED);
        mReceiverMessageUpdate = new MessageReceivedBroadcastReceiver();
        // From API 33 on the exported flag is passed explicitly
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mReceiverMessageUpdate, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(mReceiverMessageUpdate, filter);

        filter = new IntentFilter ("com.lanvovel.NO_DATA_CONNECTION");
        mNoConnectionReceiver = new NoDataConnectionBroadcastReceiver();
        // From API 33 on the exported flag is passed explicitly
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mNoConnectionReceiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(mNoConnectionReceiver, filter);

        filter = new IntentFilter ("com.lanvovel.NO_GPS_DATA");
        mGPSBroadcastReceiver = new NoGPSBroadcastReceiver();
        // From API 33 on the exported flag is passed explicitly
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mGPSBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(mGPSBroadcastReceiver, filter);
    }

    // When activity destroyed the receiver needs to be unregistered
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receivers exist only after initialize has called registerReceivers.
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered.
        unregisterReceiver(mReceiverJobUpdate);
        unregisterReceiver(mReceiverMessageUpdate);
        unregisterReceiver(mNoConnectionReceiver);
        unregisterReceiver(mGPSBroadcastReceiver);
        // Stop the dashboard refresh started by initialize.
        if (mDashboardTimer != null)
            mDashboardTimer.cancel();
        // Clear notifications.
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only those raised by the
        // menu.
        notificationManager.cancelAll();
    }

    // Update job count every time a new job has been received.
    private void refreshJobCount(){
        int count = JobSummaryDataTable.retrieveUnacknowledgedCount(this);
        // Three unacknowledged jobs show as "Jobs(3)", with no space. Zero restores the plain
        // label.
        if(count != 0) {
            Button cmd = (Button) findViewById(R.id.cmd_menu_jobs);
            cmd.setText(getString(R.string.Jobs) + "(" + count + ")");
        }
        else {
            Button cmd = (Button) findViewById(R.id.cmd_menu_jobs);
            cmd.setText(getString(R.string.Jobs));
        }
    }

    // Update message count every time a new message has been received.
    private void refreshMessageCount(){
        // Same format as jobs, for example "Messages(2)".
        int count = MessageDataTable.retrieveUnreadCount(this);
        if(count != 0) {
            Button cmd = (Button) findViewById(R.id.cmd_menu_messages);
            cmd.setText(getString(R.string.Messages) + "(" + count + ")");
        }
        else {
            Button cmd = (Button) findViewById(R.id.cmd_menu_messages);
            cmd.setText(getString(R.string.Messages));
        }
    }

    @Override
    public void onButtonClicked(int buttonID) {
        switch (buttonID){
            case R.id.cmd_menu_messages:
                startActivity(new Intent(this, MessageForm.class));
                break;
            case R.id.cmd_menu_jobs:
                startActivity(new Intent(this, JobsForm.class));
                break;
            case R.id.cmd_menu_defects:
                // Stored defect reports open the list. With none, the user goes straight to a new
                // report.
                DefectReportDataSet.DefectReportDataTable defectReport = new DefectReportDataSet.DefectReportDataTable(this);
                defectReport.fill();
                if(defectReport.getRows().size() > 0)
                    startActivity(new Intent(this, DefectReportListForm.class));
                else startActivity(new Intent(this, DefectReportForm.class));
                break;
            case R.id.cmd_menu_timesheet:
                // ACT_NEW_TIMESHEET is matched in onActivityResult. A TimeSheetForm result of
                // RES_TIMESHEET_LOGOUT logs the user out.
                startActivityForResult(new Intent(this, TimeSheetForm.class), Global.ACT_NEW_TIMESHEET);
                break;
            case R.id.cmd_menu_admin:
                startActivity(new Intent(this, AdminForm.class));
                break;
        }
    }

    public void onResume()
    {
        // Counts are read again on every resume so the labels match the tables after returning
        // from another form.
        super.onResume();
        refreshJobCount();
        refreshMessageCount();
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        registerReceivers();
        // Initialize job and message count.
        refreshJobCount();
        refreshMessageCount();
        // When the defect check is required, the push service starts from the ACT_NEW_DEFECTREPORT result.
        // Subcontractors never take this path.
        if(IsDefectCheckRequired())
            showDefectReport();
        else this.startDataPushService();

        // Subcontractors keep only the jobs and messages buttons.
        if(IsSubcontractor())
            this.disableNonFleetButtons();

        //Start the Dashboard
        refreshDashboard();
        // The timer's first run has delay 0, so the dashboard is refreshed twice at startup.
        initiateDashboardTimer();
    }

    private void disableNonFleetButtons(){
        Button button = (Button) findViewById(R.id.cmd_menu_timesheet);
        button.setEnabled(false);
        button = (Button) findViewById(R.id.cmd_menu_admin);
        button.setEnabled(false);
        button = (Button) findViewById(R.id.cmd_menu_defects);
        button.setEnabled(false);
    }
    private void showDefectReport(){
        // ACT_NEW_DEFECTREPORT is handled in onActivityResult.
        startActivityForResult(new Intent(this, DefectReportForm.class), Global.ACT_NEW_DEFECTREPORT);
    }

    private void startDataPushService(){
        ApplicationContext.startDataPushService(mContext);
    }

    private boolean IsDefectCheckRequired(){
        // Subcontractor status overrides the login defect check setting.
        return General.isDefectLoginCheckRequired(this) && !IsSubcontractor();
    }

    private boolean IsSubcontractor(){
        return Global.getSubcontractor(mContext);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            // The resultCode is not looked at here. With the mandatory option on, no saved defect
            // report closes the menu. With it off, the push service is started.
            case Global.ACT_NEW_DEFECTREPORT:
                if(General.getSystemOptionBoolean(this, "Mandatory_Defect_Check_On_Login", false)) {
                    if (DefectReportDataSet.isDefectReportExists(this)) {
                        // Start push service
                        ApplicationContext.startDataPushService(mContext);
                    } else {
                        finish();
                    }
                } else ApplicationContext.startDataPushService(mContext);
                break;
            case Global.ACT_NEW_TIMESHEET:
                if (resultCode == Global.RES_TIMESHEET_LOGOUT){
                    // The user ID is logged before it is reset to 0. Swapping these lines would
                    // log user 0.
                    LogDataTable.logUpdate(mContext, Global.getUserID(mContext), Global.LOG_TYPE_APP_LOGGED_OUT);
                    Global.setUserID(mContext, 0);
                    Global.setTOPSBearerToken(mContext, "");
                    finish();
                }
                break;
            default:
        }
    }
    @Override
    public void onBackPressed() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Same logout sequence and order as the ACT_NEW_TIMESHEET result.
                        LogDataTable.logUpdate(mContext, Global.getUserID(mContext), Global.LOG_TYPE_APP_LOGGED_OUT);
                        Global.setUserID(mContext, 0);
                        Global.setTOPSBearerToken(mContext, "");
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        if(!Global.getSubcontractor(mContext)) {
            // An open timesheet under the mandatory option blocks logout and sends the driver to
            // finish it. Subcontractors always get the logout dialog.
            if (Global.getTimesheetStarted(mContext) && General.getSystemOptionBoolean(this, "Mandatory_Timesheet", false)) {
                // Tell the driver the need to finalize the Timesheet. Its End & Logout result
                // (RES_TIMESHEET_LOGOUT) then logs out as from the Timesheet button.
                this.shout(getString(R.string.Timesheet_End_Required_prompt));
                startActivityForResult(new Intent(this, TimeSheetForm.class), Global.ACT_NEW_TIMESHEET);
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.Log_out_prompt)).setPositiveButton(getString(R.string.Yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.No), dialogClickListener).show();
            }
        } else {
            // Show the logoff dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.Log_out_prompt)).setPositiveButton(getString(R.string.Yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.No), dialogClickListener).show();
        }
    }

    /**
     * Inner, non-static class so it can call refreshMessageCount. Only a MenuForm instance can
     * create it.
     */
    public class MessageReceivedBroadcastReceiver extends BroadcastReceiver {
        public static final String NEW_MESSAGE_RECEIVED = "com.lanvovel.NEW_MESSAGE_RECEIVED";

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(NEW_MESSAGE_RECEIVED)){
                refreshMessageCount();
            }
        }
    }

    public class NoDataConnectionBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.lanvovel.NO_DATA_CONNECTION")){
                Date lastDate=null;
                try {
                    // lastSync is a long whose decimal digits are parsed back with
                    // compareDateFormat.
                    lastDate = Global.compareDateFormat.parse(Long.toString(Global.lastSync));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // If parsing fails and lastSync is not 0, nothing is announced. Only 0 gives the
                // generic prompt.
                if(lastDate != null) {
                    String lastDateStr = General.dateFormat(mContext).format(lastDate) + " " + General.timeFormat(mContext).format(lastDate);
                    // Start audibly notify driver about the data connection error.
                    shoutLoud(getString(R.string.Unable_to_communicate_with_server_since_) + lastDateStr + " " + getString(R.string.Please_check_your_data_connection));
                } else if( Global.lastSync == 0){
                    // Start audibly notify driver about the data connection error.
                    shoutLoud(getString(R.string.Please_check_your_data_connection));
                }
            }
        }
    }
    public class NoGPSBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.lanvovel.NO_GPS_DATA")){
                Date lastDate = null;
                // A null lastGPS gives the generic prompt.
                if(Global.lastGPS!=null) {
                    try {
                        lastDate = Global.dbDateFormat.parse(Global.lastGPS.getDateTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // A lastGPS whose time fails to parse announces nothing.
                if(lastDate != null) {
                    String lastDateStr = General.dateFormat(mContext).format(lastDate) + " " + General.timeFormat(mContext).format(lastDate);
                    // Start audibly notify driver about the GPS error.
                    shoutLoud(getString(R.string.Last_GPS_record_was_at_) + lastDateStr + " " + getString(R.string.Please_check_the_GPS_is_enabled_or_reposition_the_device));
                } else if( Global.lastGPS == null){
                    // Start audibly notify driver about the GPS error.
                    shoutLoud(getString(R.string.Please_check_the_GPS_is_enabled_or_reposition_the_device));
                }
            }
        }
    }
    private class JobUpdateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.lanvovel.JOB_UPDATE")){
                refreshJobCount();
            }
        }
    }

    // Update the dashboard
    public void initiateDashboardTimer(){
        // Requires the handler to allow this thread to talk with the UI thread
        final Handler handler = new Handler();
        mDashboardTimer = new Timer();
        TimerTask myTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's background thread. Views are touched only
                // through this post, on the thread that created the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshDashboard();
                    }
                });

            }
        };
        // First run at once, then every 5000 ms. Fixed-rate scheduling follows a delayed run with
        // catch-up runs.
        mDashboardTimer.scheduleAtFixedRate(myTask, 0, 5000);
    }
    private void refreshDashboard(){
        // Update Last GPS data
        TextView txtLastGPS = findViewById(R.id.lbl_menu_lastGPS);
        // Update Last Data Sync
        TextView txtLastSync = findViewById(R.id.lbl_menu_lastSync);
        //GPS indicator
        ImageView lastGPSIndicator = findViewById(R.id.img_menu_lastGPS);
        //Sync indicator
        ImageView lastSyncIndicator = findViewById(R.id.img_menu_lastSync);

        Date now = new Date();
        long lastGPSDiff=0;
        long lastSyncDiff=0;
        // Current and stored times are counted in whole minutes. The indicator bands compare
        // differences of those counts.
        long currentTime = now.getTime() / 60000;
        //********** GPS
        if(Global.lastGPS != null){
            Date dbDate;
            try {
                dbDate = Global.dbDateFormat.parse(Global.lastGPS.getDateTime());
                // If parsing fails, lastGPSDiff stays 0 and the later difference equals
                // currentTime. The label keeps its previous text.
                lastGPSDiff = dbDate.getTime() / 60000;
                txtLastGPS.setText(General.dateFormat(this).format(dbDate) + " " + General.timeFormat(this).format(dbDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String gpsCollectInterval = SystemOptionDataTable.getOptionValue(this, "GPS_Collect_Interval");
            int intervalMinutes;
            // A missing option means 1. A non-numeric value throws NumberFormatException out of
            // refreshDashboard.
            if(gpsCollectInterval != null)
                intervalMinutes = Integer.parseInt(gpsCollectInterval);
            else
                intervalMinutes = 1;

            // Example with interval 5: green below 15, yellow from 15 to 49, red from 50.
            lastGPSDiff = currentTime - lastGPSDiff;
            //If the GPS record is less than 3 times the interval old
            if(lastGPSDiff < intervalMinutes*3)
                lastGPSIndicator.setImageResource(R.drawable.green_circle);
            //If the GPS record is less than 10 times the interval old
            else  if(lastGPSDiff < intervalMinutes*10)
                    lastGPSIndicator.setImageResource(R.drawable.yellow_circle);
            else lastGPSIndicator.setImageResource(R.drawable.red_circle);
        }
        else{
            //If we never had gps data we set the LED to Red.
            lastGPSIndicator.setImageResource(R.drawable.red_circle);
        }
        //GPS********** //

        //********** Sync
        if(Global.lastSync != 0){
            // A lastSync of 0 means no sync has happened, which is the red branch below.
            Date dbDate;
            try {
                dbDate = Global.compareDateFormat.parse(Long.toString(Global.lastSync));
                lastSyncDiff = dbDate.getTime() / 60000;
                txtLastSync.setText(General.dateFormat(this).format(dbDate) + " " + General.timeFormat(this).format(dbDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String syncInterval = SystemOptionDataTable.getOptionValue(this, "Sync_Interval_Minutes");
            int intervalMinutes;
            if(syncInterval != null)
                intervalMinutes = Integer.parseInt(syncInterval);
            else
                intervalMinutes = 1;

            // Same bands using Sync_Interval_Minutes. Interval 10 gives green below 30, yellow
            // below 100, red otherwise.
            lastSyncDiff = currentTime - lastSyncDiff;
            //If the last sync is less than 3 times the interval old
            if(lastSyncDiff < intervalMinutes*3)
                lastSyncIndicator.setImageResource(R.drawable.green_circle);
            //If the last sync is less than 10 times the interval old
            else  if(lastSyncDiff < intervalMinutes*10)
                lastSyncIndicator.setImageResource(R.drawable.yellow_circle);
            else lastSyncIndicator.setImageResource(R.drawable.red_circle);
        }
        else{
            //If we never had a sync we set the LED to Red.
            lastSyncIndicator.setImageResource(R.drawable.red_circle);
        }
        //Sync**********//
    }
}
