/*
 * Downloads the fleet lookup data (drivers, trucks, trailers and container conditions) and
 * replaces the local tables with it. GetFleetAsync raises Global.pushingFleet, calls getFleet when
 * online, logs any exception and passes the result to onGetFleetAsyncTaskCompleted. getFleet asks
 * only for changes since the stored Fleet_Last_Update, splits the caret-separated reply and
 * handles each section in order.
 */
package com.lanvovel.server;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.ContainerConditionDataTable;
import com.lanvovel.dataobjects.DriverDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.TrailerDataTable;
import com.lanvovel.dataobjects.TruckDataTable;
import com.lanvovel.dataobjects.ecsEditMode;

import java.util.Date;

public abstract class Fleet
{
	private Context mContext;

	public Fleet(Context context)
	{
		this.mContext = context;
	}

	// Web Service Functions
	private static final String GET_FLEET = "/GetFleet";

	public class GetFleetAsync extends AsyncTask<Void, Boolean, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			Boolean toReturn = false;
			Global.pushingFleet = true;
			if (General.isNetConnected(mContext, false))
			{
				try
				{
					toReturn = getFleet();
				}
				catch (Exception e)
				{
					General.logError(mContext, e, "Fleet", "GetFleetAsync");
				}
			}
			Global.pushingFleet = false;
			return toReturn;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			onGetFleetAsyncTaskCompleted(result);
		}
	}

	/**
	 * This method is public, so it can also run on the calling thread. It returns true once the
	 * last-update section is saved, whatever the later sections hold.
	 */
	public boolean getFleet()
	{
		boolean toReturn = false;
		String param_Service_Address, param_Service_Path, param_C, param_L;
		String url;

		General.logHistory(mContext, "Get Fleet");

		param_Service_Address = SystemOptionDataTable.getOptionValue(mContext, "Service_Address");
		param_Service_Path = GET_FLEET;
		param_C = SystemOptionDataTable.getOptionValue(mContext, "CCC_ID");
		param_L = SystemOptionDataTable.getOptionValue(mContext, "Fleet_Last_Update");

		// Colons, hyphens and spaces are stripped from the stored time before it is sent as L. An
		// empty value leaves L out of the URL.
		url = param_Service_Address + param_Service_Path + "?C=" + param_C
				+ (!param_L.equals("") ? ("&L=" + param_L.replace(":", "").replace("-", "").replace(" ", "")) : "");
		// This fetch passes explicit 60000 values, which the other requests in this package do
		// not.
		String result = General.getResultFromURL(mContext, url, 60000, 60000);
		result = General.cleanResult("string", result);
		if (result.contains("^"))
		{
			try
			{
				// Any reply containing a caret stamps Global.lastSync before its sections are
				// read.
				Global.lastSync = Long.parseLong(Global.compareDateFormat.format(new Date()));
			}
			catch (NumberFormatException e)
			{}
			String[] values = result.split("\\^");
			if (values.length > 0)
			{
				String json = values[0];
				SystemOptionDataTable data = new SystemOptionDataTable(mContext);
				data.fill();
				Date lastUpdate = General.getDateFromREST(json);
				// Fleet_Last_Update is written and saved before any table is replaced, so a
				// failure in a later section still leaves the new time stored.
				data.getByName("Fleet_Last_Update").setValue(Global.dbDateFormat.format(lastUpdate));
				data.getByName("Fleet_Last_Update").setEditMode(ecsEditMode.CHANGED);
				data.update();
				toReturn = true;
				// Sections 1 to 4 are drivers, trucks, trailers and container conditions. Each one
				// replaces its local table and is saved right away. Sections missing from the
				// reply, including trailing empty ones dropped by split, leave their tables as
				// they were.
				if (values.length > 1)
				{
					json = values[1];
					DriverDataTable newData = new DriverDataTable(mContext);
					newData.importREST(json);
					DriverDataTable data1 = new DriverDataTable(mContext);
					data1.fill();
					data1.replaceContents(newData);
					data1.update();
				}
				if (values.length > 2)
				{
					json = values[2];
					TruckDataTable newData = new TruckDataTable(mContext);
					newData.importREST(json);
					TruckDataTable data1 = new TruckDataTable(mContext);
					data1.fill();
					data1.replaceContents(newData);
					data1.update();
				}
				if (values.length > 3)
				{
					json = values[3];
					TrailerDataTable newData = new TrailerDataTable(mContext);
					newData.importREST(json);
					TrailerDataTable data1 = new TrailerDataTable(mContext);
					data1.fill();
					data1.replaceContents(newData);
					data1.update();
				}
				if (values.length > 4)
				{
					json = values[4];
					ContainerConditionDataTable newData = new ContainerConditionDataTable(mContext);
					newData.importREST(json);
					ContainerConditionDataTable data1 = new ContainerConditionDataTable(mContext);
					data1.fill();
					data1.replaceContents(newData);
					data1.update();
				}
			}
		}
		return toReturn;
	}

	// CallBacks
	public abstract void onGetFleetAsyncTaskCompleted(Boolean result);
}
