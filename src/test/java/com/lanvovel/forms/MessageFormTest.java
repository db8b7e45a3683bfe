/*
 * Tests the messaging screens: the inbox and outbox lists, reading and replying, composing with
 * attachments, keeping a failed send for later, notifying messages that arrive in the background,
 * checking recipients, and the payload size limit. Messages reach the device through the push
 * console's message sync, which the fake server answers from its seeded and queued messages. Sent
 * messages land in the server's records. Helpers read rows through the lists' adapters so they see
 * what the screen draws. attach walks the attachment manager and the file explorer and hands each
 * result back to the screen that started it, innermost first.
 */
package com.lanvovel.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvovel.AppTest;
import com.lanvovel.Global;
import com.lanvovel.Host;
import com.lanvovel.dataobjects.EmailDataTable;
import com.lanvovel.dataobjects.MessageDataTable;
import com.lanvovel.dataobjects.MessageDataTable.MessageDataRow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import fargosystems.otg.R;

public class MessageFormTest extends AppTest {

    /**
     * Two recipient addresses: LONDON is one the device already offers, while DEPOT is one it does
     * not know until a message from it arrives.
     */
    private static final String DEPOT = "depot@demo-haulage.example";
    private static final String LONDON = "london@demo-haulage.example";

    private static MessageForm messages(Activity menu) {
        // The menu's Messages button starts the message screen, which is opened from the intent it
        // started.
        Host.click(menu, R.id.cmd_menu_messages);
        return Host.open(Host.next(menu));
    }

    /** Options menu "Push data" on the screen, then "Sync messages" (one /SyncMessages). */
    private static void syncMessages(Activity screen) {
        // The options menu is used through Robolectric's shadow, which works from any screen; the
        // push console then syncs messages.
        shadowOf(screen).clickMenuItem(R.id.cmd_m_main_pushdata);
        Host.click(Host.open(Host.next(screen)), R.id.cmd_push_and_clear_sendMessages);
    }

    /** The tab the user taps (Robolectric's TabHost keeps no tab indicators, so no titles either). */
    private static void openTab(MessageForm form, int tab) {
        ((TabHost) form.findViewById(R.id.th_message_tabhost)).setCurrentTab(tab);
    }

    private static String menuCount(MenuForm menu) {
        return ((Button) menu.findViewById(R.id.cmd_menu_messages)).getText().toString();
    }

    private static int currentTab(MessageForm form) {
        return ((TabHost) form.findViewById(R.id.th_message_tabhost)).getCurrentTab();
    }

