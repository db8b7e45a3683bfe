package com.lanvovel.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.GPSDataTable;
import com.lanvovel.dataobjects.ecsEditMode;

/**
 * Records GPS fixes. Every fix updates Global.lastGPS, but only every mintInterval-th fix is
 * written to the database.
 */
public class GPSCollectService extends Service implements LocationListener {

    // Create the Binder object
    private final IBinder mBinder = new GPSBinder();
    private int mintTicks = 0;
    private int mintInterval = 0;
    private LocationManager mLocationManager;

    /* The onBind method will allow components to connect to this service using the Binder object which implements this interface.
       Upon Binding, we can either return null, meaning that we don't want any Binder, or we can instantiate the Binder object and have it return
       the object here.*/
    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        startService();
    }

    @Override
    public void onDestroy() {
        // Unregisters this listener so no fixes arrive after the service is destroyed.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        mLocationManager = null;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private void startService() {
        // Number of location updates (one per second) between stored rows
        mintInterval = General.getGPSCollectInterval(getApplicationContext());

        // An interval of zero or less disables collection: no location updates are requested at
        // all.
        if (mintInterval > 0) {
            // attempt to start GPS service to get updates.
            try {
                mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Asks for a fix about every 1000 ms with no minimum distance, so each tick stands
                // for roughly one second.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0, this);
            } catch (SecurityException se) {
                General.logError(this, se, "GPSCollectService.java", "startService");
            }

        }
    }

    @Override
    public void onLocationChanged(Location location) {
        GPSDataTable GPSData = new GPSDataTable(this);

        if (location != null) {
            // Null locations don't advance the tick count.
            mintTicks = mintTicks + 1;

            GPSDataTable.GPSDataRow grItem = new GPSDataTable.GPSDataRow(
                    location.getLatitude(),
                    location.getLongitude(),
                    convertMpsToMph(Float.valueOf(location.getSpeed())),
                    location.getBearing()
            );
            Global.lastGPS = grItem;
            // DECIDE WHETHER TO WRITE THIS REFERENCE TO THE DB
            // Only store the checkpoint locations - not every update or the database gets enormous!
            int seconds = mintInterval - mintTicks;
            // Countdown to the next stored row, e.g. interval 30 after 12 ticks gives 18.
            Global.secondsUntilStore = seconds;
            // After a row is stored, the tick count goes back to 0, so storing repeats every
            // mintInterval fixes.
            if (mintTicks == mintInterval) {

                grItem.setEditMode(ecsEditMode.ADDED);
                GPSData.addRow(grItem);
                GPSData.update();
                // We need to track the latest stored row so we can pass
                // to the GPS Collect Activity.
                Global.lastStoredGPS = grItem;
                Global.lastRowCount = GPSData.retrieveRecordCount();
                // Set once, from the first row stored while this process lives.
                if (Global.oldestGPS == null) {
                    Global.oldestGPS = grItem;
                }
                mintTicks = 0;
            }
        }
    }


    private Float convertMpsToMph(Float mps) {
        // 1 m/s is about 2.2369 mph, e.g. 10 m/s gives 22.37 mph.
        return (float) (mps.floatValue() * 2.2369362912);
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // reads the interval again.
        return START_STICKY;
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class GPSBinder extends Binder {
        GPSCollectService getService() {
            // Return this instance of LocalService so clients can call public methods
            return GPSCollectService.this;
        }
    }

}
