/*
 * Shows a messaging screen with three tabs: received messages, sent or queued messages, and a
 * composer for a new message. initialize builds the tabs, fills the recipient spinner from stored
 * email addresses for the driver's branch, and restores the tab, recipient and text after
 * recreation. When the form is opened with a message id, initialize also starts a reply. The
 * composer edits one draft row in MessageDataTable, found with fillByEdit; selecting the composer
 * tab creates that row if it is absent and keeps its id in mintMessageID, which the attachment
 * manager, the attach button count and discarding all use. Sending turns the draft into an
 * outgoing message, saves it and starts a background sync whose completion reloads the lists; a
 * registered broadcast receiver also reloads them when a new message arrives.
 */
package com.lanvovel.forms;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.BlobDataTable;
import com.lanvovel.dataobjects.DriverDataTable;
import com.lanvovel.dataobjects.EmailDataTable;
import com.lanvovel.dataobjects.MessageDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.server.Message;
import com.lanvovel.widgets.ComboBox;

import fargosystems.otg.R;

import java.text.ParseException;
import java.util.Date;

public class MessageForm extends Form  {
    /**
     * Tabs are added in the order 0 inbox, 1 outbox, 2 composer, and the code throughout compares
     * against these indexes, so adding or reordering tabs means updating every such check.
     */
    private TabHost mTabHost=null;
    /**
     * Bundle keys written by onSaveInstanceState and read back in initialize.
     */
    private static final String LAST_TAB = "LastTab";
    private static final String INTERLOCUTOR = "Interlocutor";
    private static final String MESSAGE = "Message";
    private Context mContext=this;
    /**
     * Both tables are rebuilt by every displayData call; their unread and unsent counts label the
     * first two tabs.
     */
    private MessageDataTable mdtInbox=null;
    private MessageDataTable mdtOutbox=null;
    /**
     * Id of the draft row the composer edits. It stays 0 until the composer tab is first selected,
     * and while it is 0 updateAttachmentCount and clearMessage leave attachments alone.
     */
    private int mintMessageID = 0;
    /**
     * Created in registerReceivers and unregistered in onDestroy.
     */
    private MessageReceivedBroadcastReceiver mReceiver = null;
    /**
     * Last tab other than the composer, so that leaving the composer with back returns the user to
     * where they came from; it starts at the inbox.
     */
    private int mintPreviousTab=0;
    /**
     * Sender address and text of the message last opened, kept so that a reply result can prefill
     * the composer; an empty address means the composer opens without a recipient or quote.
     */
    private String mstrReplyTo ="";
    private String mstrReplyMessage ="";

    /**
     * Looked up once in setControlReferences and reused by the tab, send, reply and back handlers.
     */
    private Spinner cboInterlocutor;
    private EditText txtMessage;



    /**
     * Clicks on send, attachments and back all arrive in onButtonClicked.
     */
    public void setupEventHandlers() {

        setupButtonClickEventHandler(R.id.cmd_message_send);
        setupButtonClickEventHandler(R.id.cmd_message_attachments);
        setupButtonClickEventHandler(R.id.cmd_back);

    }



    public void setContentView() {
        setContentView(R.layout.f_message);

    }

    @Override
    public void onDestroy() {
        // Removes the receiver that registerReceivers added during initialize.
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }


