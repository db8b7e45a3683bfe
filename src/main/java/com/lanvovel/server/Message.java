/*
 * Exchanges messages with the service: each unsent outbox message and its attachments is posted,
 * and the reply can carry new inbox messages and attachments, which are stored and then announced
 * by broadcast and notification. SyncMessagesAsync runs syncMessages on a background thread while
 * Global.pushingMessage is raised and passes a two-element result to onSyncMessagesAsyncComplete.
 * Element 0 means an outgoing message was acknowledged, and element 1 means incoming data arrived.
 * syncMessages chooses between one empty poll and one post per outbox row, and syncMessage makes
 * the HTTP call and parses the reply.
 */
package com.lanvovel.server;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.core.services.RequestPackage;
import com.lanvovel.dataobjects.BlobDataTable;
import com.lanvovel.dataobjects.MessageDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.forms.ReadMessageForm;
import com.lanvovel.services.HttpManager;

import fargosystems.otg.R;

import java.util.Date;

public abstract class Message {
    private static final String SYNC_MESSAGES = "/SyncMessages";
    protected Context mContext;

    public Message(Context context){
        mContext = context;
    }

    protected abstract void onSyncMessagesAsyncComplete(Boolean[] result);

    public class SyncMessagesAsync extends AsyncTask<Void, Integer, Boolean[]> {

        @Override
        protected Boolean[] doInBackground(Void... params) {
            // Both flags stay false when offline or when syncMessages throws.
            Boolean[] success = new Boolean[2];
            success[0] = false;
            success[1] = false;

            Global.pushingMessage = true;

            if(General.isNetConnected(mContext, false)) {
                try {
                    success = syncMessages();
                } catch (Exception ex) {
                    General.logError(mContext, ex, "Message", "SyncMessagesAsync");
                }
            }

            Global.pushingMessage = false;
            return success;
        }

        @Override
        public void onPostExecute(Boolean[] result) {
            onSyncMessagesAsyncComplete(result);
        }
    }

    private Boolean[] syncMessages() {
        General.logHistory(mContext, "Sync Messages");

        Boolean[] result = new Boolean[2];
        result[0] = false;
        result[1] = false;

        MessageDataTable messageTable = new MessageDataTable(mContext);
        messageTable.fillByOutboxUnsent();
        // With an empty outbox, a single call with a null row still fetches incoming messages.
        if(messageTable.getRowCount() == 0) {
            //send a null to get new messages
            result = syncMessage(null);
        } else {
            for(MessageDataTable.MessageDataRow row : messageTable.getRows()) {
                // Each call overwrites result, so the returned flags describe only the last outbox
                // row sent.
                result = syncMessage(row);
            }
            // Persists the processed stamps that syncMessage set on each acknowledged row.
            messageTable.update();
        }

        return result;
    }

