/*
 * Sends a trunk allocation request to the server on a background thread and hands the outcome to a
 * subclass. A caller builds AllocateJob with a context and runs AllocateJobAsync with a criteria
 * string. The task posts the device, truck, trailer and driver IDs with that string, and
 * onPostExecute passes the true or false result to onAllocateJobAsyncComplete.
 * Global.pushingAllocateJob stays true while the background work runs.
 */
package com.lanvovel.server;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.core.services.RequestPackage;
import com.lanvovel.services.HttpManager;

public abstract class AllocateJob {

	private Context mContext;
	
	private static final String ALLOCATE_TRUNK = "/AllocateTrunk";
	
	/**
	 * Called on the UI thread with the background result; false covers no network, a logged
	 * exception, or a reply other than true.
	 */
	protected abstract void onAllocateJobAsyncComplete(Boolean result);	
	
	public class AllocateJobAsync extends AsyncTask<Void, Integer, Boolean> {

		private String mstrCriteria = "";
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean blnSuccess = false;

			// Exceptions are caught inside, so the flag is cleared again below even when the
			// request throws.
			Global.pushingAllocateJob = true;

			// With no network connection no request is made and the result stays false.
			if (General.isNetConnected(mContext, false)) {
				try {
					blnSuccess = allocateJob(mstrCriteria);
				}
				catch (Exception ex) {
					General.logError(mContext, ex, "AllocateJob", "AllocateJobAsync");	
				}
			}
				
			Global.pushingAllocateJob = false;
			
			return blnSuccess;
		}
		
		@Override
		public void onPostExecute(Boolean result) {			
			onAllocateJobAsyncComplete(result);			
		}

		public AllocateJobAsync(String strCriteria) {
			this.mstrCriteria = strCriteria;
		}	
		
	}
	
	public AllocateJob (Context context) {
		mContext = context;
	}
	
	private Boolean allocateJob (String strCriteria){		
		General.logHistory(mContext, "Allocate Job - " + strCriteria);
		
		Boolean blnSuccess = true;
		
		String strDeviceUniqueID = General.getDeviceUniqueID(mContext);			

		int intTruckID = Global.getTruckID(mContext);
		int intTrailerID = Global.getTrailer(mContext);
		int intDriverID = Global.getUserID(mContext);		
		
		String strService_Address = General.getAllocateTrunkURL(mContext) + ALLOCATE_TRUNK;
		
		String strREST = "";

		RequestPackage rpMessage = new RequestPackage();
		rpMessage.setMethod("POST");
		rpMessage.setUrl(strService_Address);	
		rpMessage.setParam("DeviceID", strDeviceUniqueID);
		rpMessage.setParam("SearchString", strCriteria);
		rpMessage.setParam("TruckID", String.valueOf(intTruckID));
		rpMessage.setParam("DriverID", String.valueOf(intDriverID));
		rpMessage.setParam("TrailerID", String.valueOf(intTrailerID));
		
		strREST = HttpManager.getInstance().getData(rpMessage);
		
		strREST = General.cleanResult("boolean", strREST);
		
		// Success needs the cleaned reply to equal exactly "true"; an empty reply or any other
		// text gives false.
		if (!strREST.equals("true")) {
			blnSuccess = false;
		}
				
		return blnSuccess;		
	}
	
}