    /**
     * Perform all initialization routines for this form
     */
    public void initialize(Bundle savedInstanceState) {
        // If the lookup throws, the trace is printed and mTabHost stays null, and then everything
        // inside the null check below (tabs, data, receivers, reply) is skipped.
        try {
            mTabHost = (TabHost) findViewById(R.id.th_message_tabhost);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // The spinner is filled here from the branch list, and the branches below build it again,
        // with the saved recipient added when one was restored.
        setupSpinners();


        if (mTabHost != null) {
            //Create tabs
            mTabHost.setup();


            //Display the Inbox tab
            mTabHost.addTab(mTabHost.newTabSpec("InboxTab").setIndicator("In").setContent(R.id.t_message_inbox));
            //Display the Outbox tab
            mTabHost.addTab(mTabHost.newTabSpec("OutboxTab").setIndicator("Out").setContent(R.id.t_message_outbox));
            //Display the message Panel
            mTabHost.addTab(mTabHost.newTabSpec("NewMessageTab").setIndicator("New").setContent(R.id.t_message_new));


            // The logged-in user's branch code decides which stored email addresses are offered as
            // recipients.
            String strDriverBranchCode = DriverDataTable.getDriverBranchCode(this, Global.getUserID(this));

            EmailDataTable dtEmail = new EmailDataTable(mContext);

            dtEmail.fillByBranchCode(strDriverBranchCode);

            //Restore from saved instance
            if (savedInstanceState != null) {

                // The saved recipient is passed to getSpinnerItemArray and position 1 is selected,
                // the same pattern the free-text address dialog uses.
                if (savedInstanceState.containsKey(INTERLOCUTOR)) {
                    General.SpinnerItem[] sai = dtEmail.getSpinnerItemArray(savedInstanceState.getString(INTERLOCUTOR));
                    new ComboBox(mContext, cboInterlocutor, sai);
                    cboInterlocutor.setSelection(1);
                } else {
                    General.SpinnerItem[] sai = dtEmail.getSpinnerItemArray();
                    new ComboBox(mContext, cboInterlocutor, sai);
                }

                // The message text is saved on every save, so it comes back even when it was
                // empty.
                if (savedInstanceState.containsKey(MESSAGE)) {

                    ((TextView) this.findViewById(R.id.txt_message_message)).setText(savedInstanceState.getString(MESSAGE));
                }

            }else{
                General.SpinnerItem[] sai = dtEmail.getSpinnerItemArray();
                new ComboBox(mContext, cboInterlocutor, sai);

            }




            // Switching to tab 0 or 1 records it in mintPreviousTab. Switching to tab 2 loads the
            // draft row, inserting a blank one first if none exists, then takes its id for the
            // attachment manager and button.
            mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String s) {
                    if ( mTabHost.getCurrentTab() != 2){
                        mintPreviousTab = mTabHost.getCurrentTab();
                    }else{
                        MessageDataTable dt = new MessageDataTable(mContext);
                        dt.fillByEdit();

                        // With no draft present, a blank row for the current user with direction
                        // MSG_DIR_EDIT is written as ADDED. The table is then refilled so the
                        // stored row, with its database id, can be read below.
                        if (dt.getRowCount() == 0) {
                            MessageDataTable.MessageDataRow dr = dt.newRow();
                            dr.setDateTime("");
                            dr.setDirection(Global.MSG_DIR_EDIT);
                            dr.setInterlocutor("");
                            dr.setMessage("");
                            dr.setProcessed("");
                            dr.setDriver(Global.getUserID(mContext));
                            dr.setEditMode(ecsEditMode.ADDED);
                            dt.addRow(dr);
                            dt.update();
                            dt.fillByEdit();
                        }


                        // If no row came back, mintMessageID keeps its previous value.
                        if (dt.getRowCount() != 0){

                            mintMessageID = dt.getRowByPosition(0).getID();
                        }

                        updateAttachmentCount();
                    }
                }
            });

            // Restored once the tab-change listener is attached, so a restored tab 2 loads its
            // draft row.
            if (savedInstanceState != null && savedInstanceState.containsKey(LAST_TAB)) {
                mTabHost.setCurrentTab(savedInstanceState.getInt(LAST_TAB));
            }


            // Loads both lists and tab counts first, then listens for new-message broadcasts and
            // attaches the recipient context menu.
            displayData();
            registerReceivers();

            registerForContextMenus();

