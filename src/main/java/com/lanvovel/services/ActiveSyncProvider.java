/*
 * Keeps a per-entity log of sync attempts in the ActiveSync table and uses it to cap retries.
 * querySync counts the rows logged for an entity id and type. Under the limit it adds a row and
 * lets the sync proceed; at the limit it sends one failure message and marks the rows, so later
 * calls are only told the limit was hit. The clear methods delete rows by entity, after an index
 * taken from getSyncIndex, all at once, or for entities that no longer exist. Each helper opens
 * its own data table, fills it with a criteria string and commits with update.
 */
package com.lanvovel.services;

import android.content.Context;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.core.services.ActiveSyncQueryResult;
import com.lanvovel.core.services.IActiveSyncProvider;
import com.lanvovel.dataobjects.ActiveSyncDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.DataTable;
import com.lanvovel.dataobjects.DriverDataTable;
import com.lanvovel.dataobjects.MessageDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.TruckDataTable;
import com.lanvovel.dataobjects.ecsEditMode;

import java.util.Date;

public class ActiveSyncProvider  implements IActiveSyncProvider
{
    private Context mContext;

    private static final int SYNC_LIMIT = 10; //number of sync attempts for the same entity before a failure notification is sent

    public ActiveSyncProvider(Context context)
    {
        mContext = context;
    }

    /**
     * Matches every log row for one entity; for example, id 42 and type 3 give "TypeID_in = 42 AND
     * Type_in = 3".
     */
    private String getBasicCriteria(int entityId, int entityType)
    {
        return "TypeID_in = " + String.valueOf(entityId) + " AND Type_in = " + String.valueOf(entityType);
    }

    private String getBasicCriteria(int entityType)
    {
        return "Type_in = " + String.valueOf(entityType);
    }

    /**
     * Selects rows with an _id greater than the index, so an index of 5 selects rows 6, 7 and
     * onward.
     */
    private String getPostIndexCriteria(int syncIndex)
    {
        return  "_id > " + String.valueOf(syncIndex);
    }

    private String getNotificationSentCriteria(int entityId, int entityType)
    {
        return "TypeID_in = " + String.valueOf(entityId) + " AND Type_in = " + String.valueOf(entityType) + " AND NotificationSent_in = 1";
    }


    /**
     * id is the record identity printed in the message, while entityType is rendered as a name.
     * The header fields are read from system options, the current driver and the current truck at
     * the moment of sending.
     */
    private String getNotificationMessage(int id, int entityType)
    {
        String result = "OTG Device Sync Failure";

        result += "\nDate: " + Global.dbDateFormat.format(new Date());
        result += "\nCCCID: " +  SystemOptionDataTable.getOptionValue(mContext, "CCC_ID");
        result += "\nUsername: " + DriverDataTable.getDriverLogin(mContext, Global.getUserID(mContext));
        result += "\nTruck: " + TruckDataTable.getRegistrationNumber(mContext, Global.getTruckID(mContext));
        result += "\nDevice ID: " + SystemOptionDataTable.getOptionValue(mContext, "Device_ID");
        result += "\nFailing Record Type: " + ActiveSyncEntityType.ToString(entityType);
        result += "\nFailing Record TOPS Identity: " + id;

        return result;
    }

    /**
     * Appends one attempt row for the entity; each PROCEED result adds exactly one, and
     * isLimitExceeded later counts these rows.
     */
    private void notifySyncStarted(int entityId, int entityType)
    {
        ActiveSyncDataTable activeSyncs = new ActiveSyncDataTable(mContext);
        ActiveSyncDataTable.ActiveSyncDataRow activeSync = new ActiveSyncDataTable.ActiveSyncDataRow();
        activeSyncs.addRow(activeSync);

        activeSync.setEditMode(ecsEditMode.ADDED);
        activeSync.setType(entityType);
        activeSync.setTypeId(entityId);

        activeSyncs.update();
    }


    public int clearSyncLogAfter(int syncIndex)
    {
        // A negative index deletes nothing and reports 0 without touching the table.
        if (syncIndex < 0)
        {
            return 0;
        }

        int count = 0;
        ActiveSyncDataTable activeSyncs = new ActiveSyncDataTable(mContext);
        activeSyncs.fill(getPostIndexCriteria(syncIndex), "_id");

        for(ActiveSyncDataTable.ActiveSyncDataRow activeSync: activeSyncs.getRows())
        {
            activeSync.setEditMode(ecsEditMode.DELETED); // delete the activesync record
            count++;
        }
        activeSyncs.update();

        return count;
    }

    /**
     * Failures are logged, not thrown; the count reached before the failure is returned.
     */
    public int clearSyncLog()
    {
        int result = 0;

        try
        {
            ActiveSyncDataTable activeSyncs = new ActiveSyncDataTable(mContext);
            activeSyncs.fill();
            for(ActiveSyncDataTable.ActiveSyncDataRow activeSync: activeSyncs.getRows())
            {
                activeSync.setEditMode(ecsEditMode.DELETED); // delete the activesync record
                result++;
            }
            activeSyncs.update();
        }
        catch(Exception ex)
        {
            General.logError(mContext, ex, "ActiveSyncProvider", "clearSyncLog");
        }

        return result;
    }

    public int clearSyncLog(int entityId, int entityType)
    {
        int count = 0;

        ActiveSyncDataTable activeSyncs = new ActiveSyncDataTable(mContext);
        activeSyncs.fill(getBasicCriteria(entityId, entityType), "_id");


        for(ActiveSyncDataTable.ActiveSyncDataRow activeSync: activeSyncs.getRows())
        {
            activeSync.setEditMode(ecsEditMode.DELETED); // delete the activesync record
            count++;
        }
        activeSyncs.update();

        return count;
    }

