/*
 * Uploads CAN bus rows to the server in packets of up to ten records. SendCANBusAsync does this on
 * a background thread and reports progress, while sendCANBusREST runs on the calling thread. Both
 * walk a table's UNCHANGED rows and encode each one as its date stripped of colons, hyphens and
 * spaces, then "|", then its raw fields, ending with "~". Each encoded row is marked DELETED and
 * the packet is sent through sendCANBusRESTPacket. The table is saved only when the server replies
 * 0. Global.pushingCANBus is true while either path runs.
 */
package com.lanvovel.server;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.lanvovel.Global;
import com.lanvovel.dataobjects.CANBusDataTable;
import com.lanvovel.dataobjects.CANBusDataTable.CANBusDataRow;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.ecsEditMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public abstract class CANBus {

	private Context mContext;
	
	public CANBus (Context context) {
		mContext = context;
	}	

	protected abstract void onSendCANBusAsyncComplete();
	/**
	 * Receives the running row count across all tables passed, not a per-table count.
	 */
	protected abstract void onSendCANBusAsyncProgressUpdate(Integer... values);
	
	public class SendCANBusAsync extends AsyncTask<CANBusDataTable, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(CANBusDataTable... params) {
			Global.pushingCANBus = true;
			
			int intRowCount = 0;
			int intPacketCount = 0;
			int intTotalCount = 0;
			String strPacket = "";
			
			// The packet counters start again for each table passed in params; the row count runs on.
			for (CANBusDataTable dt : params) {
				intTotalCount = 0;
				// Counting unsent rows first lets the remainder go out at the last unsent row
				// instead of waiting for the end of the table.
				int intUnsentCount = 0;
				for (CANBusDataRow dataRow : dt.getRows()) {
					if (dataRow.getEditMode() == ecsEditMode.UNCHANGED) {
						intUnsentCount = intUnsentCount + 1;
					}
				}

				for (CANBusDataRow dataRow : dt.getRows()) {
					intRowCount = intRowCount + 1;
					if (dataRow.getEditMode() == ecsEditMode.UNCHANGED) {
						intPacketCount = intPacketCount + 1;
						
						strPacket = strPacket + dataRow.getDateTime().replace(":","").replace("-","").replace(" ","") + "|" + dataRow.getRawData().replace(";", "|") + "~";							
						
						// Rows are marked DELETED before the send; the outcome of the send decides
						// whether update() runs before the whole table is reset to UNCHANGED.
						dataRow.setEditMode(ecsEditMode.DELETED);
						
						//Send every 10 records, and the remainder at the last unsent row of the table. A send
						//marks every row UNCHANGED, so after one the last unsent row is the table's last row.
						if ((intPacketCount==10) || ((intTotalCount * 10 + intPacketCount )==intUnsentCount) || (dataRow == dt.getRows().lastElement())) {
							intTotalCount = intTotalCount + 1;
							if (sendCANBusRESTPacket(strPacket)) {
								// Without a reply of 0 the table is not saved, and the reset below
								// turns the packet's rows back to UNCHANGED so they count as
								// unsent again.
								dt.update();
							}
							dt.setEditMode(ecsEditMode.UNCHANGED);

							strPacket = "";
							intPacketCount = 0;
						}
		
					}
					// Progress is published for every row, whether or not it was sent.
					publishProgress(intRowCount);
				}
			}
			
			Global.pushingCANBus = false;
	        // Always true; the failure of any single packet is not reported.
	        return true; 
		}
		@Override
		public void onProgressUpdate(Integer... progress) {			
			onSendCANBusAsyncProgressUpdate(progress);			
		}
		
		@Override
		public void onPostExecute(Boolean result) {
			onSendCANBusAsyncComplete();			
		}
	}
	
	/**
	 * Applies the same packet rules as SendCANBusAsync to one table, on the calling thread and
	 * without progress reports.
	 */
	public void sendCANBusREST (CANBusDataTable dt) {
		Global.pushingCANBus = true;
		
		int intPacketCount = 0;
		int intTotalCount = 0;
		String strPacket = "";
		int intUnsentCount = 0;
		for (CANBusDataRow dataRow : dt.getRows()) {
			if (dataRow.getEditMode() == ecsEditMode.UNCHANGED) {
				intUnsentCount = intUnsentCount + 1;
			}
		}
		
		for (CANBusDataRow dataRow : dt.getRows()) {
			
			if (dataRow.getEditMode() == ecsEditMode.UNCHANGED) {
				intPacketCount = intPacketCount + 1;
				
				// As in SendCANBusAsync, ";" in the raw data becomes the field separator "|".
				strPacket = strPacket + dataRow.getDateTime().replace(":","").replace("-","").replace(" ","") + "|" + dataRow.getRawData().replace(";", "|") + "~";									
				
				dataRow.setEditMode(ecsEditMode.DELETED);									

				if ((intPacketCount==10) || ((intTotalCount * 10 + intPacketCount )==intUnsentCount) || (dataRow == dt.getRows().lastElement())) {
					intTotalCount = intTotalCount + 1;
										
					if (sendCANBusRESTPacket(strPacket)) {
						dt.update();
					}
					dt.setEditMode(ecsEditMode.UNCHANGED);
				
					strPacket = "";
					intPacketCount = 0;
				}

			}
		}
		
		Global.pushingCANBus = false;
	}
	
	private boolean sendCANBusRESTPacket(String strPacket) {
		String result = "";
		boolean blnResult = false;
        
		String strService_Address = SystemOptionDataTable.getOptionValue(mContext, "Service_Address");
		String strCCC_ID = SystemOptionDataTable.getOptionValue(mContext, "CCC_ID");
									
		try {  
			URL url = new URL(strService_Address + "/UploadCANBus?C=" + strCCC_ID + "&I=" + getDeviceUniqueID() + "&P=" + strPacket);  

			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));  
			String inputLine;  

			while ((inputLine = in.readLine()) != null)   
				result += inputLine;

			in.close();   
			// The XML declaration and the int element wrapper are removed so only the returned
			// value is left for the comparison below.
			result = result.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");
			result = result.replace("<int xmlns=\"http://devicevendor.example/OTGDeviceService/\">", "");
			result = result.replace("</int>", "");									
        }   
        catch (IOException ex) {
        }
		
		// Only a reply of exactly 0 counts as success; an IOException leaves the result empty and
		// gives false.
		if (result.equals("0")) {
			blnResult = true;
		}
		return blnResult;
	}
	
	private String getDeviceUniqueID() {
		// Takes the ID from TelephonyManager, whereas AllocateJob and Assignment use
		// General.getDeviceUniqueID.
		return ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}
}
