/*
 * Eagerly created process-wide singleton that holds the DataPushService reference, so any code
 * with a Context can start the push service.
 */
package com.lanvovel.services;

import android.content.Context;

public class ApplicationContext
{
    private static final ApplicationContext ourInstance = new ApplicationContext();

    public static ApplicationContext getInstance() {
        return ourInstance;
    }

    private ApplicationContext()
    {
    }

    private DataPushService dataPushService;


    public DataPushService getDataPushService()
    {
        return  dataPushService;
    }

    public void setDataPushService(DataPushService dataPushService)
    {
        this.dataPushService = dataPushService;
    }

    public static void startDataPushService(Context context)
    {
          if(context == null)
          {
              return ;
          }

          // setDataPushService must have run first, because the stored service is used without a
          // null check; repeat starts are ignored by the service itself.
          ApplicationContext.getInstance().getDataPushService().startService(context);

    }

}
