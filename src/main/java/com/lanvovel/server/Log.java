/*
 * Uploads every stored device log row to the service in a single request and deletes the rows
 * locally once the server confirms with "0". SendLogAsync runs sendLog on a background thread only
 * when the network is connected, logs any exception, keeps Global.pushingLog raised meanwhile, and
 * then calls the subclass's onSendLogAsyncComplete.
 */
package com.lanvovel.server;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.LogDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.ecsEditMode;

import java.util.Date;

public abstract class Log {
    private static final String SEND_LOG = "/SendDeviceLog";
    protected Context mContext;

    public Log(Context context){
        mContext = context;
    }

    public class SendLogAsync extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Global.pushingLog = true;

            if(General.isNetConnected(mContext, false)) {
                try {
                    sendLog();
                } catch (Exception ex) {
                    General.logError(mContext, ex, "Log", "SendLogAsync");
                }
            }

            Global.pushingLog = false;
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            onSendLogAsyncComplete();
        }

    }

    private void sendLog() {
        General.logHistory(mContext, "Send Log");

        String cccID = SystemOptionDataTable.getOptionValue(mContext, "CCC_ID");
        String URL = SystemOptionDataTable.getOptionValue(mContext, "Service_Address");

        // With a blank CCC_ID, nothing is read or sent.
        if(!cccID.trim().equals(""))
        {
            String payload;
            LogDataTable mDataTable = new LogDataTable(mContext);
            mDataTable.fill();
            boolean isAnItem = false;

            String sCommand = URL + SEND_LOG;

            sCommand += "?C=" + cccID + "&I=" + General.getDeviceUniqueID(mContext) +"&P=";

            payload = "";
            // Each row is marked DELETED as it is appended; an empty table still sends a request
            // with an empty P value.
            for(LogDataTable.LogDataRow row : mDataTable.getRows()){
                // Rows are separated by '~'
                if(isAnItem) {
                    payload += "~";
                }
                payload += row.getRESTPayloadString();
                row.setEditMode(ecsEditMode.DELETED);
                isAnItem = true;
            }

            sCommand += payload;

            String result = General.cleanResult("int", General.getResultFromURL(mContext, sCommand));
            if(! result.equals(""))
            {
                try {
                    // A non-empty reply of any value records the current time as the last sync.
                    Global.lastSync = Long.parseLong(Global.compareDateFormat.format(new Date()));
                } catch (NumberFormatException nfe) { }
            }

            if(result.equals("0"))
            {
                // Only a "0" reply persists the DELETED marks; otherwise the rows stay stored and
                // are sent again next time.
                mDataTable.update();
            }
        }
    }

    protected abstract void onSendLogAsyncComplete();
}
