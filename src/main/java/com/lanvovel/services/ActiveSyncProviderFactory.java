/*
 * Builds the sync-log provider: createNew returns the database-backed one, and
 * createNewWithLogging wraps that same provider in the Logcat decorator.
 */
package com.lanvovel.services;

import android.content.Context;

import com.lanvovel.core.services.IActiveSyncProvider;

public class ActiveSyncProviderFactory
{
   public static IActiveSyncProvider createNew(Context context)
   {
       return new ActiveSyncProvider(context);
   }

   public static IActiveSyncProvider createNewWithLogging(Context context)
   {
       IActiveSyncProvider result = createNew(context);
       result = new ActiveSyncLogCatProvider(result);

       return result;
   }
}
