/*
 * Shows one upload button per kind of pending local data, each labelled with its pending row
 * count, and starts that upload when tapped. initialize loads every table once and starts a
 * 10-second timer that redraws all captions on the UI thread. A button shows the in-progress text
 * while its Global pushing flag is set, and its count otherwise. Each private subclass starts its
 * server task only when its flag is clear. Its completion callback reloads the matching table and
 * redraws the captions, and this is the only point where the counts change. onDestroy stops the
 * timer.
 */
package com.lanvovel.forms;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;

import com.lanvovel.Global;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.CANBusDataTable;
import com.lanvovel.dataobjects.DefectReportDataSet;
import com.lanvovel.dataobjects.ExpenseClaimDataSet;
import com.lanvovel.dataobjects.GPSDataTable;
import com.lanvovel.dataobjects.LogDataTable;
import com.lanvovel.dataobjects.NightOutDataTable;
import com.lanvovel.dataobjects.TimeSheetDataTable;
import com.lanvovel.server.Assignment;
import com.lanvovel.server.CANBus;
import com.lanvovel.server.DefectReport;
import com.lanvovel.server.ExpenseClaim;
import com.lanvovel.server.GPS;
import com.lanvovel.server.Log;
import com.lanvovel.server.Message;
import com.lanvovel.server.NightOut;
import com.lanvovel.server.TimeSheet;

import fargosystems.otg.R;

import java.util.Timer;
import java.util.TimerTask;

public class PushDataForm extends com.lanvovel.forms.Form {
    /**
     * These tables hold the pending rows whose counts appear on the buttons. Each is replaced by a
     * freshly loaded one when its upload completes.
     */
    GPSDataTable mdtGPS;
    CANBusDataTable mdtCANBus;
    ExpenseClaimDataSet mdsExpenseClaim;
    DefectReportDataSet mdsDefectReport;
    NightOutDataTable mdtNightOut;
    TimeSheetDataTable mdtTimeSheet;
    LogDataTable mdtLog;
    /**
     * Passed to every data table and extender; AssignmentExtender overwrites it with the context
     * it receives.
     */
    private Context mContext = this;

    /** Cancelled when the form is destroyed. */
    private Timer mTimer;

