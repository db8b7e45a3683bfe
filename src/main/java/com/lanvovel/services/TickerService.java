package com.lanvovel.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.lanvovel.General;
import com.lanvovel.Global;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Once a minute, checks for waypoints expected to incur demurrage and for GPS data that has
 * stopped, and broadcasts an intent for each.
 */
public class TickerService extends Service {

    // Create the Binder object
    private final IBinder mBinder = new PushBinder();

    /* The onBind method will allow components to connect to this service using the Binder object which implements this interface.
       Upon Binding, we can either return null, meaning that we don't want any Binder, or we can instantiate the Binder object and have it return
       the object here.*/
    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        startservice();
    }

    private void startservice() {
        this.initiateTimer();
    }

    public void initiateTimer() {
        // The Handler binds to the thread that calls initiateTimer (the main thread when called
        // from onCreate), so the checks run there, not on the Timer thread.
        final Handler handler = new Handler();
        Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkWaypoints();
                        checkGPS();
                    }
                });
            }
        };
        //start immediately then re-run every 60 sec
        timer.scheduleAtFixedRate(doAsynchronousTask, 0, 1000 * 60);
    }

    private void checkGPS() {

        // getGPSCollectInterval counts one-second fixes; the times compared below are in minutes.
        int intInterval = General.getGPSCollectInterval(getApplicationContext()) / 60;
        //Check if the GPS data has stopped being collected.
        //If it has, we need to alert the driver.
        long lngLastReported = 0;
        // Times are counted in whole minutes.
        long lngNow = new Date().getTime() / 60000;

        if (intInterval > 0) {
            // With no fix yet, or a date that won't parse, lngLastReported stays 0, so the
            // difference is the whole of lngNow.
            if (Global.lastGPS != null) {
                Date dteGPS = null;
                try {
                    dteGPS = Global.dbDateFormat.parse(Global.lastGPS.getDateTime());
                } catch (ParseException e1) {
                    General.logError(this.getApplicationContext(), e1, "TickerService", "checkGPS");
                }
                if (dteGPS != null) {
                    lngLastReported = dteGPS.getTime() / 60000;
                }
            }

            long lngDiff = lngNow - lngLastReported;
            // The threshold is ten times the interval, e.g. an interval of 30 gives 300, measured
            // in minutes.
            long lngThreshold = intInterval * 10;

            if (lngDiff >= lngThreshold) {
                //If it is, and the difference is an interval of the threshold,
                //we need to alert the driver that the GPS has stopped reporting.
                if (lngDiff % lngThreshold == 0) {
                    Intent i = new Intent("com.lanvovel.NO_GPS_DATA");

                    getApplicationContext().sendBroadcast(i);
                }
            }
        }
    }

    private void checkWaypoints() {
        new DemurrageCheckAsyncTask(getApplicationContext()).execute();
    }

    @SuppressWarnings("unchecked")
    private void waypointsChecked(Vector<Integer> result) {
        // An empty result sends no broadcast.
        if (result.size() != 0) {
            Intent i = new Intent("com.lanvovel.DEMURRAGE_EXPECTED");
            // Sent as an ArrayList, the type the receivers read back under intWaypointIDs.
            i.putExtra("intWaypointIDs", new ArrayList<Integer>(result));// IDs of the waypoints expected to incur demurrage.
            getApplicationContext().sendBroadcast(i);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class PushBinder extends Binder {
        TickerService getService() {
            // Return this instance of LocalService so clients can call public methods
            return TickerService.this;
        }
    }

    private class DemurrageCheckAsyncTask extends AsyncTask<Void, Void, Vector<Integer>> {

        private Context mContext;

        public DemurrageCheckAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected Vector<Integer> doInBackground(final Void... o) {
            // Runs off the main thread; onPostExecute then hands the IDs to waypointsChecked on
            // the main thread.
            return General.getDemurrageWaypointIDs(mContext);
        }

        @Override
        public void onPostExecute(Vector<Integer> result) {
            waypointsChecked(result);
        }
    }

}
