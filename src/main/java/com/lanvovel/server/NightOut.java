/*
 * Sends each ready night-out record to the service in its own request and deletes the records the
 * server confirms with "0". SendNightOutAsync runs this on a background thread only when the
 * device is connected, logs any exception, clears Global.pushingNightOut afterwards and calls
 * onSendNightOutAsyncComplete.
 */
package com.lanvovel.server;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.NightOutDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.ecsEditMode;

import java.util.Date;

public abstract class NightOut {
    private static final String SEND_NIGHTOUT = "/SendNightOut";
    protected Context mContext;

    public NightOut(Context context){
        mContext = context;
    }

    public class SendNightOutAsync extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Global.pushingNightOut = true;

            if(General.isNetConnected(mContext, false)) {
                try {
                    sendNightOut();
                } catch (Exception ex) {
                    General.logError(mContext, ex, "NightOut", "SendNightOutAsync");
                }
            }
            Global.pushingNightOut = false;
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            onSendNightOutAsyncComplete();
        }
    }

    private void sendNightOut() {
        General.logHistory(mContext, "Send Night Out");

        String cccID = SystemOptionDataTable.getOptionValue(mContext, "CCC_ID");
        String URL = SystemOptionDataTable.getOptionValue(mContext, "Service_Address");
        NightOutDataTable nightOutList = new NightOutDataTable(mContext);

        nightOutList.fillByReadyToSend();

        String sCommand;

        String result;

        for(NightOutDataTable.NightOutDataRow nightOut : nightOutList.getRows()) {

            sCommand = URL + SEND_NIGHTOUT;
            // The payload is URI-encoded, so separator characters inside it reach the server
            // intact.
            sCommand += "?C=" + cccID + "&I=" + General.getDeviceUniqueID(mContext) + "&P=" + Uri.encode(nightOut.getRESTPayloadString());

            result = General.cleanResult("int", General.getResultFromURL(mContext, sCommand));
            if(! result.equals(""))
            {
                try {
                    // Any non-empty reply records the current time as the last sync, even if this
                    // row failed.
                    Global.lastSync = Long.parseLong(Global.compareDateFormat.format(new Date()));
                } catch (NumberFormatException nfe) { }
            }

            if(result.equals("0")) {
                // Failed rows keep their edit mode and are picked up again by a later
                // fillByReadyToSend.
                nightOut.setEditMode(ecsEditMode.DELETED);
            }
        }
        // A single update after the loop persists every deletion at once.
        nightOutList.update();
    }

    protected abstract void onSendNightOutAsyncComplete();
}
