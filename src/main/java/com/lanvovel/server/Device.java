/*
 * Talks to three server services on background tasks: registering the device, pulling device
 * options and lookup tables, and reporting the app version. Each AsyncTask raises its
 * Global.pushing flag and calls the matching private method only when the network is up. It then
 * logs any exception, clears the flag and passes the result to a subclass callback on the UI
 * thread. Requests are GET URLs built from the Service_Address option plus query parameters, and
 * replies go through General.cleanResult before being read. getDeviceOptions splits its reply on
 * carets and writes each section into its own local table.
 */
package com.lanvovel.server;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.DefectNameDataTable;
import com.lanvovel.dataobjects.DefectNameTrailerTypeDataTable;
import com.lanvovel.dataobjects.DefectNameTruckTypeDataTable;
import com.lanvovel.dataobjects.EmailDataTable;
import com.lanvovel.dataobjects.ExpenseNameDataTable;
import com.lanvovel.dataobjects.QAExceptionCodeDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.ecsEditMode;

import java.util.Date;

public abstract class Device
{
	protected Context mContext;

	public Device(Context Context)
	{
		this.mContext = Context;
	}

	// Web Service Functions
	private static final String DEVICE_REGISTER = "/RegisterDevice";
	private static final String DEVICE_OPTIONS_GET = "/GetDeviceOptions";
	private static final String SEND_DEVICE_VERSION = "/SendDeviceVersion";

	public class RegisterDeviceAsync extends AsyncTask<String, Integer, ecsDeviceRegisterResultCode>
	{
		@Override
		protected ecsDeviceRegisterResultCode doInBackground(String... params)
		{
			// Offline or a failed call is an error, not a registration.
			ecsDeviceRegisterResultCode toReturn = ecsDeviceRegisterResultCode.OtherError;
			Global.pushingDeviceRegister = true;
			if (General.isNetConnected(mContext, false))
			{
				try
				{
					// Callers must pass at least three strings to execute, used as C, T and V in
					// that order. Passing fewer throws an index exception, which is caught here
					// and reported as OtherError.
					toReturn = deviceRegister(params[0], params[1], params[2]);
				}
				catch (Exception e)
				{
					General.logError(mContext, e, "Device", "RegisterDeviceAsync");
				}
			}
			Global.pushingDeviceRegister = false;
			return toReturn;
		}

		@Override
		public void onPostExecute(ecsDeviceRegisterResultCode r)
		{
			onRegisterDeviceAsyncComplete(r);
		}
	}

	/**
	 * Maps the server's integer reply to a result code: 0 is Success, 1 is NoDeviceID and 2 is
	 * InvalidCCCID. A reply of 9, or anything else including an empty reply, becomes OtherError.
	 * The device ID is read locally rather than passed in.
	 */
	private ecsDeviceRegisterResultCode deviceRegister(String C, String T, String V)
	{
		ecsDeviceRegisterResultCode toReturn = ecsDeviceRegisterResultCode.Success;

		General.logHistory(mContext, "Register Device");

		String url, param_Service_Address, param_Service_Path, param_C, param_I, param_T, param_V;

		param_Service_Address = SystemOptionDataTable.getOptionValue(mContext, "Service_Address");
		param_Service_Path = DEVICE_REGISTER;
		param_C = C;
		param_I = General.getDeviceUniqueID(mContext);
		param_T = T;
		param_V = V;

		url = param_Service_Address + param_Service_Path + "?C=" + param_C + "&I=" + param_I + "&T=" + param_T + "&V=" + param_V;
		String result = General.getResultFromURL(mContext, url);
		result = General.cleanResult("int", result);
		if (result.equals("0"))
			toReturn = ecsDeviceRegisterResultCode.Success;
		else if (result.equals("1"))
			toReturn = ecsDeviceRegisterResultCode.NoDeviceID;
		else if (result.equals("2"))
			toReturn = ecsDeviceRegisterResultCode.InvalidCCCID;
		else if (result.equals("9"))
			toReturn = ecsDeviceRegisterResultCode.OtherError;
		else
			toReturn = ecsDeviceRegisterResultCode.OtherError;
		return toReturn;
	}

