/*
 * Posts each unsent defect report to the server's SendDefectReport service, along with its defects
 * and their attachments, on a background task. SendDefectReportAsync checks connectivity, runs
 * sendDefectReport and passes the outcome to the subclass through onSendDefectReportAsyncComplete
 * on the UI thread. sendDefectReport loads the unsent reports and builds one caret-separated
 * payload per report. It posts that payload with the company and device IDs and marks the report
 * processed when the server answers 0. Global.pushingDefectReport stays raised for the whole of
 * the background work.
 */
package com.lanvovel.server;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.core.services.RequestPackage;
import com.lanvovel.dataobjects.BlobDataTable;
import com.lanvovel.dataobjects.DefectReportDataSet;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.services.HttpManager;

import java.util.Calendar;
import java.util.Date;

public abstract class DefectReport
{
	protected Context mContext;

	public DefectReport(Context Context)
	{
		this.mContext = Context;
	}

	// Web Service Functions
	private static final String SEND_DEFECT_REPORT = "/SendDefectReport";

	public class SendDefectReportAsync extends AsyncTask<Void, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			Boolean toReturn = false;
			// The flag is cleared below on every path, because exceptions from sendDefectReport
			// are caught and logged here. When offline, the task returns false without calling the
			// server.
			Global.pushingDefectReport = true;
			if (General.isNetConnected(mContext, false))
			{
				try
				{
					toReturn = sendDefectReport();
				}
				catch (Exception e)
				{
					General.logError(mContext, e, "DefectReport", "SendDefectReportAsync");
				}
			}
			Global.pushingDefectReport = false;
			return toReturn;
		}

		@Override
		public void onPostExecute(Boolean success)
		{
			onSendDefectReportAsyncComplete(success);
		}
	}

	/**
	 * Returns true only if every report got a 0 reply. One failure makes the result false, but the
	 * later reports are still posted. With no unsent reports the loop is skipped and the result is
	 * true.
	 */
	private Boolean sendDefectReport()
	{
		Boolean toReturn = true;
		String param_Service_Address, param_Service_Path, param_C, param_P, param_I;

		General.logHistory(mContext, "Send Defect Report");

		param_Service_Address = SystemOptionDataTable.getOptionValue(mContext, "Service_Address");
		param_Service_Path = SEND_DEFECT_REPORT;
		String url = param_Service_Address + param_Service_Path;
		param_C = SystemOptionDataTable.getOptionValue(mContext, "CCC_ID");

		DefectReportDataSet data = new DefectReportDataSet(mContext);
		data.defectReport.fillByUnsent();

		for (DefectReportDataSet.DefectReportDataTable.DefectReportDataRow defectReport : data.defectReport.getRows())
		{
			String jsonPayload;
			// The payload layout is report^defects^attachments, with the items in each section
			// joined by tildes. For a report R with defects D1 and D2, where D1 has blob B1, the
			// payload becomes R^D1~D2^B1.
			jsonPayload = defectReport.getRESTPayloadString() + "^";

			// Defects and their attachments
			int defectReportID = defectReport.getID();
			data.defect.fillByDefectReport(defectReportID);
			String defectsJsonPayload = "";
			String attachmentsJsonPayload = "";
			for (DefectReportDataSet.DefectDataTable.DefectDataRow defect : data.defect.getRowsByDefectReportId(defectReportID))
			{
				if (defectsJsonPayload != "")
				{
					defectsJsonPayload += "~";
				}
				defectsJsonPayload += defect.getRESTPayloadString();

				// Attachments
				int defectID = defect.getID();
				// The attachments of every defect in this report collect into one shared section,
				// not one section per defect.
				data.blob.fillByDefect(defectID);

				for (BlobDataTable.BlobDataRow blob : data.blob.getRowsByDefectId(defectID))
				{
					if (attachmentsJsonPayload != "")
					{
						attachmentsJsonPayload += "~";
					}
					attachmentsJsonPayload += blob.getDefectRESTPayloadString(mContext);
				}

			}
			jsonPayload += defectsJsonPayload + "^" + attachmentsJsonPayload;

			// REST Code Starts Here
			RequestPackage restRequest = new RequestPackage();
			restRequest.setMethod("POST");
			restRequest.setUrl(url);

			param_I = General.getDeviceUniqueID(mContext);
			param_P = jsonPayload;
			restRequest.setParam("C", param_C);
			restRequest.setParam("I", param_I);
			restRequest.setParam("P", param_P);
			String result = HttpManager.getInstance().getData(restRequest);
			result = General.cleanResult("int", result);
			// REST Code Ends Here

			if (!result.equals(""))
			{
				try
				{
					// Any non-empty reply, success or not, counts as contact with the server and
					// stamps Global.lastSync. A parse failure leaves the previous value in place.
					Global.lastSync = Long.parseLong(Global.compareDateFormat.format(new Date()));
				}
				catch (NumberFormatException e)
				{}
			}

			if (result.equals("0")) // Success
			{
				// Stamps the report with the current time in the database format and flags the row
				// as changed so the update writes it.
				defectReport.setProcessedDateTime(Global.dbDateFormat.format(Calendar.getInstance().getTime()));
				defectReport.setEditMode(ecsEditMode.CHANGED);
				data.defectReport.update();
			}
			else
			{
				// A rejected report stays unprocessed and is not retried during this run.
				toReturn = false;
			}
		}
		// Each accepted report's processed time is saved as soon as it is accepted (above), so an
		// exception on a later report cannot leave it to be posted again.
		data.defectReport.update();
		return toReturn;
	}

	// CallBacks
	protected abstract void onSendDefectReportAsyncComplete(Boolean success);

}
