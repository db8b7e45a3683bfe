/*
 * Shows one stored message chosen by the MessageID intent extra and marks an unread incoming
 * message as processed. initialize runs fetchData before displayData, because displayData reads
 * the message row and blob table that fetchData loads. fetchData cancels the message's
 * notification, loads the row and its attachment blobs, and stamps the processed date. displayData
 * fills the labels and picks the visible buttons by direction. Button clicks open the attachments
 * for viewing only, or pass a reply on, either to the calling form through a result code or by
 * starting MessageForm.
 */
package com.lanvovel.forms;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvovel.Global;
import com.lanvovel.dataobjects.BlobDataTable;
import com.lanvovel.dataobjects.MessageDataTable;
import com.lanvovel.dataobjects.ecsEditMode;

import fargosystems.otg.R;

import java.util.Date;

public class ReadMessageForm extends Form {

    /**
     * Intent extra key for the message ID, read here and reused when the reply path starts
     * MessageForm.
     */
    public static final String MESSAGE_ID = "MessageID";
    /**
     * Notification tag that, paired with the message ID as the notification id, selects the
     * notification cancelled in fetchData.
     */
    public static final String NOTIFICATION_MANAGER_TAG = "message";

    private MessageDataTable mdtMessage                        = null;
    private MessageDataTable.MessageDataRow mdrMessage         = null;
    private BlobDataTable mdtBlob                              = null;


    @Override
    public void setupEventHandlers() {
        setupButtonClickEventHandler(R.id.cmd_readmessage_view_attachments);
        setupButtonClickEventHandler(R.id.cmd_readmessage_reply);
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.f_readmessage);
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        fetchData();
        displayData();
    }

    private void fetchData() {
        // A missing extra yields 0, which counts as no message: the form finishes, and displayData
        // then finds a null row.
        int messageID = getIntent().getIntExtra(MESSAGE_ID, 0);

        if (messageID != 0) {
            // Clear the relevant notification
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(NOTIFICATION_MANAGER_TAG, messageID);

            mdtMessage = new MessageDataTable(this);
            mdtMessage.fill(messageID);
            mdrMessage = mdtMessage.getRowById(messageID);

            // Direction 1 = incoming message
            if (mdrMessage.getProcessed().equals("") && mdrMessage.getDirection() == 1) {
                // An empty processed date on an incoming message means it is being opened for the
                // first time. Stamping the date, marking the row CHANGED and updating writes this
                // once, so later openings skip this block.
                mdrMessage.setProcessed(Global.dbDateFormat.format(new Date())); //Process date
                mdrMessage.setEditMode(ecsEditMode.CHANGED);
                mdtMessage.update();
            }

            mdtBlob = new BlobDataTable(this);
            // displayData uses the number of blob rows linked to this message to decide whether
            // the attachments button shows.
            mdtBlob.fillByMessage(messageID);
        } else {
            finish();
        }
    }

    private void displayData() {

        // Covers the messageID 0 case, where fetchData called finish() but initialize still calls
        // displayData.
        if (mdrMessage == null) return;

        TextView lblMessage = (TextView) findViewById(R.id.lbl_readmessage_message);
        lblMessage.setText(mdrMessage.getMessage());

        TextView lblName = (TextView) findViewById(R.id.txt_readmessage_from);
        lblName.setText(mdrMessage.getInterlocutor());

        // Direction 1 is incoming and 2 is outgoing; any other value leaves the direction label
        // and both buttons as the layout defines them.
        switch (mdrMessage.getDirection()) {
            case 1: // incoming
                TextView lbl = (TextView) findViewById(R.id.lbl_readmessage_direction);
                lbl.setText(getString(R.string.From));

                if (mdtBlob!=null && mdtBlob.getRowCount() > 0)
                    ((Button) findViewById(R.id.cmd_readmessage_view_attachments)).setVisibility(View.VISIBLE);
                else
                    ((Button) findViewById(R.id.cmd_readmessage_view_attachments)).setVisibility(View.GONE);
                // A non-empty ReplyTo leaves the reply button at its layout visibility.
                if (mdrMessage.getReplyTo().equals(""))
                    ((Button) findViewById(R.id.cmd_readmessage_reply)).setVisibility(View.GONE);
                break;
            case 2: // outgoing
                lbl = (TextView) findViewById(R.id.lbl_readmessage_direction);
                lbl.setText(getString(R.string.To));
                ((Button) findViewById(R.id.cmd_readmessage_view_attachments)).setVisibility(View.GONE);
                ((Button) findViewById(R.id.cmd_readmessage_reply)).setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onButtonClicked(int viewID) {
        Intent i;
        switch (viewID) {
            case R.id.cmd_readmessage_view_attachments:
                i = new Intent(this, AttachmentManagerForm.class);
                // ParentID is this message's ID, and AllowAdd and AllowDelete set to false open
                // the attachment list for viewing only.
                i.putExtra("Mode", "MESSAGE");
                i.putExtra("ParentID", mdrMessage.getID());
                i.putExtra("AllowAdd", false);
                i.putExtra("AllowDelete", false);
                startActivity(i);
                break;
            case R.id.cmd_readmessage_reply:
                // RES_REPLY_MESSAGE hands the reply over to the calling form. Opened from its
                // notification, no form waits for a result, so MessageForm is started to reply.
                if (getCallingActivity() == null) {
                    i = new Intent(this, MessageForm.class);
                    i.putExtra(MESSAGE_ID, mdrMessage.getID());
                    startActivity(i);
                }
                // The result is set in both cases; when no form called this one for a result,
                // nothing receives it, and finish simply closes this form after MessageForm has
                // started.
                setResult(Global.RES_REPLY_MESSAGE);
                finish();
                break;
        }
    }
}