    /**
     * Called from initialize, so the Handler is bound to that thread's looper.
     */
    public void initiateTimer() {
        final Handler handler = new Handler();
        mTimer = new Timer();
        TimerTask doAsyncTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer's own thread, so the caption update is
                // posted back to the handler's thread, where the views may be changed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setButtonCaption();
                    }
                });
            }
        };
        // Refresh the button captions every 10 seconds
        mTimer.scheduleAtFixedRate(doAsyncTask, 0, 10000L);
    }


    private void setInProgress(int buttonId){
        Button cmd;
        cmd = (Button) findViewById(buttonId);
        // Only this path checks for a missing button; the count branches in setButtonCaption cast
        // findViewById's result directly.
        if (cmd != null) {
            cmd.setText(getString(R.string.In_Progress));
        }
    }


    /**
     * Counts come from the cached tables, so a timer tick changes only the in-progress text unless
     * a completion callback has reloaded a table. Each block pairs one Global flag with one
     * button.
     */
    private void setButtonCaption() {
        // Get the GPS count and display on the button
        if (Global.pushingGPS) {
            setInProgress(R.id.cmd_push_and_clear_sendGPSREST);
        } else {
            ((Button) findViewById(R.id.cmd_push_and_clear_sendGPSREST)).setText(getString(R.string.Upload_GPS) + "(" + mdtGPS.getRowCount() + ")");
        }

        // Get the CANBus count and display on the button
        if (Global.pushingCANBus) {
            setInProgress(R.id.cmd_push_and_clear_sendCANBusREST);
        } else {
            ((Button) findViewById(R.id.cmd_push_and_clear_sendCANBusREST)).setText(getString(R.string.Upload_CANBus) + "(" + mdtCANBus.getRowCount() + ")");
        }

        // The messages button shows no count.
        if (Global.pushingMessage) {
            setInProgress(R.id.cmd_push_and_clear_sendMessages);
        } else {
            ((Button) findViewById(R.id.cmd_push_and_clear_sendMessages)).setText(getString(R.string.Sync_Messages));
        }

        if (Global.pushingFuelAndExpenses) {
            setInProgress(R.id.cmd_push_and_clear_sendExpenseClaim);
        } else {
            ((Button) findViewById(R.id.cmd_push_and_clear_sendExpenseClaim)).setText(getString(R.string.Send_Expense_Claim) + "(" + Integer.toString(mdsExpenseClaim.getExpenseClaimDataTable().getRowCount()) + ")");
        }

        if (Global.pushingDefectReport) {
            setInProgress(R.id.cmd_push_and_clear_sendDefectReport);
        } else {
            ((Button) findViewById(R.id.cmd_push_and_clear_sendDefectReport)).setText(getString(R.string.Send_Defect_Report) + "(" + Integer.toString(mdsDefectReport.defectReport.getRowCount()) + ")");
        }

        if (Global.pushingNightOut) {
            setInProgress(R.id.cmd_push_and_clear_sentNightOut);
        } else {
            ((Button) findViewById(R.id.cmd_push_and_clear_sentNightOut)).setText(getString(R.string.Send_Night_Out) + "(" + Integer.toString(mdtNightOut.getRowCount()) + ")");
        }

        if (Global.pushingTimeSheet) {
            setInProgress(R.id.cmd_push_and_clear_sentTimeSheet);
        } else {
            ((Button) findViewById(R.id.cmd_push_and_clear_sentTimeSheet)).setText(getString(R.string.Send_Timesheet) + "(" + Integer.toString(mdtTimeSheet.getRowCount()) + ")");
        }

        if (Global.pushingLog) {
            setInProgress(R.id.cmd_push_and_clear_sendLog);
        } else {
            ((Button) findViewById(R.id.cmd_push_and_clear_sendLog)).setText(getString(R.string.Send_Log) + "(" + Integer.toString(mdtLog.getRowCount()) + ")");
        }

        setSyncJobsButtonsText();

    }

    private void setSyncJobsButtonsText(){
        // Unlike the other counts, this one is queried again on every refresh.
        int syncRequiredRowCount = AssignmentDataSet.getSyncRequiredCount(this);

        // During a job sync, ignoringActiveSync picks which of the two job buttons shows the
        // in-progress text; the other button keeps showing the count.
        if (Global.pushingAssignment){
            if (Global.ignoringActiveSync){
                setInProgress(R.id.cmd_push_and_clear_sendJobsForced);
                setSyncJobsButtonText(syncRequiredRowCount);
            } else{
                setInProgress(R.id.cmd_push_and_clear_sendJobs);
                setForceSyncJobsButtonText(syncRequiredRowCount);
            }
        } else {
            setSyncJobsButtonText(syncRequiredRowCount);
            setForceSyncJobsButtonText(syncRequiredRowCount);
        }
    }

    private void setSyncJobsButtonText(int syncRequiredCount){
        ((Button) findViewById(R.id.cmd_push_and_clear_sendJobs)).setText(getString(R.string.Sync_Jobs) + "(" + syncRequiredCount + ")");

    }

    private void setForceSyncJobsButtonText(int syncRequiredCount){
        ((Button) findViewById(R.id.cmd_push_and_clear_sendJobsForced)).setText(getString(R.string.Sync_Jobs_Forced) + "(" + syncRequiredCount + ")");
    }

    @Override
    public void setupEventHandlers() {
        setupButtonClickEventHandler(R.id.cmd_push_and_clear_sendGPSREST);
        setupButtonClickEventHandler(R.id.cmd_push_and_clear_sendCANBusREST);
        setupButtonClickEventHandler(R.id.cmd_push_and_clear_sendMessages);
        setupButtonClickEventHandler(R.id.cmd_push_and_clear_sendExpenseClaim);
        setupButtonClickEventHandler(R.id.cmd_push_and_clear_sendDefectReport);
        setupButtonClickEventHandler(R.id.cmd_push_and_clear_sentNightOut);
        setupButtonClickEventHandler(R.id.cmd_push_and_clear_sentTimeSheet);
        setupButtonClickEventHandler(R.id.cmd_push_and_clear_sendLog);
        setupButtonClickEventHandler(R.id.cmd_push_and_clear_sendJobs);
        setupButtonClickEventHandler(R.id.cmd_push_and_clear_sendJobsForced);
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.f_pushdata);
    }

    @Override
    public void onButtonClicked(int viewID) {
        switch (viewID) {
            case R.id.cmd_push_and_clear_sendGPSREST:
                // Each tap creates a new extender; the pushing check inside it decides whether a
                // task actually starts.
                new GPSExtender(mContext).sendGPSAsync();
                break;
            case R.id.cmd_push_and_clear_sendCANBusREST:
                new CANBusExtender(mContext).sendCANBusAsync();
                break;
            case R.id.cmd_push_and_clear_sendMessages:
                new MessageExtender(mContext).syncMessagesAsync();
                break;
            case R.id.cmd_push_and_clear_sendExpenseClaim:
                new ExpenseClaimExtender(mContext).sendExpenseClaimAsync();
                break;
            case R.id.cmd_push_and_clear_sendDefectReport:
                new DefectReportExtender(mContext).sendDefectReportAsync();
                break;
            case R.id.cmd_push_and_clear_sentNightOut:
                new NightOutExtender(mContext).sendNightOutAsync();
                break;
            case R.id.cmd_push_and_clear_sentTimeSheet:
                new TimeSheetExtender(mContext).sendTimeSheetAsync();
                break;
            case R.id.cmd_push_and_clear_sendLog:
                new LogExtender(mContext).sendLogAsync();
                break;
            case R.id.cmd_push_and_clear_sendJobs:
                new AssignmentExtender(mContext,false).syncAssignmentsAsync();
                break;
            case R.id.cmd_push_and_clear_sendJobsForced:
                new AssignmentExtender(mContext,true).syncAssignmentsAsync();
                break;
        }

        // Redraws the captions at once instead of waiting up to 10 seconds for the next timer
        // tick.
        setButtonCaption();
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        // Every table must be loaded before the timer starts, because setButtonCaption reads all
        // of them on its first immediate run.
        mdtGPS = new GPSDataTable(mContext);
        mdtGPS.fill();
        mdtCANBus = new CANBusDataTable(mContext);
        mdtCANBus.fill();
        mdsExpenseClaim = new ExpenseClaimDataSet(mContext);
        mdsExpenseClaim.fillByReadyToSend();
        mdsDefectReport = new DefectReportDataSet(mContext);
        mdsDefectReport.defectReport.fillByUnsent();
        mdtNightOut = new NightOutDataTable(mContext);
        mdtNightOut.fillByReadyToSend();
        mdtTimeSheet = new TimeSheetDataTable(mContext);
        // Time sheets whose ProcessedDateTime_tx is empty, oldest first; the completion callback
        // reloads with the same filter.
        mdtTimeSheet.fill("ProcessedDateTime_tx = ''","DateTime_tx ASC");
        mdtLog = new LogDataTable(mContext);
        mdtLog.fill();
        // Started last, for the reason given at the start of initialize.
        this.initiateTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mTimer is null if initialize never ran, for example when the form is destroyed early.
        if (mTimer != null)
            mTimer.cancel();
    }


    private class GPSExtender extends GPS{

        public GPSExtender(Context context){
            super(context);
        }

        /**
         * A tap while a GPS push is running does nothing, so two sends never overlap.
         */
        public void sendGPSAsync(){
            if (!Global.pushingGPS){
                // The GPS and CANBus tasks are handed the cached table; the other tasks execute
                // with no argument.
                new SendGPSAsync().execute(mdtGPS);
            }
        }

        @Override
        public void onSendGPSAsyncProgressUpdate(Integer... values){
            // Nothing to do
        }

        @Override
        public void onSendGPSAsyncComplete(){
            // Reloads the table after the send so the caption shows what is still pending.
            mdtGPS = new GPSDataTable(PushDataForm.this.mContext);
            mdtGPS.fill();
            setButtonCaption();
        }
    }

    private class CANBusExtender extends CANBus{

        public CANBusExtender(Context context){
            super(context);
        }

        public void sendCANBusAsync(){
            if (!Global.pushingCANBus){
                new SendCANBusAsync().execute(mdtCANBus);
            }
        }

        @Override
        public void onSendCANBusAsyncProgressUpdate(Integer... values){
            // Nothing to do
        }

        @Override
        public void onSendCANBusAsyncComplete(){
            mdtCANBus = new CANBusDataTable(PushDataForm.this.mContext);
            mdtCANBus.fill();
            setButtonCaption();
        }
    }

    private class MessageExtender extends Message{

        public MessageExtender(Context context){
            super(context);
        }

        public void syncMessagesAsync(){
            if (!Global.pushingMessage){
                new SyncMessagesAsync().execute();
            }
        }

        @Override
        protected void onSyncMessagesAsyncComplete(Boolean[] messageCategories){
            setButtonCaption();
        }
    }

    private class ExpenseClaimExtender extends ExpenseClaim{

        public ExpenseClaimExtender(Context context){
            super(context);
        }

        public void sendExpenseClaimAsync(){
            if (!Global.pushingFuelAndExpenses){
                new SendFuelAndExpensesAsync().execute();
            }
        }

        @Override
        protected void onSendFuelAndExpensesAsyncComplete(){
            mdsExpenseClaim = new ExpenseClaimDataSet(mContext);
            mdsExpenseClaim.fillByReadyToSend();
            setButtonCaption();
        }
    }

    private class DefectReportExtender extends DefectReport{

        public DefectReportExtender(Context context){
            super(context);
        }

        public void sendDefectReportAsync(){
            if (!Global.pushingDefectReport){
                new SendDefectReportAsync().execute();
            }
        }

        @Override
        protected void onSendDefectReportAsyncComplete(Boolean result){
            mdsDefectReport = new DefectReportDataSet(mContext);
            mdsDefectReport.defectReport.fillByUnsent();
            setButtonCaption();
        }
    }

    private class NightOutExtender extends NightOut{

        public NightOutExtender(Context context){
            super(context);
        }

        public void sendNightOutAsync(){
            if (!Global.pushingNightOut){
                new SendNightOutAsync().execute();
            }
        }

        @Override
        protected void onSendNightOutAsyncComplete(){
            mdtNightOut = new NightOutDataTable(mContext);
            mdtNightOut.fillByReadyToSend();
            setButtonCaption();
        }
    }

    private class TimeSheetExtender extends TimeSheet{

        public TimeSheetExtender(Context context){
            super(context);
        }

        public void sendTimeSheetAsync(){
            if (!Global.pushingTimeSheet){
                new SendTimeSheetAsync().execute();
            }
        }

        @Override
        protected void onSendTimeSheetAsyncComplete(Boolean result){
            mdtTimeSheet = new TimeSheetDataTable(mContext);
            mdtTimeSheet.fill("ProcessedDateTime_tx = ''","DateTime_tx ASC");
            setButtonCaption();
        }
    }

    private class LogExtender extends Log{

        public LogExtender(Context context){
            super(context);
        }

        public void sendLogAsync(){
            if (!Global.pushingLog){
                new SendLogAsync().execute();
            }
        }

        @Override
        protected void onSendLogAsyncComplete(){
            mdtLog = new LogDataTable(mContext);
            mdtLog.fill();
            setButtonCaption();
        }
    }

    private class AssignmentExtender extends Assignment{

        /**
         * False for the normal jobs button and true for the forced one; it is passed on to the
         * sync task.
         */
        private boolean mIgnoreActiveSync;

        public AssignmentExtender(Context context, boolean ignoreActiveSync){
            super(context);
            PushDataForm.this.mContext = context;
            mIgnoreActiveSync = ignoreActiveSync;
        }

        public void syncAssignmentsAsync(){
            if (!Global.pushingAssignment){
                new SyncAssignmentsAsync(mIgnoreActiveSync).execute();
            }
        }

        @Override
        protected void onSyncAssignmentsComplete(){
            setButtonCaption();
        }
    }
}
