/*
 * Runs a once-a-minute timer that pushes pending local data to the server in a fixed chain. When
 * the sync counter reaches the configured interval and the network is up, an assignment sync
 * starts. Each data type's completion callback then calls pushComplete, which starts the next
 * type: messages, logs, defect reports, timesheets, expenses, night-outs, then GPS when its own
 * counter is due. A step is skipped while its Global pushing flag is set, and the chain stops
 * there because no completion callback fires. Work begins with startService(Context), not with the
 * Android start command.
 */
package com.lanvovel.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.GPSDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.server.Assignment;
import com.lanvovel.server.DefectReport;
import com.lanvovel.server.ExpenseClaim;
import com.lanvovel.server.GPS;
import com.lanvovel.server.Log;
import com.lanvovel.server.Message;
import com.lanvovel.server.NightOut;
import com.lanvovel.server.TimeSheet;

import java.text.ParseException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DataPushService extends Service
{
    /**
     * Names the step that has just finished; pushComplete maps each one to the next step to start.
     */
    private enum udtPushOperation
    {
        PUSH_ASSIGNMENT,
        PUSH_MESSAGE,
        PUSH_LOG,
        PUSH_DEFECT,
        PUSH_TIMESHEET,
        PUSH_EXPENSE,
        PUSH_NIGHTOUT,
        PUSH_GPS;
    }

    /**
     * Minutes between GPS pushes, read from the GPS_Push_Interval option; compared with
     * mintGPSCounter only when the chain reaches the night-out completion.
     */
    private int mintGPSInterval;
    private int mintGPSCounter = 0;
    /**
     * Minutes between sync runs, read from Sync_Interval_Minutes; a value of zero stops
     * initiateTimer from scheduling anything.
     */
    private int mintSyncInterval;
    private int mintSyncCounter = 0;
    private Context mContext;
    /**
     * Set by startService, so a second call does not reread the options or start another timer.
     */
    private boolean serviceStarted;

    public DataPushService()
    {
    }

    @Override
    public void onCreate()
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only keeps the process alive; the push timer is started through startService(Context),
        // not here.
        return START_STICKY; //restart the service if it is killed
    }


    private final IBinder mBinder = new PushBinder();

    private void pushComplete(udtPushOperation pushOperation)
    {
        switch(pushOperation)
        {
            case PUSH_ASSIGNMENT:
                MessageExtender me = new MessageExtender(mContext);
                me.syncMessageAsync();
                break;

            case PUSH_MESSAGE:
                LogExtender le = new LogExtender(mContext);
                le.sendLogsAsync();
                break;

            case PUSH_LOG:
                DefectReportExtender dre = new DefectReportExtender(mContext);
                dre.sendDefectReportAsync();
                break;

            case PUSH_DEFECT:
                TimeSheetExtender tse = new TimeSheetExtender(mContext);
                tse.sendTimeSheetAsync();
                break;

            case PUSH_TIMESHEET:
                ExpenseClaimExtender ece = new ExpenseClaimExtender(mContext);
                ece.sendFuelAndExpensesAsync();
                break;

            case PUSH_EXPENSE:
                NightOutExtender noe = new NightOutExtender(mContext);
                noe.sendNightOutAsync();
                break;

            case PUSH_NIGHTOUT:
                // Example: with a GPS interval of 5, GPS is sent by the first chain that finishes
                // after five or more timer ticks since the last reset; chains that finish earlier
                // end here.
                if(mintGPSCounter >= mintGPSInterval)
                {
                    mintGPSCounter = 0;
                    GPSDataClassExtender gpsDCE = new GPSDataClassExtender(mContext);
                    gpsDCE.sendGPSAsync();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each Extender subclass hooks a server sync class. Its send method starts the base class's
     * async task unless the matching Global flag shows one running, and its completion override
     * hands the next step to pushComplete.
     */
    private class DefectReportExtender extends DefectReport
    {
        public  DefectReportExtender (Context context)
        {
            super(context);
        }

        public void sendDefectReportAsync()
        {
            if(Global.pushingDefectReport == false)
            {
                SendDefectReportAsync sendDefectReportAsync = new SendDefectReportAsync();
                sendDefectReportAsync.execute();
            }
        }

        protected void onSendDefectReportAsyncComplete(Boolean success)
        {
            pushComplete(udtPushOperation.PUSH_DEFECT);
        }
    }

    private class MessageExtender extends Message
    {
        public MessageExtender(Context context)
        {
            super(context);
        }

        public void syncMessageAsync()
        {
            if(!Global.pushingMessage)
            {
                SyncMessagesAsync syncMessagesAsync = new SyncMessagesAsync();
                syncMessagesAsync.execute();
            }
        }

        @Override
        protected void onSyncMessagesAsyncComplete(Boolean[] results)
        {
            pushComplete(udtPushOperation.PUSH_MESSAGE);
        }



    }

    private class LogExtender extends Log
    {

        public  LogExtender(Context context)
        {
            super(context);
        }

        public void sendLogsAsync()
        {
            if(!Global.pushingLog)
            {
                SendLogAsync sendLogAsync = new SendLogAsync();
                sendLogAsync.execute();
            }
        }

        @Override
        protected void onSendLogAsyncComplete()
        {
            pushComplete(udtPushOperation.PUSH_LOG);
        }
    }

    private class TimeSheetExtender extends TimeSheet
    {
        public TimeSheetExtender(Context context)
        {
            super(context);
        }

        public void sendTimeSheetAsync()
        {
            if(!Global.pushingTimeSheet)
            {
                SendTimeSheetAsync sendTimeSheetAsync = new SendTimeSheetAsync();
                sendTimeSheetAsync.execute();
            }
        }

        @Override
        protected void onSendTimeSheetAsyncComplete(Boolean result)
        {
            pushComplete(udtPushOperation.PUSH_TIMESHEET);
        }

    }

    private class ExpenseClaimExtender extends ExpenseClaim
    {
        public ExpenseClaimExtender(Context context)
        {
            super(context);
        }

        public void sendFuelAndExpensesAsync()
        {
            if(!Global.pushingFuelAndExpenses)
            {
                SendFuelAndExpensesAsync sendFuelAndExpensesAsync = new SendFuelAndExpensesAsync();
                sendFuelAndExpensesAsync.execute();
            }
        }

        @Override
        protected void onSendFuelAndExpensesAsyncComplete()
        {
            pushComplete(udtPushOperation.PUSH_EXPENSE);
        }
    }

    private class NightOutExtender extends NightOut
    {
        public NightOutExtender(Context context)
        {
            super(context);
        }

        public void sendNightOutAsync()
        {
            if(!Global.pushingNightOut)
            {
                SendNightOutAsync sendNightOutAsync = new SendNightOutAsync();
                sendNightOutAsync.execute();
            }
        }

        @Override
        protected  void onSendNightOutAsyncComplete()
        {
            pushComplete(udtPushOperation.PUSH_NIGHTOUT);
        }
    }


    private class GPSDataClassExtender extends GPS
    {
        public GPSDataClassExtender(Context context)
        {
            super(context);
        }

        public void sendGPSAsync()
        {
            if(!Global.pushingGPS)
            {
                SendGPSAsync sendGPSAsync = new SendGPSAsync();

                // The whole GPS table is loaded and passed to the task as its input.
                GPSDataTable gpsJourney = new GPSDataTable(DataPushService.this.mContext);
                gpsJourney.fill();

                sendGPSAsync.execute(gpsJourney);
            }
        }
        /**
         * Empty, so the chain ends after GPS.
         */
        public void onSendGPSAsyncComplete() {
        }

        protected void onSendGPSAsyncProgressUpdate(Integer... progress)
        {
        }
    }

    private class AssignmentExtender extends Assignment
    {
        public AssignmentExtender(Context context)
        {
            super(context);
        }

        protected void onSyncAssignmentsComplete()
        {
            pushComplete(udtPushOperation.PUSH_ASSIGNMENT);
        }

        public void syncAssignmentsAsync()
        {
            if(Global.pushingAssignment == false)
            {
                SyncAssignmentsAsync syncAssignmentsAsync = new SyncAssignmentsAsync(false);
                syncAssignmentsAsync.execute();
            }
        }

    }


    public void startService(Context context)
    {
        if(serviceStarted)
            return;

        mContext = context;

        // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
        // so a missing option also falls back to 1.
        String option = SystemOptionDataTable.getOptionValue(mContext, "Sync_Interval_Minutes");
        try
        {
            mintSyncInterval = Integer.parseInt(option);
        }
        catch(java.lang.NumberFormatException ex)
        {
            mintSyncInterval = 1; // default to 1
        }

        option = SystemOptionDataTable.getOptionValue(mContext, "GPS_Push_Interval");
        try
        {
            mintGPSInterval = Integer.parseInt(option);
        }
        catch(java.lang.NumberFormatException ex)
        {
            mintGPSInterval = 1; // default to 1
        }

        // The options must be read before this call, since initiateTimer returns early on a zero
        // sync interval.
        initiateTimer();

        serviceStarted = true;
    }

    public void initiateTimer()
    {
        if (mintSyncInterval == 0)
        {
            return;
        }

        // The Handler binds to the looper of the thread calling this method, so startPush runs
        // there instead of on the Timer's background thread.
        final Handler handler = new Handler();
        Timer timer = new Timer();

        int intTimerInterval = 60000;

        TimerTask doAsynchronousTask = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    public void run() {
                        startPush();
                    }
                });
            }
        };

        // The first run is immediate, then one follows every 60000 ms (one minute), so the
        // counters count minutes.
        timer.scheduleAtFixedRate(doAsynchronousTask, 0, intTimerInterval);
    }

    /**
     * Both counters rise by one after the check on each tick. Example with a sync interval of 3:
     * ticks 0, 1 and 2 see 0, 1 and 2; tick 3 sees 3, syncs and resets to 0. After the increment,
     * tick 4 sees 1, so the next sync comes at tick 6.
     */
    private void startPush()
    {
        if(mintSyncCounter >= mintSyncInterval)
        {
            mintSyncCounter = 0;
            if (General.isNetConnected(mContext, false))
            {
                AssignmentExtender ae = new AssignmentExtender(mContext);
                ae.syncAssignmentsAsync();
            }
            else
            {
                // check if it's more than 5 sync intervals since the
                // last sync date-time that we can successfully pull
                // data.
                // Global.lastSync holds compareDateFormat digits; both times are counted in minutes.
                long sysDate = new Date().getTime() / 60000;
                long lastSync = 0;
                try {
                    lastSync = Global.compareDateFormat.parse(Long.toString(Global.lastSync)).getTime() / 60000;
                } catch (ParseException e) {
                    // never synced: lastSync stays 0
                }

                // Example with a sync interval of 2: the broadcast goes out once more than 10
                // minutes have passed since Global.lastSync. If parsing failed, lastSync is 0 and
                // the gap is effectively counted in minutes since the epoch.
                if ((sysDate - lastSync) > (mintSyncInterval * 5))
                {
                    Intent intent = new Intent("com.lanvovel.NO_DATA_CONNECTION");

                    if (mContext != null)
                        mContext.sendBroadcast(intent);
                }
            }
        }

        mintGPSCounter++;
        mintSyncCounter++;
    }

    /**
     * Lets a bound client get this service instance through getService.
     */
    public class PushBinder extends Binder
    {
        DataPushService getService()
        {
            return DataPushService.this;
        }
    }

    //Triggered when activity binds to service
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }
}
