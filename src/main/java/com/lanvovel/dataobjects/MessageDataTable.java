/*
 * Maps the t_Message SQLite table to MessageDataRow objects and back. populateDataRow reads a
 * cursor row, populateContentValues writes a row's columns, and populateDataRowByREST turns a
 * split REST record into a new received row marked ADDED. Rows are loaded through the fillBy
 * methods, each of which runs one of the queries built in the constructor, and the counters then
 * scan whatever was loaded. Direction_in separates the boxes: 1 for received rows, 2 for the
 * outbox, and 0 for what fillByEdit loads. An empty ProcessedDateTime_tx marks a row as not yet
 * processed, and purgeMessages reads its day limit from the system options and deletes old rows
 * through update().
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataexchange.MasterDatabase;

import java.text.ParseException;
import java.util.Date;

public class MessageDataTable extends DataTable<MessageDataTable.MessageDataRow>
{
    public MessageDataTable(Context context)
    {
        super(context, MessageDataRow.class);
        // The queries are assembled here rather than at declaration because the two outbox queries
        // embed the user ID that Global returns at construction time.
        EDIT_SELECT_COMMAND = "SELECT * FROM t_Message WHERE Direction_in = 0";
        INBOX_SELECT_COMMAND = "SELECT * FROM t_Message WHERE Direction_in = 1 ORDER BY DateTime_tx DESC";
        OUTBOX_SELECT_COMMAND = "SELECT * FROM t_Message WHERE Direction_in = 2 AND fk_Driver_in = " + Global.getUserID(context) + " ORDER BY DateTime_tx DESC";
        // Unsent outbox rows are listed oldest first, unlike the full outbox listing, and are
        // matched by an empty processed time rather than a NULL one.
        OUTBOX_UNSENT_SELECT_COMMAND = "SELECT * FROM t_Message WHERE Direction_in = 2 AND fk_Driver_in = " + Global.getUserID(context) + " AND ProcessedDateTime_tx = '' ORDER BY DateTime_tx";
        INBOX_UNSENT_SELECT_COMMAND = "SELECT * FROM t_Message WHERE Direction_in = 1 AND ProcessedDateTime_tx = '' ORDER BY DateTime_tx";
    }

    private static String EDIT_SELECT_COMMAND;
    private static String INBOX_SELECT_COMMAND;
    private static String OUTBOX_SELECT_COMMAND;
    private static String OUTBOX_UNSENT_SELECT_COMMAND;
    private static String INBOX_UNSENT_SELECT_COMMAND;


    public static class MessageDataRow extends DataRow
    {
        public MessageDataRow()
        {
            super();
        }

        public MessageDataRow(String DateTime_tx, int Direction_in, String Interlocutor_tx, String Message_tx, String ProcessedDateTime_tx, int fk_Driver_in, String ReplyTo_tx)
        {
            super();

            this.mstrDateTime = DateTime_tx;
            this.mintDirection = Direction_in;
            this.mstrInterlocutor = Interlocutor_tx;
            this.mstrMessage = Message_tx;
            this.mstrProcessed = ProcessedDateTime_tx;
            this.mintDriver = fk_Driver_in;
            this.mstrReplyTo = ReplyTo_tx;
        }

        private String mstrDateTime;
        private int mintDirection;
        private String mstrInterlocutor;
        private String mstrMessage;
        private String mstrProcessed;
        /**
         * Boxed, so a row made with the no-argument constructor holds null here until setDriver is
         * called, and getDriver would then throw NullPointerException when unboxing.
         */
        private Integer mintDriver;
        /**
         * Defaults to an empty string, so a REST record without a fifth field still stores a
         * non-null ReplyTo_tx.
         */
        private String mstrReplyTo = "";

        public String getDateTime()
        {
            return mstrDateTime;
        }

        public int getDirection()
        {
            return mintDirection;
        }

        public String getInterlocutor()
        {
            return mstrInterlocutor;
        }

        public String getMessage()
        {
            return mstrMessage;
        }

        public String getProcessed()
        {
            return mstrProcessed;
        }

        public int getDriver()
        {
            return mintDriver;
        }

        public String getReplyTo() { return mstrReplyTo; }

        public void setDateTime(String dateTime)
        {
            mstrDateTime = dateTime;
        }

        public void setDirection(int direction)
        {
            mintDirection = direction;
        }

        public void setInterlocutor(String interlocutor)
        {
            mstrInterlocutor = interlocutor;
        }

        public void setMessage(String message)
        {
            mstrMessage = message;
        }

        public void setProcessed(String processed)
        {
            mstrProcessed = processed;
        }

        public void setDriver(int driver)
        {
            mintDriver = driver;
        }

        public void setReplyTo(String pstrReplyTo) { mstrReplyTo = pstrReplyTo; }

        public String getRESTPayloadString()
        {
            // Joins the interlocutor, the message and the row ID with '|' and closes the record
            // with '~'; for example interlocutor "Ops", message "Arrived" and ID 12 give
            // "Ops|Arrived|12~".
            return mstrInterlocutor + "|" + mstrMessage + "|" + this.getID() + "~";
        }
    }


    @Override
    public void setTableName()
    {
        this.setTableName("Message");
    }

    @Override
    public void populateDataRowByREST(String[] astrData)
    {
        // Records with fewer than four fields are dropped without notice. Field 0 is a REST date
        // that is re-formatted into the database date format, field 1 is the interlocutor, 2 the
        // text, 3 the tag, and the optional field 4 the reply-to.
        if(astrData.length >= 4)
        {
            MessageDataRow mdr = this.newRow();

            mdr.setDateTime(Global.dbDateFormat.format(General.getDateFromREST(astrData[0])));
            mdr.setInterlocutor(astrData[1]);
            mdr.setMessage(astrData[2]);
            if(astrData.length > 3)
            {
                mdr.setTag(astrData[3]);
            }
            // Every REST record is stored as a received message (direction 1) with an empty
            // processed time, so it counts as unread in both getUnreadCount and
            // retrieveUnreadCount.
            mdr.setDirection(1);
            mdr.setProcessed("");
            // The driver is taken from Global.getUserID, not from the record.
            mdr.setDriver(Global.getUserID(mContext));
            if(astrData.length > 4)
            {
                mdr.setReplyTo(astrData[4]);
            }
            mdr.setEditMode(ecsEditMode.ADDED);
            this.addRow(mdr);

        }
    }

    @Override
    public void populateDataRow(MessageDataRow dataRow, Cursor c)
    {
        // Columns are looked up by name, so the SELECT * queries work whatever order the columns
        // are in.
        int iID = c.getColumnIndex("_id");
        int iDateTime = c.getColumnIndex("DateTime_tx");
        int iDirection= c.getColumnIndex("Direction_in");
        int iInterlocutor= c.getColumnIndex("Interlocutor_tx");
        int iMessage= c.getColumnIndex("Message_tx");
        int iProcessed= c.getColumnIndex("ProcessedDateTime_tx");
        int iDriver= c.getColumnIndex("fk_Driver_in");
        int iReplyTo= c.getColumnIndex("ReplyTo_tx");

        dataRow.setID(c.getInt(iID));
        dataRow.setDateTime(c.getString(iDateTime));
        dataRow.setDirection(c.getInt(iDirection));
        dataRow.setInterlocutor(c.getString(iInterlocutor));
        dataRow.setMessage(c.getString(iMessage));
        dataRow.setProcessed(c.getString(iProcessed));
        dataRow.setDriver(c.getInt(iDriver));
        dataRow.setReplyTo(c.getString(iReplyTo));
    }

    @Override
    public void populateContentValues(ContentValues values, MessageDataRow dataRow)
    {
        // _id is not put into the values, unlike in SystemOptionDataTable and
        // QAExceptionCodeDataTable.
        values.put("DateTime_tx", dataRow.getDateTime());
        values.put("Direction_in", dataRow.getDirection());
        values.put("Interlocutor_tx", dataRow.getInterlocutor());
        values.put("Message_tx", dataRow.getMessage());
        values.put("ProcessedDateTime_tx", dataRow.getProcessed());
        values.put("fk_Driver_in", dataRow.getDriver());
        values.put("ReplyTo_tx", dataRow.getReplyTo());
    }

    public void fillByEdit()
    {
        fill(EDIT_SELECT_COMMAND);
    }

    public void fillByInbox()
    {
        fill(INBOX_SELECT_COMMAND);
    }

    public void fillByInboxUnsent()
    {
        fill(INBOX_UNSENT_SELECT_COMMAND);
    }

    public void fillByOutbox()
    {
        fill(OUTBOX_SELECT_COMMAND);
    }

    public void fillByOutboxUnsent()
    {
        //should be used before sending outgoing messages.
        fill(OUTBOX_UNSENT_SELECT_COMMAND);
    }

    public void purgeMessages()
    {
        // A missing option gives null, which makes parseInt throw; that case and any non-numeric
        // text leave the limit at 0, and a limit of 0 skips purging.
        String strPurgeDays = SystemOptionDataTable.getOptionValue(mContext, "Message_Purge_Days");
        int intPurgeDays = 0;
        try
        {
            intPurgeDays = Integer.parseInt(strPurgeDays);
        }
        catch (Exception e)
        {
            //missing or not a number: no purging
        }
        if(intPurgeDays != 0) {
            // Loads rows with the base table's default query before ageing each one.
            fill();
            for(MessageDataRow mdr : this.getRows())
            {
                Date dtNow = new Date(), dtDateTime = null;
                try
                {
                    // Rows whose DateTime_tx does not parse are logged and kept.
                    dtDateTime = Global.dbDateFormat.parse(mdr.getDateTime());
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
                if(dtDateTime != null)
                {
                    // The age is counted in whole days by integer division of milliseconds. A
                    // message 10.9 days old gives 10, so with a limit of 7 it is deleted. One
                    // exactly 7 days old is kept because the test is strictly greater than.
                    long lngDaysOld = (dtNow.getTime() - dtDateTime.getTime()) / (1000 * 60 * 60 * 24);
                    if(lngDaysOld > intPurgeDays)
                    {
                        mdr.setEditMode(ecsEditMode.DELETED);
                    }
                }
            }
            // A single update() call after the loop handles every row that was marked DELETED.
            this.update();
        }
    }

    public int getUnsentCount()
    {
        int u = 0;
        for(MessageDataRow mdr : this.getRows()) {
            // Counts only the rows already loaded, so a fill method must run first; it counts
            // outbound (direction 2) rows that have an empty processed time.
            if (mdr.getProcessed().equals("") && mdr.getDirection() == 2)
            {
                u++;
            }
        }
        return u;
    }

    public int getUnreadCount()
    {
        int u = 0;
        for(MessageDataRow mdr : this.getRows()) {
            // Counts the loaded received (direction 1) rows that have an empty processed time, and
            // gives 0 when nothing has been filled.
            if (mdr.getProcessed().equals("") && mdr.getDirection() == 1)
            {
                u++;
            }
        }
        return u;
    }

    /**
     * Queries the database directly and counts the unread inbound messages (direction 1), as
     * getUnreadCount does for the loaded rows.
     */
    public static int retrieveUnreadCount(Context context)
    {
        return (Integer)MasterDatabase.executeScalar(
                        context,
                        "SELECT COUNT(_id) AS Count_in FROM t_Message WHERE ProcessedDateTime_tx = '' AND Direction_in = 1",
                        "Count_in",
                        MasterDatabase.SQLiteDataType.INT);
    }
}