            // Reply from a message its notification opened: ReadMessageForm had no caller to
            // hand RES_REPLY_MESSAGE to, so it starts this form with the message's id.
            int intReplyID = getIntent().getIntExtra(ReadMessageForm.MESSAGE_ID, 0);
            // Runs only on first creation, so a recreated form keeps its restored text instead of
            // being prefilled again. The message is loaded by id, its reply address and text are
            // copied into the reply fields, and the reply path of onActivityResult is then run
            // directly.
            if (savedInstanceState == null && intReplyID != 0) {
                MessageDataTable dt = new MessageDataTable(this);
                dt.fill(intReplyID);
                mstrReplyTo = dt.getRowById(intReplyID).getReplyTo();
                mstrReplyMessage = dt.getRowById(intReplyID).getMessage();
                onActivityResult(Global.ACT_READ_MESSAGE, Global.RES_REPLY_MESSAGE, null);
            }
        }
    }

    /**
     * From API level 33 (TIRAMISU) registerReceiver takes an export flag; RECEIVER_EXPORTED lets
     * broadcasts sent from other apps reach this receiver as well, while older levels use the call
     * without a flag.
     */
    private void registerReceivers(){

        IntentFilter filter = new IntentFilter(MessageReceivedBroadcastReceiver.NEW_MESSAGE_RECEIVED);
        mReceiver = new MessageReceivedBroadcastReceiver();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        }else{
            registerReceiver(mReceiver, filter);
        }
    }


    /**
     * Register controls for context menus
     */
    private void registerForContextMenus() {

        // A long press on the recipient spinner goes to onCreateContextMenu, which may offer
        // free-text address entry.
        registerForContextMenu(cboInterlocutor);

    }

    /**
     * Set up references to controls for easy recall
     */
    @Override
    protected void setControlReferences() {

        // Both controls come from the f_message layout set in setContentView.
        cboInterlocutor = (Spinner) findViewById(R.id.cbo_message_to);
        txtMessage = (EditText)findViewById(R.id.txt_message_message);


    }

    /**
     * Create context menu for this form
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        // For the recipient spinner, when the system option Allow_Free_Text_Email is true (the
        // default is false), no menu is built and a dialog asks for a typed address instead. Every
        // other case goes to the base class.
        if (v.getId()==R.id.cbo_message_to){

            //If enabled, allow add of custom e-mail address
            if(General.getSystemOptionBoolean(this,"Allow_Free_Text_Email",false)) {

                // Set an EditText view to get user input
                final EditText input = new EditText(this);
                input.setSelectAllOnFocus(true);
                input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.EmailAddress));
                builder.setView(input);

                builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {


                        // On OK the spinner is rebuilt from all stored addresses sorted by
                        // Email_tx, not just the branch list, with the typed text passed in and
                        // position 1 selected. The typed address is not validated here;
                        // validateMessage checks it at send time.
                        EmailDataTable dtEmail = new EmailDataTable(mContext);
                        dtEmail.fillSorted("Email_tx ASC");

                        General.SpinnerItem[] sai = dtEmail.getSpinnerItemArray(input.getText().toString());
                        new ComboBox(mContext, cboInterlocutor, sai);
                        cboInterlocutor.setSelection(1);

                    }
                });

                builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                final AlertDialog dialog = builder.create();
                // Keeps the soft keyboard showing when the dialog opens so the address can be
                // typed straight away.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.show();
            }else{
                super.onCreateContextMenu(menu,v,menuInfo);
            }

        }else{
            super.onCreateContextMenu(menu,v,menuInfo);
        }
    }


    /**
     * Saves the current tab, the recipient only when it is non-empty, and the message text; with
     * no saved recipient, initialize rebuilds the plain branch list on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(LAST_TAB, mTabHost.getCurrentTab());

        if (!cboInterlocutor.getSelectedItem().toString().equals("")) {
            savedInstanceState.putString(INTERLOCUTOR, cboInterlocutor.getSelectedItem().toString());
        }

        String strMessage = ((TextView) this.findViewById(R.id.txt_message_message)).getText().toString();

        savedInstanceState.putString(MESSAGE, strMessage);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Resets the composer: the recipient goes back to position 0, the text is cleared, and
     * attachments stored against the draft id are deleted. The draft row itself stays in the table
     * for reuse.
     */
    private void clearMessage(){
        cboInterlocutor.setSelection(0);
        ((TextView) this.findViewById(R.id.txt_message_message)).setText("");
        if (mintMessageID != 0){
            BlobDataTable.purgeByMessage(this,mintMessageID);
        }

    }

    /**
     * Display data in Rows UI control
     */
    private void displayData() {
        // Each inbox row's tag is set to its attachment count as a string, which the adapter
        // parses to show an attachment label; outbox rows are not tagged here.
        mdtInbox = new MessageDataTable(this);
        mdtInbox.purgeMessages();
        mdtInbox.fillByInbox();

        for (MessageDataTable.MessageDataRow dr : mdtInbox.getRows()){
            dr.setTag(String.valueOf(BlobDataTable.retrieveRecordCountByMessage(this,dr.getID())));
        }

        mdtOutbox = new MessageDataTable(this);
        mdtOutbox.fillByOutbox();

        ListView lvInbox = (ListView) findViewById(R.id.lv_message_inbox);
        // Rows are copied into arrays for the adapters; each adapter is given R.layout.f_message,
        // but getView inflates its own row layout.
        MessageDataTable.MessageDataRow[] list = mdtInbox.getRows().toArray(new MessageDataTable.MessageDataRow[mdtInbox.getRowCount()]);
        lvInbox.setAdapter(new MessageListItemAdapter(this, R.layout.f_message, list));

        ListView lvOutbox = (ListView) findViewById(R.id.lv_message_outbox);
        list = mdtOutbox.getRows().toArray(new MessageDataTable.MessageDataRow[mdtOutbox.getRowCount()]);
        lvOutbox.setAdapter(new MessageListItemAdapter(this, R.layout.f_message, list));

        // The label text view is taken as the last child of each tab indicator. The count in
        // brackets appears only when it is non-zero, e.g. 3 unread gives the Inbox string followed
        // by " (3)". If the lookup fails, the trace is printed and the labels keep their text.
        try {
            //Set In mailbox count
            ViewGroup vg = (ViewGroup) mTabHost.getTabWidget().getChildAt(0);
            TextView t = (TextView) vg.getChildAt(vg.getChildCount() - 1);
            if (mdtInbox.getUnreadCount() != 0) {
                t.setText(getString(R.string.Inbox) +  " (" + mdtInbox.getUnreadCount() + ")");
            } else {
                t.setText(getString(R.string.Inbox));
            }

            //Set Out mailbox count
            vg = (ViewGroup) mTabHost.getTabWidget().getChildAt(1);
            t = (TextView) vg.getChildAt(vg.getChildCount() - 1);
            if (mdtOutbox.getUnsentCount() != 0) {
                t.setText(getString(R.string.Outbox) + " (" + mdtOutbox.getUnsentCount() + ")");
            } else {
                t.setText(getString(R.string.Outbox));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The id travels under the extra key "MessageID".
     */
    private void readMessage(int pintMessageId){
        Intent intent = new Intent(this, ReadMessageForm.class);
        intent.putExtra("MessageID", pintMessageId);
        // ACT_READ_MESSAGE is matched in onActivityResult.
        startActivityForResult(intent, Global.ACT_READ_MESSAGE);
    }

    /**
     * Handles every returned request, including the attachment manager's request code 0, which
     * matches no case; whatever the result, the lists are reloaded and the attach count is
     * refreshed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ACT_READ_MESSAGE with RES_REPLY_MESSAGE from ReadMessageForm starts a reply. It uses mstrReplyTo
        // and mstrReplyMessage, captured when the list row was clicked (or by initialize).
        switch(requestCode) {
            case Global.ACT_READ_MESSAGE:
                if (resultCode==Global.RES_REPLY_MESSAGE) {
                    // Without a reply address the composer tab is only shown, not prefilled.
                    if(!mstrReplyTo.equals("")){

                        // Makes sure the address is stored, then rebuilds the spinner so the
                        // address can be picked by its text.
                        addReplyAddress();
                        setupSpinners();
                        //Select or add reply from address
                        General.setSpinnerPositionByText(cboInterlocutor, mstrReplyTo);

                        // The quoted text follows two blank lines, so the reply is typed above the
                        // quote.
                        txtMessage.setText(("\n\nIN REPLY TO\n" + mstrReplyMessage));
                        //Place the cursor at the begining of the message
                        txtMessage.setSelection(1);
                        txtMessage.extendSelection(0);

                        // The final call collapses the selection to a caret at position 0, before
                        // the quote.
                        txtMessage.setSelection(0);
                    }

                    // Changing to the composer tab fires the tab listener, which loads or creates
                    // the draft and sets mintMessageID.
                    mTabHost.setCurrentTabByTag("NewMessageTab");

                }
                break;
        }

        displayData();
        updateAttachmentCount();
    }

    /**
     * Add email
     */
    private void addReplyAddress(){
        // The address is matched as a quoted SQL literal; doubling single quotes keeps an address
        // like o'brien@host inside the literal. A row is inserted only when no match exists, so
        // repeated replies to one sender add it once.
        EmailDataTable dtEmail = new EmailDataTable(mContext);
        dtEmail.fill("Email_tx = " + "'" + mstrReplyTo.replace("'", "''") + "'", "Email_tx") ;
        if (dtEmail.getRowCount()==0) {
            EmailDataTable.EmailDataRow drEmail = dtEmail.newRow();
            drEmail.setEmail(mstrReplyTo);
            dtEmail.addRow(drEmail);
            dtEmail.update();
        }
    }

    @Override
    public void onButtonClicked(int id) {

        switch (id) {

            case R.id.cmd_back: {
                goBack();
                break;
            }

            // The draft id goes to the attachment manager as ParentID; it is still 0 if the
            // composer tab has not been opened. Request code 0 matches no case in
            // onActivityResult, which therefore just refreshes.
            case R.id.cmd_message_attachments: {
                Intent i = new Intent(this, AttachmentManagerForm.class);
                i.putExtra("Mode", "MESSAGE");
                i.putExtra("ParentID", mintMessageID);
                i.putExtra("AllowAdd", true);
                i.putExtra("AllowDelete", true);
                i.putExtra("AllowCamera", true);

                startActivityForResult(i, 0);
                break;
            }

            case R.id.cmd_message_send: {
                sendMessage();
                break;
            }

        }
    }

    private void goBack(){
        // Calls the base back handling directly, skipping this form's onBackPressed and its
        // discard prompt.
        super.onBackPressed();
    }

    /**
     * Validate message before sending
     * @return true if the recipient and message are valid
     */
    private boolean validateMessage() {

        // The recipient must pass isEmailAddressValid and the text must be non-blank after
        // trimming, so a message of only spaces is refused. The first failing check is reported
        // through shout and stops validation.
        EditText txtMessage = (EditText) this.findViewById(R.id.txt_message_message);


        String strTo = cboInterlocutor.getSelectedItem().toString();

        if (!General.isEmailAddressValid(strTo)) {
            shout(getString(R.string.Please_enter_a_valid_email_address));
            return false;
        } else if (txtMessage.getText().toString().trim().equals("")) {
            shout(getString(R.string.Please_enter_a_message));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Validate and save message before sending
     */
    private void sendMessage() {
        // The draft row is reused if present, otherwise a new row is added. It becomes an outgoing
        // message stamped with the current time in dbDateFormat, with Processed left empty so it
        // counts as unsent.
        if (validateMessage()){

            EditText txtMessage = (EditText) this.findViewById(R.id.txt_message_message);

            String strTo = cboInterlocutor.getSelectedItem().toString();
            String strMessage = txtMessage.getText().toString();
            MessageDataTable dt = new MessageDataTable(this);
            dt.fillByEdit();

            MessageDataTable.MessageDataRow dr;
            if (dt.getRowCount()==0){
                dr = dt.newRow();
                dt.addRow(dr);
            }else
            {
                dr = dt.getRowByPosition(0);
            }

            if (dr != null) {
                dr.setDateTime(Global.dbDateFormat.format(new Date()));
                dr.setDirection(Global.MSG_DIR_OUT);
                dr.setInterlocutor(strTo);
                dr.setMessage(strMessage);
                dr.setProcessed("");
                dr.setDriver(Global.getUserID(mContext));
                dr.setEditMode(ecsEditMode.CHANGED);

                //Size check
                boolean blnOK=false;
                // The row's payload plus the payload of each stored attachment must total at most
                // 2,000,000 characters; running out of memory while building it leaves blnOK false
                // and counts as too big.
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append((dr.getRESTPayloadString()));

                    // A row that has not been stored has no id yet, and so no attachments to
                    // count.
                    if (dr.getID() > 0) {
                        BlobDataTable dtBlobs = new BlobDataTable(this);
                        dtBlobs.fillByMessage(dr.getID());
                        for (BlobDataTable.BlobDataRow d : dtBlobs.getRows()) {
                            sb.append(d.getMessageRESTPayloadString());
                        }
                    }

                    // For example a 1,500,000 character row with 600,000 characters of attachments
                    // totals 2,100,000 and is refused.
                    if (sb.toString().length() <= 2000000) {
                        blnOK = true;
                    }
                }catch(OutOfMemoryError er){

                }

                if (!blnOK){
                    shout(getString(R.string.Message_Too_Big));
                }else{

                    // After saving, the lists are reloaded and the recipient and text are cleared;
                    // clearMessage is not called, so the attachments stay with the sent message.
                    // Showing the outbox also makes it the previous tab.
                    dt.update();
                    displayData();

                    //Clear message
                    cboInterlocutor.setSelection(0);
                    txtMessage.setText("");

                    mTabHost.setCurrentTab(1);

                    //Start async process to send message
                    new MessageExtender(mContext).syncMessagesAsync();
                }
            }
        }
    }

    /**
     * result[0] reports whether the sync succeeded; the lists are reloaded in both cases so the
     * outbox count reflects the outcome.
     */
    private void syncMessagesAsyncCompleted(Boolean[] result){
        if (result[0]){
            shout("Message sent");
        }else{
            shout("Message sending failed.  Will retry later");
        }
        displayData();
    }

    /**
     * The label is the Attach string alone for 0 attachments, or with the count in brackets, e.g.
     * 2 adds "(2)". Nothing changes before a draft id is known.
     */
    private void updateAttachmentCount(){
        if (mintMessageID != 0){
            int intAttachments;
            intAttachments = BlobDataTable.retrieveRecordCountByMessage(this,mintMessageID);
            Button button = (Button)this.findViewById(R.id.cmd_message_attachments);
            if (button != null) {
                button.setText(getString(R.string.Attach) + (intAttachments ==0?"": "(" + String.valueOf(intAttachments) +  ")"));
            }
        }
    }


    /**
     * Intercept back button and discard changes
     */
    @Override
    public void onBackPressed() {

        // On the composer tab with a recipient, text or at least one attachment, the user must
        // confirm the discard; Yes returns to the previous tab and clears the composer. On an
        // empty composer the same happens without asking, and on the other tabs back closes the
        // form.
        String strSelectedInterlocutor = cboInterlocutor.getSelectedItem().toString();
        EditText txtMessage = (EditText)this.findViewById(R.id.txt_message_message);
        int intAttachmentCount = BlobDataTable.retrieveRecordCountByMessage(this,mintMessageID);

        if (((!strSelectedInterlocutor.equals(""))
                | (!txtMessage.getText().toString().equals(""))
                | (intAttachmentCount > 0))
                & (mTabHost.getCurrentTab() == 2)) {


            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            mTabHost.setCurrentTab(mintPreviousTab);
                            clearMessage();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.Are_you_sure_you_want_to_discard_changes) + "?").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
        } else {
            if (mTabHost.getCurrentTab() == 2){
                mTabHost.setCurrentTab(mintPreviousTab);
                clearMessage();
            }else {
                super.onBackPressed();
            }
        }

    }

    /**
     * Set spinners on form
     */
    private void setupSpinners() {


        // Rebuilds the spinner from the branch addresses with no extra entry; used at start and
        // after a reply address has been stored.
        String strDriverBranchCode = DriverDataTable.getDriverBranchCode(this, Global.getUserID(this));

        EmailDataTable dtEmail = new EmailDataTable(mContext);

        dtEmail.fillByBranchCode(strDriverBranchCode);

        General.SpinnerItem[] sai = dtEmail.getSpinnerItemArray();
        new ComboBox(this, cboInterlocutor, sai);


    }


    /**
     * Message subclass that sends sync completion back to this form.
     */
    private class MessageExtender extends Message{
        public MessageExtender(Context pContext){
            super(pContext);

        }

        public void syncMessagesAsync(){
            // While Global.pushingMessage is set, no new sync starts here, so no completion
            // message appears for this send.
            if (!Global.pushingMessage){
                new SyncMessagesAsync().execute();
            }
        }


        /**
         * Called by Message when a sync finishes; forwards the result to the form.
         */
        @Override
        protected void onSyncMessagesAsyncComplete(Boolean[] result){
            syncMessagesAsyncCompleted(result);
        }

    }

    /**
     * Reloads the lists on any broadcast it receives; registerReceivers registers
     * MessageReceivedBroadcastReceiver, not this class.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            displayData();
        }
    }

    /**
     * Builds each list row from a MessageDataRow, inflating a new row view on every call: date and
     * time, correspondent, text, a Yes or No processed flag and an attachment label, all in bold
     * while the message is unprocessed.
     */
    public class MessageListItemAdapter extends ArrayAdapter<MessageDataTable.MessageDataRow> {
        public MessageListItemAdapter(Context context, int layoutResourceId, MessageDataTable.MessageDataRow[] drMessage) {
            super(context, layoutResourceId, drMessage);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final MessageDataTable.MessageDataRow drMessage = super.getItem(position);
            if (drMessage != null) {
                //populate row from specified row data
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.layout_gridrow_message, null);
                // In the inbox, an unread row is shown unbolded and marked Yes in the view at
                // once. The row's reply address and text are kept for a possible reply before
                // ReadMessageForm opens.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //If the message is To read and we are in the Inbox then mark the message as read
                        if ((drMessage.getProcessed().equals("")) & (mTabHost.getCurrentTab() == 0)) {

                            //Change the font style
                            TextView txtDateTime = (TextView) view.findViewById(R.id.layout_gridrow_message_datetime);
                            TextView txtInterlocutor = (TextView) view.findViewById(R.id.layout_gridrow_message_interlocutor);
                            TextView txtMessage = (TextView) view.findViewById(R.id.layout_gridrow_message_message);
                            TextView txtProcessed = (TextView) view.findViewById(R.id.layout_gridrow_message_processed);
                            TextView txtAttachmentCount = (TextView) view.findViewById(R.id.layout_gridrow_message_attachments);
                            txtDateTime.setTypeface(null);
                            txtInterlocutor.setTypeface(null);
                            txtMessage.setTypeface(null);
                            txtProcessed.setTypeface(null);
                            txtProcessed.setText("Yes");
                            txtAttachmentCount.setTypeface(null);


                        }

                        mstrReplyTo = drMessage.getReplyTo();
                        mstrReplyMessage = drMessage.getMessage();
                        readMessage(drMessage.getID());


                    }
                });

                // Applied further down only to rows whose Processed value is empty.
                Typeface boldTypeface = Typeface.create("", Typeface.BOLD);
                TextView txtDateTime = (TextView) convertView.findViewById(R.id.layout_gridrow_message_datetime);
                TextView txtInterlocutor = (TextView) convertView.findViewById(R.id.layout_gridrow_message_interlocutor);
                TextView txtMessage = (TextView) convertView.findViewById(R.id.layout_gridrow_message_message);
                TextView txtProcessed = (TextView) convertView.findViewById(R.id.layout_gridrow_message_processed);
                TextView txtAttachmentCount = (TextView) convertView.findViewById(R.id.layout_gridrow_message_attachments);

                String strStack = "";


                try {
                    Date dtDateTime = null;
                    try {
                        // A parse failure leaves dtDateTime null, which is handled like a message
                        // from another day.
                        dtDateTime = Global.dbDateFormat.parse(drMessage.getDateTime());
                    }catch(ParseException er){

                    }
                    Date dtCurrentDateTime = new Date();
                    // Messages from today show only the time; other days show the date, then the
                    // time on a second line. If the stored value cannot be parsed, the parse in
                    // this branch throws, the trace is printed and the text is not set.
                    if (dtDateTime == null || dtDateTime.getYear() != dtCurrentDateTime.getYear() | dtDateTime.getMonth() != dtCurrentDateTime.getMonth() | dtDateTime.getDate() != dtCurrentDateTime.getDate()) {
                        strStack = strStack + General.dateFormat(mContext).format(Global.dbDateFormat.parse(drMessage.getDateTime()));
                        strStack = strStack + "\n" + General.timeFormat(mContext).format(Global.dbDateFormat.parse(drMessage.getDateTime()));
                    } else {
                        strStack = strStack + General.timeFormat(mContext).format(Global.dbDateFormat.parse(drMessage.getDateTime()));
                    }


                    txtDateTime.setText(strStack);
                } catch (Exception er) {
                    er.printStackTrace();
                }


                txtInterlocutor.setText(drMessage.getInterlocutor());
                txtMessage.setText(drMessage.getMessage());
                txtProcessed.setText(drMessage.getProcessed().equals("") ? getString(R.string.No): getString(R.string.Yes));

                // The tag holds the count set by displayData; 1 uses the singular label and larger
                // counts the plural, e.g. "3" followed by the Attachments string.
                int intAttachment = General.tryParseInt(drMessage.getTag(),0);
                if (intAttachment > 0) {
                    txtAttachmentCount.setVisibility(View.VISIBLE);
                    String strAttachment = String.valueOf(intAttachment) + " " + (intAttachment > 1?getString(R.string.Attachments):getString(R.string.Attachment));
                    txtAttachmentCount.setText(strAttachment);
                }else{
                    txtAttachmentCount.setVisibility(View.GONE);
                }



                //If this message is unprocessed, show it in bold
                if ((drMessage.getProcessed().equals(""))) {
                    txtDateTime.setTypeface(boldTypeface);
                    txtInterlocutor.setTypeface(boldTypeface);
                    txtMessage.setTypeface(boldTypeface);
                    txtProcessed.setTypeface(boldTypeface);
                    txtAttachmentCount.setTypeface(boldTypeface);
                }


            }

            return convertView;
        }

    }


    /**
     * BROADCAST-RECEIVER
     */
    public class MessageReceivedBroadcastReceiver extends BroadcastReceiver {
        /**
         * The action string used both for the IntentFilter and by senders; any broadcast with it
         * triggers displayData.
         */
        public static final String NEW_MESSAGE_RECEIVED = "com.lanvovel.NEW_MESSAGE_RECEIVED";

        @Override
        public void onReceive(Context context, Intent intent) {
            displayData();
        }
    }
}