	public class GetDeviceOptionsAsync extends AsyncTask<Void, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			Boolean toReturn = false;
			Global.pushingDeviceOptionsGet = true;
			if (General.isNetConnected(mContext, false))
			{
				try
				{
					toReturn = getDeviceOptions();
				}
				catch (Exception e)
				{
					General.logError(mContext, e, "Device", "GetDeviceOptionsAsync");
				}
			}
			Global.pushingDeviceOptionsGet = false;
			return toReturn;
		}

		@Override
		public void onPostExecute(Boolean success)
		{
			onGetDeviceOptionsAsyncComplete(success);
		}
	}

	/**
	 * Returns true once a reply containing a caret splits into at least one section, even if the
	 * later sections are absent. A reply without a caret changes nothing and returns false.
	 */
	private boolean getDeviceOptions()
	{
		boolean toReturn = false;
		String param_Service_Address, param_Service_Path, param_C, param_L;
		String url;

		General.logHistory(mContext, "Get Device Options");

		param_Service_Address = SystemOptionDataTable.getOptionValue(mContext, "Service_Address");
		param_Service_Path = DEVICE_OPTIONS_GET;
		param_C = SystemOptionDataTable.getOptionValue(mContext, "CCC_ID");
		param_L = SystemOptionDataTable.getOptionValue(mContext, "System_Option_Last_Update");
		// A missing option becomes empty, so the L parameter is left out and the server is asked
		// without a last-update value.
		if (param_L == null)
		{
			param_L = "";
		}
		// The stored last-update text is sent with its colons, hyphens and spaces removed, so the
		// remaining characters run together.
		url = param_Service_Address + param_Service_Path + "?C=" + param_C
				+ (!param_L.equals("") ? ("&L=" + param_L.replace(":", "").replace("-", "").replace(" ", "")) : "");

		String result = General.getResultFromURL(mContext, url);
		result = General.cleanResult("string", result);
		if (result.contains("^"))
		{
			try
			{
				Global.lastSync = Long.parseLong(Global.compareDateFormat.format(new Date()));
			}
			catch (NumberFormatException e)
			{}
			// split drops trailing empty strings. A reply made only of carets therefore gives an
			// empty array, and a reply ending in carets has fewer sections, which leaves the later
			// tables untouched.
			String[] values = result.split("\\^");
			if (values.length > 0)
			{
				SystemOptionDataTable data = new SystemOptionDataTable(mContext);
				data.fill();
				// Section 0 is the server's last-update time and is stored on the
				// System_Option_Last_Update row. The Device_ID row is overwritten with this
				// device's ID. Each row is written only if it exists.
				Date lastUpdate = General.getDateFromREST(values[0]);

				SystemOptionDataTable.SystemOptionDataRow so1 = data.getByName("System_Option_Last_Update");
				if (so1 != null)
				{
					so1.setValue(Global.dbDateFormat.format(lastUpdate));
					so1.setEditMode(ecsEditMode.CHANGED);
				}
				so1 = data.getByName("Device_ID");
				if (so1 != null)
				{
					so1.setValue(General.getDeviceUniqueID(mContext));
					so1.setEditMode(ecsEditMode.CHANGED);
				}
				toReturn = true;

				// Section 1 holds system options, merged by name into the same table object that
				// is written at the end.
				if (values.length > 1)
				{
					SystemOptionDataTable newData = new SystemOptionDataTable(mContext);
					newData.importREST(values[1]);
					data.mergeByName(newData);
				}
				// Sections 2, 3, 4 and 7 each replace a local table (defect names, expense names,
				// emails and QA exception codes) with the imported rows and save it at once.
				if (values.length > 2)
				{
					String json = values[2];
					DefectNameDataTable newData = new DefectNameDataTable(mContext);
					newData.importREST(json);
					DefectNameDataTable data1 = new DefectNameDataTable(mContext);
					data1.fill();
					data1.replaceContents(newData);
					data1.update();
				}
				if (values.length > 3)
				{
					String json = values[3];
					ExpenseNameDataTable newData = new ExpenseNameDataTable(mContext);
					newData.importREST(json);
					ExpenseNameDataTable data1 = new ExpenseNameDataTable(mContext);
					data1.fill();
					data1.replaceContents(newData);
					data1.update();
				}
				if (values.length > 4)
				{
					String json = values[4];
					EmailDataTable newData = new EmailDataTable(mContext);
					newData.importREST(json);
					EmailDataTable data1 = new EmailDataTable(mContext);
					data1.fill();
					data1.replaceContents(newData);
					data1.update();
				}
				// The trailer-type and truck-type sections first mark every existing row deleted
				// and save that change. They then write the imported rows through a new, unfilled
				// table.
				if (values.length > 5)
				{
					String json = values[5];
					DefectNameTrailerTypeDataTable newData = new DefectNameTrailerTypeDataTable(mContext);
					newData.importREST(json);
					DefectNameTrailerTypeDataTable data1 = new DefectNameTrailerTypeDataTable(mContext);
					data1.fill();
					for (DefectNameTrailerTypeDataTable.DefectNameTrailerTypeDataRow row : data1.getRows())
					{
						row.setEditMode(ecsEditMode.DELETED);
					}
					data1.update();

					DefectNameTrailerTypeDataTable data2 = new DefectNameTrailerTypeDataTable(mContext);
					data2.replaceContents(newData);
					data2.update();
				}
				if (values.length > 6)
				{
					String json = values[6];
					DefectNameTruckTypeDataTable newData = new DefectNameTruckTypeDataTable(mContext);
					newData.importREST(json);
					DefectNameTruckTypeDataTable data1 = new DefectNameTruckTypeDataTable(mContext);
					data1.fill();
					for (DefectNameTruckTypeDataTable.DefectNameTruckTypeDataRow row : data1.getRows())
					{
						row.setEditMode(ecsEditMode.DELETED);
					}
					data1.update();

					DefectNameTruckTypeDataTable data2 = new DefectNameTruckTypeDataTable(mContext);
					data2.replaceContents(newData);
					data2.update();
				}
				if (values.length > 7)
				{
					String json = values[7];
					QAExceptionCodeDataTable newData = new QAExceptionCodeDataTable(mContext);
					newData.importREST(json);
					QAExceptionCodeDataTable data1 = new QAExceptionCodeDataTable(mContext);
					data1.fill();
					data1.replaceContents(newData);
					data1.update();
				}

				// The options, including the new last-update value, are saved only after every
				// other section. An exception in a table import leaves them unsaved, and because
				// the exception is caught in the task, the task reports false.
				data.update();
			}
		}
		return toReturn;
	}

	public class SendDeviceVersionAsync extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			Boolean toReturn = false;
			Global.pushingDeviceVersion = true;
			if (General.isNetConnected(mContext, false))
			{
				try
				{
					toReturn = sendDeviceVersion();
				}
				catch (Exception e)
				{
					General.logError(mContext, e, "Device", "SendDeviceVersionAsync");
				}
			}
			Global.pushingDeviceVersion = false;
			return toReturn;
		}

		@Override
		public void onPostExecute(Boolean success)
		{
			onSendDeviceVersionAsyncComplete(success);
		}
	}

	/**
	 * Reports the installed app version together with the device ID, and returns true only on a 0
	 * reply.
	 */
	private boolean sendDeviceVersion()
	{
		boolean toReturn = false;
		String param_Service_Address, param_Service_Path, param_I, param_V;
		String url;

		General.logHistory(mContext, "sendDeviceVersion");

		param_Service_Address = SystemOptionDataTable.getOptionValue(mContext, "Service_Address");
		param_Service_Path = SEND_DEVICE_VERSION;
		param_I = General.getDeviceUniqueID(mContext);
		param_V = General.getApplicationVersion(mContext);

		url = param_Service_Address + param_Service_Path + "?I=" + param_I + "&V=" + param_V;
		String result = General.getResultFromURL(mContext, url);
		result = General.cleanResult("int", result);
		if (result.equals("0"))
			toReturn = true;
		return toReturn;
	}

	// CallBacks
	protected abstract void onRegisterDeviceAsyncComplete(ecsDeviceRegisterResultCode result);

	protected abstract void onGetDeviceOptionsAsyncComplete(boolean success);

	/**
	 * This callback has an empty default, so subclasses need not handle the version result.
	 */
	protected void onSendDeviceVersionAsyncComplete(boolean success)
	{
	}
}