    private Boolean[] syncMessage(MessageDataTable.MessageDataRow messageRow) {
        Boolean[] result = new Boolean[2];
        result[0] = false;
        result[1] = false;

        String response;
        String URL = SystemOptionDataTable.getOptionValue(mContext, "Service_Address");
        String cccID = SystemOptionDataTable.getOptionValue(mContext, "CCC_ID");

        BlobDataTable blobTable = new BlobDataTable(mContext);
        String messagePayload = "";
        String blobPayload = "";
        if(messageRow != null) {
            messagePayload = "" + messageRow.getRESTPayloadString();

            blobTable.fillByMessage(messageRow.getID());
            for(BlobDataTable.BlobDataRow byteData : blobTable.getRows()) {
                blobPayload += byteData.getMessageRESTPayloadString();
            }
        }

        // The '^' is always present, so an empty poll sends just "^"; blob payloads are
        // concatenated here with no separator.
        String payload = messagePayload + "^" + blobPayload;

        String sCommand = URL + SYNC_MESSAGES;
        // Parameters go in a POST request, with D carrying the current user's ID from
        // Global.getUserID.
        RequestPackage httpRequest = new RequestPackage();
        httpRequest.setMethod("POST");
        httpRequest.setUrl(sCommand);
        httpRequest.setParam("C", cccID);
        httpRequest.setParam("I", General.getDeviceUniqueID(mContext));
        httpRequest.setParam("D", Integer.toString(Global.getUserID(mContext)));
        httpRequest.setParam("P", payload);

        response = General.cleanResult("string", HttpManager.getInstance().getData(httpRequest));

        //Result^DataXML^DataXML (attachment)
        if (response.contains("^")) {
            try {
                Global.lastSync = Long.parseLong(Global.compareDateFormat.format(new Date()));
            } catch (NumberFormatException nfe) {
            }
            // split drops trailing empty parts, so "0^" yields one element and no import happens,
            // while "0^X^Y" yields three.
            String[] aMessage = response.split("\\^");
            if (aMessage.length > 0) {
                if (aMessage[0].equals("0")) { //result got back to server so set our message row to processed
                    if (messageRow != null) {
                        messageRow.setProcessed(Global.dbDateFormat.format(new Date()));
                        messageRow.setEditMode(ecsEditMode.CHANGED);
                        result[0] = true;
                    }
                }

                if (aMessage.length > 1) { //if there was Data returned as well
                    MessageDataTable sMessageTable = new MessageDataTable(mContext);
                    // Incoming messages are imported and saved before the attachments are read,
                    // since each attachment is matched to an imported message by its tag.
                    sMessageTable.importREST(aMessage[1]);
                    sMessageTable.update();

                    if (aMessage.length > 2) { //blob data added
                        String aBlobData[] = aMessage[2].split("~");
                        if(aBlobData.length != 0) {
                            BlobDataTable sBlobTable = new BlobDataTable(mContext);
                            for (String data : aBlobData) {
                                // filename|base64 data|message tag
                                String[] fileData = data.split("\\|");
                                // Entries with fewer than three '|' fields, or whose tag matches
                                // no imported message, are skipped without notice.
                                if (fileData.length > 2) {
                                    MessageDataTable.MessageDataRow sMessageRow = sMessageTable.getRowByTag(fileData[2]);
                                    if (sMessageRow != null) {
                                        BlobDataTable.BlobDataRow blob = sBlobTable.newRow();
                                        blob.setEditMode(ecsEditMode.ADDED);
                                        // The middle field is base64; it is stored as decoded
                                        // bytes and linked to the matched message's ID.
                                        blob.setBlob(Base64.decode(fileData[1], Base64.DEFAULT));
                                        blob.setFilename(fileData[0]);
                                        blob.setMessageID(sMessageRow.getID());
                                        sBlobTable.addRow(blob);
                                    }
                                }
                            }
                            sBlobTable.update();
                        }
                    }

                    //let the client know there is a new message if in background
                    sMessageTable = new MessageDataTable(mContext);
                    sMessageTable.fillByInboxUnsent();

                    // One broadcast goes out per reply that carries data, followed by one
                    // notification per unsent inbox row.
                    sendMessageReceivedBroadcast();
                    for(MessageDataTable.MessageDataRow row : sMessageTable.getRows()) {
                        sendMessageReceivedNotification(row.getID(), row.getMessage());
                    }

                    result[1] = true;
                }
            }
        }
        return result;
    }

    private void sendMessageReceivedBroadcast() {
        Intent intent = new Intent("com.lanvovel.NEW_MESSAGE_RECEIVED");
        mContext.sendBroadcast(intent);
    }

    private PendingIntent createOpenMessageIntent(int messageID) {
        Intent intent = new Intent(mContext, ReadMessageForm.class);
        intent.putExtra("MessageID", messageID);
        // Using the message ID as the request code keeps each message's PendingIntent distinct,
        // and FLAG_ONE_SHOT lets it fire once.
        return PendingIntent.getActivity(mContext, messageID, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    private void sendMessageReceivedNotification(int messageID, String message) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service, the message stays stored but is not announced.
        if (nm == null)
            return;

        PendingIntent contentIntent = createOpenMessageIntent(messageID);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "com.lanvovel.notifications")
                .setContentTitle(mContext.getString(R.string.new_message_notify_text))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE
                        | NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_icon);

        // The "message" tag plus the message ID means a repeat notification for the same message
        // replaces the earlier one instead of stacking.
        nm.notify("message", messageID, notificationBuilder.build());
    }
}
