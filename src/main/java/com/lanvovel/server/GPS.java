/*
 * Uploads stored location rows to the tracking service in batches of at most 30, marking them
 * DELETED and persisting the table only when the server answers "0". sendGPS runs this loop on the
 * caller's thread, while SendGPSAsync runs the same loop on a background thread for one or more
 * tables and reports a running row count to subclasses through onSendGPSAsyncProgressUpdate and
 * onSendGPSAsyncComplete. Both paths raise Global.pushingGPS while they run and call sendPacket
 * for each HTTP request, which also records Global.lastSync.
 */
package com.lanvovel.server;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.GPSDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.ecsEditMode;

import java.util.Date;

public abstract class GPS {
    private static final String UPLOAD_DEVICE_TRACKING = "/UploadDeviceTracking";
    private Context mContext;

    public GPS(Context context) {
        mContext = context;
    }

    protected abstract void onSendGPSAsyncProgressUpdate(Integer... params);
    protected abstract void onSendGPSAsyncComplete();

    /**
     * Sends one batch as query parameters C (the CCC_ID option), I (the device ID) and P (the
     * payload) to Service_Address plus the upload path, and returns true only when the cleaned
     * integer reply is exactly "0"; an empty reply counts as no contact and leaves Global.lastSync
     * untouched.
     */
    private boolean sendPacket(String payload) {
        String URL = SystemOptionDataTable.getOptionValue(mContext, "Service_Address");
        String cccID = SystemOptionDataTable.getOptionValue(mContext, "CCC_ID");

        String sCommand = URL + UPLOAD_DEVICE_TRACKING;
        sCommand += "?C=" + cccID + "&I=" +  General.getDeviceUniqueID(mContext) + "&P=" + payload;

        String result = General.cleanResult("int", General.getResultFromURL(mContext, sCommand));
        if(! result.equals(""))
        {
            try {
                // Any non-empty reply, even a failure code, counts as contact, so the current time
                // formatted with compareDateFormat is stored as a number; a format that doesn't
                // parse is ignored.
                Global.lastSync = Long.parseLong(Global.compareDateFormat.format(new Date()));
            } catch (NumberFormatException nfe) { }
        }
        return result.equals("0");
    }

    public void sendGPS(GPSDataTable gpsData) {
        General.logHistory(mContext, "Send GPS");
        Global.pushingGPS = true;
        
        String payload = "";
        int dataCount = 0;
        int batchCount = 0;
        int unsentCount = 0;
        // Counting the UNCHANGED rows first lets the loop below know when the last, partial batch
        // is complete.
        for(GPSDataTable.GPSDataRow LocationData : gpsData.getRows()) {
            if(LocationData.getEditMode() == ecsEditMode.UNCHANGED) unsentCount++;
        }
        for(GPSDataTable.GPSDataRow LocationData : gpsData.getRows()) {
            if(LocationData.getEditMode() == ecsEditMode.UNCHANGED) {
                dataCount++;
                payload += LocationData.getRESTPayloadString();
                // Rows are flagged DELETED as they join the payload, so a successful update()
                // persists exactly the rows that were sent.
                LocationData.setEditMode(ecsEditMode.DELETED);

                // Send in batches of 30 rows, plus whatever is left at the end
                if(dataCount == 30 || (batchCount * 30 + dataCount) == unsentCount || LocationData == gpsData.getRows().lastElement()) {
                    // With 65 unsent rows this sends 30, then 30, then 5. The last batch goes out
                    // when the running total reaches the number of unsent rows, or at the table's
                    // last row once a batch has marked every row UNCHANGED again.
                    batchCount++;
                    if(sendPacket(payload)) {
                        // The server has the batch, so the cached latest and oldest fixes are
                        // cleared and update() writes the DELETED flags.
                        Global.lastStoredGPS = null;
                        Global.oldestGPS = null;
                        gpsData.update();
                    }
                    // Runs whether or not the send worked; because update() only runs on success,
                    // the rows of a failed batch were never written as deleted.
                    gpsData.setEditMode(ecsEditMode.UNCHANGED);
                    payload = "";
                    dataCount = 0;
                }
            }
        }

        Global.pushingGPS = false;
    }

    public class SendGPSAsync extends AsyncTask<GPSDataTable, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(GPSDataTable... params) {
            General.logHistory(mContext, "Send GPS");
            Global.pushingGPS = true;

            if(General.isNetConnected(mContext, false)) {
                try {
                    String payload = "";
                    int dataCount = 0;
                    int idx = 0;
                    int batchCount = 0;
                    // Only batchCount restarts per table; idx keeps counting every row of every
                    // table, sent or not, so the progress value is a position across all tables
                    // passed in.
                    for (GPSDataTable gpsData : params) {
                        // Batches are counted per table.
                        batchCount = 0;
                        int unsentCount = 0;
                        for(GPSDataTable.GPSDataRow LocationData : gpsData.getRows()) {
                            if(LocationData.getEditMode() == ecsEditMode.UNCHANGED) unsentCount++;
                        }
                        for(GPSDataTable.GPSDataRow LocationData : gpsData.getRows()) {
                            idx++;
                            if(LocationData.getEditMode() == ecsEditMode.UNCHANGED) {
                                dataCount++;
                                payload += LocationData.getRESTPayloadString();
                                LocationData.setEditMode(ecsEditMode.DELETED);

                                if(dataCount == 30 || (batchCount * 30 + dataCount) == unsentCount || LocationData == gpsData.getRows().lastElement()) {
                                    batchCount++;
                                    if(sendPacket(payload)) {
                                        Global.lastStoredGPS = null;
                                        Global.oldestGPS = null;
                                        gpsData.update();
                                    }
                                    gpsData.setEditMode(ecsEditMode.UNCHANGED);
                                    payload = "";
                                    dataCount = 0;
                                }
                            }
                            publishProgress(idx);
                        }
                    }

                } catch (Exception ex) {

                    General.logError(mContext, ex, "GPS", "SendGPSAsync");
                }
            }

            Global.pushingGPS = false;
            return true;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            onSendGPSAsyncProgressUpdate(progress);
        }

        @Override
        public void onPostExecute(Boolean result) {
            onSendGPSAsyncComplete();
        }

    }
}
