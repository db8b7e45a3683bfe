/*
 * Uploads all unprocessed timesheet rows, oldest first, in one request, stamps them as processed
 * when the server replies "0", and then purges rows already confirmed. The service address and
 * CCC_ID are read once in the constructor, so option changes made after construction are not seen
 * by this instance. SendTimeSheetAsync drives the chain of sendTimeSheet, buildRequest and
 * processHttpResponse on a background thread while Global.pushingTimeSheet is raised, and passes
 * the success flag to onSendTimeSheetAsyncComplete.
 */
package com.lanvovel.server;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.TimeSheetDataTable;
import com.lanvovel.dataobjects.ecsEditMode;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public abstract class TimeSheet {
    private static final String SEND_TIME_SHEET = "/SendTimeSheet";

    private String rootUrl;
    private String cccId;
    protected Context mContext;

    public TimeSheet(Context context) {
        mContext = context;
        rootUrl = getURL();
        cccId = getCCCID();
    }

    private boolean sendTimeSheet() {
        Vector<TimeSheetDataTable.TimeSheetDataRow> rows = getRowsToProcess();

        boolean sent = sendTimeSheet(rows);
        if (!sent) {
            General.logHistory(mContext, "Failed to send " + rows.size() + " timesheet rows");
        } else {
            General.logHistory(mContext, "Sent " + rows.size() + " timesheet rows");
        }

        // Purging runs after every attempt, whether or not it succeeded.
        purgeConfirmedRows();

        return sent;
    }

    private boolean isResultSuccess(String response) {
        if (response == null) {
            return false;
        }
        return response.equals("0");
    }

    private boolean sendTimeSheet(Vector<TimeSheetDataTable.TimeSheetDataRow> rows) {
        // Send if there is data to be sent.
        if (rows == null || rows.size() == 0) {
            // No rows counts as success, so an empty queue logs "Sent 0 timesheet rows" and
            // returns true.
            return true;
        }

        String requestString = buildRequest(rows);

        if (!requestString.equals("")) {
            String response = General.getCleanResultFromURL(mContext, requestString,
                    "int");
            return processHttpResponse(response, rows);
        }

        return false;
    }

    private String buildRequest(Vector<TimeSheetDataTable.TimeSheetDataRow> rows) {

        String requestTemplate = rootUrl + SEND_TIME_SHEET +
                "?C=" + cccId +
                "&P=";

        StringBuilder paramBuilder = new StringBuilder();
        for(TimeSheetDataTable.TimeSheetDataRow row : rows) {
            if (paramBuilder.length() > 0) {
                paramBuilder.append("~");
            }
            // Each row is URL-encoded on its own and the rows are joined with a raw '~';
            // URLEncoder turns any '~' inside a row into %7E, so the separator stays unambiguous.
            paramBuilder.append(URLEncoder.encode(row.getRESTPayloadString(mContext)));
        }

        return requestTemplate + paramBuilder.toString();
    }

    private void notifySyncOccured() {
        try {
            Global.lastSync = Long.parseLong(Global.compareDateFormat.format(new Date()));
        } catch (NumberFormatException nfe) { }
    }

    private Vector<TimeSheetDataTable.TimeSheetDataRow> getRowsToProcess()
    {
        TimeSheetDataTable tsTable =
                new TimeSheetDataTable(mContext);
        // Unprocessed rows are those with an empty processed timestamp, which setRowsProcessed
        // fills in.
        String whereClause = "ProcessedDateTime_tx = ''";
        String orderClause = "DateTime_tx ASC";
        tsTable.fill(whereClause, orderClause);
        return tsTable.getRows();
    }

    private void setRowsProcessed(Vector<TimeSheetDataTable.TimeSheetDataRow> rows) {
        TimeSheetDataTable tsTable = new TimeSheetDataTable(mContext);
        for (TimeSheetDataTable.TimeSheetDataRow row : rows) {
            // The rows come from the table filled in getRowsToProcess, so they are added to a new
            // table whose update writes their processed time.
            tsTable.addRow(row);
            row.setProcessed(
                    Global.dbDateFormat.format(Calendar.getInstance().getTime()));
            row.setEditMode(ecsEditMode.CHANGED);
        }
        tsTable.update();
    }

    private void purgeConfirmedRows() {
        TimeSheetDataTable.purgeAllConfirmed(mContext);
    }

    private String getCCCID() {
        return SystemOptionDataTable.getOptionValue(mContext, "CCC_ID");
    }

    private String getURL() {
        return SystemOptionDataTable.getOptionValue(mContext, "Service_Address");
    }

    private boolean processHttpResponse(String response,
            Vector<TimeSheetDataTable.TimeSheetDataRow> rows) {
        // An empty reply means no contact, so lastSync is left alone; any other reply updates it.
        if(!response.equals(""))
        {
            notifySyncOccured();
        }

        // Only the exact reply "0" marks rows as processed; any other code leaves them queued for
        // the next run.
        boolean success = isResultSuccess(response);
        if (success && rows != null) {
            setRowsProcessed(rows);
        }
        return success;
    }

    public class SendTimeSheetAsync extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = false;
            Global.pushingTimeSheet = true;
            if (General.isNetConnected(mContext, false)) {
                try {
                        success = sendTimeSheet();
                } catch (Exception ex) {
                    General.logError(mContext, ex, "TimeSheet", "SendTimeSheetAsync");
                }
            }
            Global.pushingTimeSheet = false;
            // Stays false when offline or when sending throws.
            return success;
        }

        @Override
        public void onPostExecute(Boolean result) {
            onSendTimeSheetAsyncComplete(result);
        }
    }

    protected abstract void onSendTimeSheetAsyncComplete(Boolean result);
}
