/*
 * Wraps another IActiveSyncProvider and logs each call to Logcat. Every method first delegates to
 * the wrapped provider, then writes an info line with the arguments and the result under one tag,
 * and returns the result unchanged. Because logging happens after the call, nothing is logged when
 * the wrapped call throws.
 */
package com.lanvovel.services;

import android.util.Log;

import com.lanvovel.core.services.ActiveSyncQueryResult;
import com.lanvovel.core.services.IActiveSyncProvider;

public class ActiveSyncLogCatProvider implements IActiveSyncProvider
{
    private final String TAG = "ActiveSyncProvider";

    /**
     * Wrapped provider that does the real work; set once by the constructor and used by all six
     * methods.
     */
    private IActiveSyncProvider mProvider;

    public ActiveSyncLogCatProvider(IActiveSyncProvider provider)
    {
        mProvider = provider;
    }

    public int clearSyncLog(int entityId, int entityType)
    {
        int result = mProvider.clearSyncLog(entityId, entityType);

        Log.i(TAG, "clearSyncLog - entityId = " + String.valueOf(entityId) + ", entityType = " + ActiveSyncEntityType.ToString(entityType) + " returned " + String.valueOf(result));

        return result;
    }

    public int clearSyncLogAfter(int syncIndex)
    {
        int result = mProvider.clearSyncLogAfter(syncIndex);
        Log.i(TAG, "clearSyncLogAfter - syncIndex = " + String.valueOf(syncIndex) +  " returned " + String.valueOf(result));

        return result;
    }

    public int clearSyncLog()
    {
        int result = mProvider.clearSyncLog();
        Log.i(TAG, "clearSyncLog returned " + result);

        return result;
    }

    public int clearOrphans()
    {
        int result = mProvider.clearOrphans();
        Log.i(TAG, "clearOrphans returned " + String.valueOf(result));

        return result;
    }

    public int getSyncIndex()
    {
        int result = mProvider.getSyncIndex();
        Log.i(TAG, "getSyncIndex returned " + String.valueOf(result));

        return result;
    }

    public ActiveSyncQueryResult querySync(int id, int entityId, int entityType)
    {
        ActiveSyncQueryResult result = mProvider.querySync(id, entityId, entityType);

        // The id argument is passed through but left out of this log line; only the entity id, the
        // type name and the result are written.
        Log.i(TAG, "querySync - entityId = " + String.valueOf(entityId) + ", entityType = " + ActiveSyncEntityType.ToString(entityType) + " returned " + result);

        return result;
    }
}