    /**
     * Queues an outgoing message row addressed to the fixed support address. Then it sets
     * NotificationSent on every log row for the entity, so isNotificationSent returns true from
     * then on.
     */
    private void notifySyncFailure(int id, int entityId, int entityType)
    {
        //send email message
        MessageDataTable messages = new MessageDataTable(mContext);
        MessageDataTable.MessageDataRow message = new MessageDataTable.MessageDataRow();
        messages.addRow(message);
        message.setEditMode(ecsEditMode.ADDED);
        message.setDateTime(Global.dbDateFormat.format(new Date()));
        message.setDirection(Global.MSG_DIR_OUT);
        message.setInterlocutor("support@company.example");
        message.setMessage(getNotificationMessage(id, entityType));
        message.setProcessed("");
        message.setDriver(Global.getUserID(mContext));
        message.setEditMode(ecsEditMode.CHANGED);
        messages.update();

        //flag activesyncs rows as sent
        ActiveSyncDataTable activeSyncs = new ActiveSyncDataTable(mContext);
        activeSyncs.fill(getBasicCriteria(entityId, entityType), "_id");

        for(ActiveSyncDataTable.ActiveSyncDataRow activeSync: activeSyncs.getRows())
        {
            activeSync.setEditMode(ecsEditMode.CHANGED);
            activeSync.setNotificationSent(true);
        }
        activeSyncs.update();

    }

    /**
     * True once the entity has SYNC_LIMIT (10) or more rows logged.
     */
    private boolean isLimitExceeded(int entityId, int entityType)
    {
        ActiveSyncDataTable activeSyncs = new ActiveSyncDataTable(mContext);
        activeSyncs.fill(getBasicCriteria(entityId, entityType), "_id");

        return activeSyncs.getRowCount() >= SYNC_LIMIT;

    }

    private boolean isNotificationSent(int entityId, int entityType)
    {
        ActiveSyncDataTable activeSyncs = new ActiveSyncDataTable(mContext);
        activeSyncs.fill(getNotificationSentCriteria(entityId, entityType), "_id");

        return activeSyncs.getRowCount() >= 1;
    }

    /**
     * Example with SYNC_LIMIT 10: calls one to ten find 0 to 9 rows, log a row each and return
     * PROCEED. Call eleven finds 10 rows and no flag, so it sends the notification and returns
     * NOTIFICATION_SENT; later calls return LIMIT_EXCEEDED. Neither over-limit result logs a row,
     * and the count only drops when the entity's rows are cleared.
     */
    public ActiveSyncQueryResult querySync(int Id, int entityId, int entityType)
    {
        if(isLimitExceeded(entityId, entityType))
        {
            if(!isNotificationSent(entityId, entityType))
            {
                notifySyncFailure(Id, entityId, entityType);
                return ActiveSyncQueryResult.NOTIFICATION_SENT;
            }
            else
            {
                return ActiveSyncQueryResult.LIMIT_EXCEEDED;
            }
        }
        notifySyncStarted(entityId, entityType);
        return ActiveSyncQueryResult.PROCEED;
    }

    /**
     * Returns the _id of the newest row by ROWID, or 0 when no row comes back. Passing this value
     * to clearSyncLogAfter later removes only rows added after this point.
     */
    public int getSyncIndex()
    {
        String cmd = getLastSyncLogCommand();

        ActiveSyncDataTable ActiveSyncs = new ActiveSyncDataTable(mContext);
        ActiveSyncs.fill(cmd);

        ActiveSyncDataTable.ActiveSyncDataRow ActiveSync = ActiveSyncs.getRowByPosition(0);

        if(ActiveSync != null)
        {
            return ActiveSync.getID();
        }
        return 0;
    }

    /**
     * Sums the rows removed across the four entity types, each checked by fixSyncLog.
     */
    public int clearOrphans()
    {
        int result = 0;

        //remove orphaned sync log entries
        result +=fixSyncLog(ActiveSyncEntityType.WAYPOINT);
        result +=fixSyncLog(ActiveSyncEntityType.CARGO);
        result +=fixSyncLog(ActiveSyncEntityType.TRUNK);
        result +=fixSyncLog(ActiveSyncEntityType.ASSIGNMENT);

        return result;
    }

    /**
     * A type for which ToDataTable gives no table is skipped and counts 0.
     */
    private int fixSyncLog(int entityType)
    {
        int result = 0;

        AssignmentDataSet ds = new AssignmentDataSet(mContext);
        DataTable table = ActiveSyncEntityType.ToDataTable(ds, entityType);

        if(table!=null)
        {
            ActiveSyncDataTable activeSyncs = new ActiveSyncDataTable(mContext);
            //remove activesync rows whose entity no longer exists
            activeSyncs.fill(getBasicCriteria(entityType), "_id");

            for(ActiveSyncDataTable.ActiveSyncDataRow activeSync: activeSyncs.getRows())
            {
                int entityId = activeSync.getTypeId();

                // Clearing before each fill leaves only the current entity in the table, so
                // getRowById cannot match a row left over from an earlier id.
                table.clear();
                table.fill(entityId);

                if(table.getRowById(entityId) == null)
                {
                    // Deletes every log row for the missing entity, not just the current one.
                    result+=clearSyncLog(entityId, entityType);
                }
            }
        }
        return result;
    }

    /**
     * Orders by SQLite ROWID descending with LIMIT 1 to fetch only the latest row.
     */
    private String getLastSyncLogCommand()
    {
        return "SELECT * FROM t_ActiveSync ORDER BY ROWID DESC LIMIT 1";
    }
}