    /** Row view of a list (inbox or outbox) as the form's adapter draws it. */
    private static View row(MessageForm form, int listId, int position) {
        ListView list = form.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    private static int rows(MessageForm form, int listId) {
        return ((ListView) form.findViewById(listId)).getAdapter().getCount();
    }

    /** The next activity the app started, past the permission requests Main leaves behind. */
    private static Intent started(Activity from) {
        // Intents with no component, such as permission requests, are skipped; the result is null
        // when no screen was started.
        Intent intent = Host.next(from);
        while (intent != null && intent.getComponent() == null) intent = Host.next(from);
        return intent;
    }

    private static String recipient(MessageForm form) {
        return ((Spinner) form.findViewById(R.id.cbo_message_to)).getSelectedItem().toString();
    }

    private static void pick(MessageForm form, String address) {
        Spinner to = form.findViewById(R.id.cbo_message_to);
        // Every matching position is selected; the assertion fails when the spinner does not offer
        // the address at all.
        for (int i = 0; i < to.getCount(); i++)
            if (to.getItemAtPosition(i).toString().equals(address)) to.setSelection(i);
        assertEquals(address, recipient(form));
    }

    private MessageDataRow stored(String from) {
        // A fresh table is filled on each call so it sees what the app last saved; null means no
        // stored message has that interlocutor.
        MessageDataTable dt = new MessageDataTable(app);
        dt.fill();
        for (MessageDataRow r : dt.getRows())
            if (from.equals(r.getInterlocutor())) return r;
        return null;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Attach → AttachmentManagerForm → "add file" → FileExplorerForm → the file, results handed back. */
    private void attach(MessageForm form, String name, byte[] content) throws IOException {
        // The file is written at the root of external storage, where the explorer lists it.
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        Files.write(new File(root, name).toPath(), content);
        Host.click(form, R.id.cmd_message_attachments);
        Intent managerIntent = Host.next(form);
        AttachmentManagerForm manager = Host.open(managerIntent);
        // Position 0 of the manager's list is taken as the "add file" entry, which starts the file
        // explorer.
        manager.getListView().performItemClick(null, 0, 0);
        Intent explorerIntent = Host.next(manager);
        FileExplorerForm explorer = Host.open(explorerIntent);
        ListView files = explorer.getListView();
        // Clicking the row whose item equals the name selects that file in the explorer.
        for (int i = 0; i < files.getCount(); i++)
            if (files.getItemAtPosition(i).equals(name)) files.performItemClick(null, i, 0);
        // The explorer's result goes to the manager first, so the manager holds the file before
        // its own result reaches the message form.
        Host.returnResult(manager, explorerIntent, explorer);
        Host.returnResult(form, managerIntent, manager);
    }

    @Test
    public void inboxListsReceivedMessagesUnreadInBoldAfterPurgingOldOnes() {
        MenuForm menu = loggedIn();
        MessageDataTable dt = new MessageDataTable(app);
        // A received message (direction 1) dated 40 days back, unprocessed and owned by driver 1,
        // saved before the sync so the purge can act on it.
        MessageDataRow old = dt.newRow();
        old.setDateTime(Global.dbDateFormat.format(new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000)));
        old.setDirection(1);
        old.setInterlocutor("Old Office");
        old.setMessage("Forty days old");
        old.setProcessed("");
        old.setDriver(1);
        dt.addRow(old);
        dt.update();
        syncMessages(menu);

        MessageForm form = messages(menu);
        // Message_Purge_Days is 30: the 40-day-old message is gone, the seed's welcome is listed
        assertNull(stored("Old Office"));
        assertEquals(1, rows(form, R.id.lv_message_inbox));
        View welcome = row(form, R.id.lv_message_inbox, 0);
        assertEquals("Traffic Office", text(welcome, R.id.layout_gridrow_message_interlocutor));
        // received today: the time alone
        assertTrue(text(welcome, R.id.layout_gridrow_message_datetime).matches("\\d{1,2}:\\d{2}.*"));
        assertTrue(text(welcome, R.id.layout_gridrow_message_message).startsWith("Welcome to the test back office.\nReply"));
        assertEquals("No", text(welcome, R.id.layout_gridrow_message_processed));
        // Unread messages are drawn in bold.
        assertEquals(Typeface.BOLD, ((TextView) welcome.findViewById(R.id.layout_gridrow_message_message)).getTypeface().getStyle());
        assertEquals(0, rows(form, R.id.lv_message_outbox));
    }

    @Test
    public void openedMessageIsMarkedReadShowsItsAttachmentAndRepliesToItsSender() {
        // A queued message from the depot carrying a small text attachment.
        server.queueMessage(1, "Depot", "Load 7 is ready", DEPOT, "note.txt", "bay 4".getBytes());
        MenuForm menu = loggedIn();
        syncMessages(menu);
        // The menu counts two unread messages: the seed's welcome and the queued one.
        assertEquals(app.getString(R.string.Messages) + "(2)", menuCount(menu));
        MessageForm form = messages(menu);

        row(form, R.id.lv_message_inbox, 0).performClick();
        Intent open = Host.next(form);
        ReadMessageForm read = Host.open(open);
        // started for a result, as startActivityForResult(…, 1004) does on a device
        shadowOf(read).setCallingActivity(new ComponentName(app, MessageForm.class));
        assertEquals("Depot", ((TextView) read.findViewById(R.id.txt_readmessage_from)).getText().toString());
        assertEquals("Load 7 is ready", ((TextView) read.findViewById(R.id.lbl_readmessage_message)).getText().toString());
        // Opening a message stamps its processed field, which is how it counts as read.
        assertNotEquals("", stored("Depot").getProcessed());

        Host.click(read, R.id.cmd_readmessage_view_attachments);
        Intent attachments = started(read);
        // The attachment manager opens for this message's row ID; AllowAdd defaults to true here,
        // so false means the form asked for read-only.
        assertEquals(AttachmentManagerForm.class.getName(), attachments.getComponent().getClassName());
        assertEquals(stored("Depot").getID(), attachments.getIntExtra("ParentID", 0));
        assertFalse(attachments.getBooleanExtra("AllowAdd", true));

        // Since the reader was started for a result, Reply starts no screen; it returns a result
        // that switches the message form to its compose tab.
        Host.click(read, R.id.cmd_readmessage_reply);
        assertNull(started(read));
        Host.returnResult(form, open, read);
        assertEquals(2, currentTab(form));
        // the inbox, read again, shows it read and counts one unread message
        assertEquals("Yes", text(row(form, R.id.lv_message_inbox, 0), R.id.layout_gridrow_message_processed));
        MessageDataTable inbox = new MessageDataTable(app);
        inbox.fillByInbox();
        // One unread message remains, the welcome.
        assertEquals(1, inbox.getUnreadCount());
        // the sender's address, new to the device, is kept and offered as the recipient
        assertEquals(DEPOT, recipient(form));
        EmailDataTable emails = new EmailDataTable(app);
        emails.fill();
        // The stored addresses now include the sender's, which the device did not know before.
        assertEquals(4, emails.getRowCount());
        // The reply draft starts with two blank lines, a marker line, and then the original text.
        assertEquals("\n\nIN REPLY TO\nLoad 7 is ready", ((EditText) form.findViewById(R.id.txt_message_message)).getText().toString());
    }

    @Test
    public void newMessageWithAnAttachmentIsSentAtOnce() throws IOException {
        MenuForm menu = loggedIn();
        MessageForm form = messages(menu);
        openTab(form, 2);
        // jsmith is of branch LON: the branch's address and the one for every branch
        Spinner to = form.findViewById(R.id.cbo_message_to);
        assertEquals(3, to.getCount());
        pick(form, LONDON);
        type(form, R.id.txt_message_message, "Running 20 minutes late");
        attach(form, "photo.jpg", new byte[] {1, 2, 3});
        // The Attach button's caption counts the attachments on the draft.
        assertEquals("Attach(1)", ((Button) form.findViewById(R.id.cmd_message_attachments)).getText().toString());

        Host.click(form, R.id.cmd_message_send);

        assertEquals("Message sent", toast());
        Map<String, String> sent = server.records("messages_received").get(0);
        assertEquals(LONDON, sent.get("To"));
        assertEquals("Running 20 minutes late", sent.get("Text"));
        assertEquals("photo.jpg", server.records("message_attachments").get(0).get("FileName"));
        // After sending, the form switches to the outbox tab, where the row shows as sent.
        assertEquals(1, currentTab(form));
        assertEquals("Yes", text(row(form, R.id.lv_message_outbox, 0), R.id.layout_gridrow_message_processed));
        // the same exchange brought the seed's welcome message
        assertEquals(1, rows(form, R.id.lv_message_inbox));
    }

    @Test
    public void messageWithAnEmptyFileAttachedIsSent() throws IOException {
        MessageForm form = messages(loggedIn());
        openTab(form, 2);
        pick(form, LONDON);
        type(form, R.id.txt_message_message, "Empty note");
        // A zero-byte file does not stop the message from being sent.
        attach(form, "empty.txt", new byte[0]);
        Host.click(form, R.id.cmd_message_send);
        assertEquals("Message sent", toast());
        assertEquals("Empty note", server.records("messages_received").get(0).get("Text"));
    }

    @Test
    public void attachmentAddedAfterTheDeviceIsTurnedGoesWithTheMessage() throws IOException {
        MenuForm menu = loggedIn();
        Host.click(menu, R.id.cmd_menu_messages);
        // Building the screen from the intent the menu started gives a controller, so the screen
        // can be recreated as on a turn of the device.
        ActivityController<MessageForm> screen = Robolectric.buildActivity(MessageForm.class, Host.next(menu)).setup();
        openTab(screen.get(), 2);
        pick(screen.get(), LONDON);
        type(screen.get(), R.id.txt_message_message, "Unloaded at bay 2");
        // The recreated screen must come back on the compose tab, with the draft kept.
        MessageForm form = screen.recreate().get();
        assertEquals(2, currentTab(form));

        attach(form, "pod.jpg", new byte[] {4, 5});
        assertEquals("Attach(1)", ((Button) form.findViewById(R.id.cmd_message_attachments)).getText().toString());
        Host.click(form, R.id.cmd_message_send);
        assertEquals("Message sent", toast());
        assertEquals("pod.jpg", server.records("message_attachments").get(0).get("FileName"));
    }

    @Test
    public void messageThatCannotBeSentIsKeptAndSentByTheNextSync() {
        MenuForm menu = loggedIn();
        // The working address is kept so the next sync can reach the server again.
        String address = server.serviceAddress();
        option("Service_Address", "http://127.0.0.1:1/services/deviceservice.asmx");
        MessageForm form = messages(menu);
        openTab(form, 2);
        pick(form, LONDON);
        type(form, R.id.txt_message_message, "Puncture on the A12");
        Host.click(form, R.id.cmd_message_send);

        // The failed send keeps the message in the outbox marked "No" and counted as unsent, and
        // nothing reaches the server.
        assertEquals("Message sending failed.  Will retry later", toast());
        assertEquals("No", text(row(form, R.id.lv_message_outbox, 0), R.id.layout_gridrow_message_processed));
        MessageDataTable outbox = new MessageDataTable(app);
        outbox.fillByOutbox();
        assertEquals(1, outbox.getUnsentCount());
        assertEquals(0, server.records("messages_received").size());

        option("Service_Address", address);
        // Syncing from the message screen pushes the kept message, stamps it as processed and
        // refreshes the outbox row.
        syncMessages(form);
        assertEquals("Puncture on the A12", server.records("messages_received").get(0).get("Text"));
        assertNotEquals("", stored(LONDON).getProcessed());
        assertEquals("Yes", text(row(form, R.id.lv_message_outbox, 0), R.id.layout_gridrow_message_processed));
    }

    @Test
    public void messageReceivedInTheBackgroundIsNotifiedAndItsNotificationOpensItForAReply() {
        MenuForm menu = loggedIn();
        MessageForm form = messages(menu);
        // The message is queued after the message screen is open, so its arrival must refresh a
        // screen already showing.
        server.queueMessage(1, "London Office", "Gate code 4711", LONDON);
        syncMessages(form);

        MessageDataRow received = stored("London Office");
        // Direction 1 marks a received message, and the sender's address is kept as its reply-to.
        assertEquals(1, received.getDirection());
        assertEquals(LONDON, received.getReplyTo());
        // NEW_MESSAGE_RECEIVED refreshed the open inbox and the menu
        assertEquals(2, rows(form, R.id.lv_message_inbox));
        assertEquals(app.getString(R.string.Messages) + "(2)", menuCount(menu));
        // Two notifications, as many as the inbox rows.
        assertEquals(2, notifications().size());
        // A notification is found by the reader's tag and the message's row ID.
        Notification notification = notifications().getNotification(ReadMessageForm.NOTIFICATION_MANAGER_TAG, received.getID());
        assertEquals("Gate code 4711", shadowOf(notification).getContentText().toString());

        // Opening the intent saved in the notification's content intent is what a tap on the
        // notification would start.
        ReadMessageForm read = Host.open(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("Gate code 4711", ((TextView) read.findViewById(R.id.lbl_readmessage_message)).getText().toString());
        // Reading the message cancels its notification and stamps it as read.
        assertNull(notifications().getNotification(ReadMessageForm.NOTIFICATION_MANAGER_TAG, received.getID()));
        assertNotEquals("", stored("London Office").getProcessed());

        // A reader opened from a notification was not started for a result, so Reply starts the
        // message form and finishes the reader.
        Host.click(read, R.id.cmd_readmessage_reply);
        MessageForm reply = Host.open(started(read));
        assertTrue(read.isFinishing());
        assertEquals(2, currentTab(reply));
        // an address the device knows already is selected, not stored and offered a second time
        assertEquals(LONDON, recipient(reply));
        // The count stays at three, so the known address was not added a second time.
        assertEquals(3, ((Spinner) reply.findViewById(R.id.cbo_message_to)).getCount());
        assertEquals("\n\nIN REPLY TO\nGate code 4711", ((EditText) reply.findViewById(R.id.txt_message_message)).getText().toString());
    }

    @Test
    public void recipientMustBeAValidAddressTypedFreelyOnlyWhenAllowed() {
        MenuForm menu = loggedIn();
        MessageForm form = messages(menu);
        openTab(form, 2);
        type(form, R.id.txt_message_message, "Hello");
        // With no recipient chosen, sending is refused with a toast.
        Host.click(form, R.id.cmd_message_send);
        assertEquals(app.getString(R.string.Please_enter_a_valid_email_address), toast());

        Spinner to = form.findViewById(R.id.cbo_message_to);
        // A long press opens a dialog whose view is an EditText, and its text becomes the
        // recipient; the incomplete address is refused, so only DEPOT reaches the server.
        for (String typed : Arrays.asList("depot@demo", DEPOT)) {
            to.performLongClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(typed, recipient(form));
            Host.click(form, R.id.cmd_message_send);
        }
        assertEquals("Message sent", toast());
        assertEquals(List.of(DEPOT), server.records("messages_received").stream().map(r -> r.get("To")).toList());

        option("Allow_Free_Text_Email", "0");
        // Resetting the shadow clears the latest dialog, so null proves that the long press opened
        // none once free text is off.
        ShadowAlertDialog.reset();
        to.performLongClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void messageIsRefusedWithoutTextOrOverTheTwoMillionCharacterPayload() throws IOException {
        MenuForm menu = loggedIn();
        MessageForm form = messages(menu);
        openTab(form, 2);
        pick(form, LONDON);
        Host.click(form, R.id.cmd_message_send);
        assertEquals(app.getString(R.string.Please_enter_a_message), toast());

        // The payload is the recipient, "||", the draft ID and "~", then for the attachment its
        // name, "|", its Base64 text, "|", the ID and "~", then the text. Base64.DEFAULT inserts
        // line breaks, and they count. A text of 2,000,000 - fixed + 1 characters puts the total
        // one over the limit.
        byte[] big = new byte[1_450_000];
        attach(form, "big.bin", big);
        MessageDataTable draft = new MessageDataTable(app);
        // The draft row already exists once a file is attached, so its ID can be read for the
        // payload sum.
        draft.fillByEdit();
        String id = String.valueOf(draft.getRowByPosition(0).getID());
        int fixed = (LONDON + "||" + id + "~").length()
                + ("big.bin|" + Base64.encodeToString(big, Base64.DEFAULT) + "|" + id + "~").length();
        type(form, R.id.txt_message_message, "x".repeat(2_000_000 - fixed + 1));
        Host.click(form, R.id.cmd_message_send);
        // A refused message keeps the compose tab open and stores nothing for the recipient.
        assertEquals(app.getString(R.string.Message_Too_Big), toast());
        assertEquals(2, currentTab(form));
        assertNull(stored(LONDON));

        // At exactly 2,000,000 characters the message is accepted and its attachment uploaded.
        type(form, R.id.txt_message_message, "x".repeat(2_000_000 - fixed));
        Host.click(form, R.id.cmd_message_send);
        assertEquals("Message sent", toast());
        assertEquals(1, server.records("message_attachments").size());
    }
}
