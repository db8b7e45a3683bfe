/*
 * Syncs assignments both ways. Local assignment, trunk, waypoint and cargo rows flagged for sync
 * are packed into one payload and posted, and the server's reply is merged into the local tables.
 * SyncAssignmentsAsync runs syncAssignments off the UI thread while Global.pushingAssignment is
 * true, then calls the subclass's onSyncAssignmentsComplete. Unless the caller chooses to ignore
 * it, an active sync provider decides record by record what may be sent. Once the merged set is
 * saved, that provider's log is cleared for the rows the server returned. Server-side changes to
 * open assignments queue job notifications, which are posted with a JOB_UPDATE broadcast after a
 * successful save.
 */
package com.lanvovel.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.core.services.ActiveSyncQueryResult;
import com.lanvovel.core.services.IActiveSyncProvider;
import com.lanvovel.core.services.RequestPackage;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.AssignmentDataSet.AssignmentDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet.AssignmentDataTable.AssignmentDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.CargoDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet.CargoDataTable.CargoDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.TrunkDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet.TrunkDataTable.TrunkDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.WaypointDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet.WaypointDataTable.WaypointDataRow;
import com.lanvovel.dataobjects.BlobDataTable;
import com.lanvovel.dataobjects.BlobDataTable.BlobDataRow;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.forms.JobsForm;
import com.lanvovel.services.ActiveSyncEntityType;
import com.lanvovel.services.ActiveSyncProviderFactory;
import com.lanvovel.services.HttpManager;

import fargosystems.otg.R;

import java.util.Date;
import java.util.Vector;

public abstract class Assignment {

	private Context mContext;
	private static final String SYNC_ASSIGNMENTS = "/SyncAssignments";
	
	public Assignment (Context context) {
		mContext = context;
	}	
	
	/**
	 * Runs on the UI thread after every attempt, including when there was no network, the user ID
	 * was zero or an exception was logged.
	 */
	protected abstract void onSyncAssignmentsComplete();	

	public class SyncAssignmentsAsync extends AsyncTask<Void, Void, Boolean> {
		/**
		 * When true, every sync-required row is sent without asking the active sync provider.
		 */
		private boolean mIgnoreActiveSync = false;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Global.pushingAssignment = true;
			// Only pushingAssignment is reset at the end of the task; ignoringActiveSync keeps
			// this run's value.
			Global.ignoringActiveSync = mIgnoreActiveSync;
			
			if (General.isNetConnected(mContext, false)) {
				try{
					syncAssignments(mIgnoreActiveSync);
				}
				catch (Exception ex) {
					General.logError(mContext, ex, "Assignment", "SyncAssignmentsAsync");	
				}
			}						
			
			Global.pushingAssignment = false;
			// Always null; the outcome is reported only through onSyncAssignmentsComplete, which
			// takes no result.
			return null;
		}
		
		@Override
		public void onPostExecute(Boolean result) {			
			onSyncAssignmentsComplete();			
		}

		public SyncAssignmentsAsync(boolean ignoreActiveSync) {
			this.mIgnoreActiveSync = ignoreActiveSync;
		}
	}
	
	private void syncAssignments (boolean ignoreActiveSync) {		
		// A user ID of zero skips everything below, including the request and the final
		// clearOrphans call.
		if (Global.getUserID(mContext)==0)
			return;	
		General.logHistory(mContext, "Sync Assignments");
	
		IActiveSyncProvider activeSyncProvider = ActiveSyncProviderFactory.createNewWithLogging(mContext);
		// Read before any querySync call; it is the point passed to clearSyncLogAfter when the
		// server reply is empty.
		int intSyncIndex = activeSyncProvider.getSyncIndex();
		
		String strCCC_ID = SystemOptionDataTable.getOptionValue(mContext, "CCC_ID");
		String strService_Address = SystemOptionDataTable.getOptionValue(mContext, "Service_Address");				

		AssignmentDataSet assignmentDataSet = new AssignmentDataSet(mContext);
		
		//Only need to push the records with a sync required flag
		assignmentDataSet.fillBySyncRequired();
		
		String strREST = strService_Address + SYNC_ASSIGNMENTS;	
		
		String strAssignmentPayload = "";
		// Waypoint images are gathered here across all waypoints and appended as the last payload
		// section, so the "~" separator is chosen by emptiness rather than by blnFirst.
		String strWaypointBlobPayload = "";
		String strPayload = "";
		
		// Payload layout: assignments, trunks, waypoints and cargo, records within a section
		// joined by "~" and sections separated by "^", followed by an image section. For example,
		// two assignments A1 and A2 and one trunk T1 give "A1~A2^T1^^^".
		boolean blnFirst = true;
		
		// Rows come only from fillBySyncRequired; a row the provider does not answer PROCEED for
		// is left out of this push.
		for (AssignmentDataRow assignmentDataRow : assignmentDataSet.getAssignmentDataTable().getRows()) {
			
			//See if the active sync provider is allowing us to sync this record
			if (ignoreActiveSync || (activeSyncProvider.querySync(assignmentDataRow.getAssignmentID(), assignmentDataRow.getID(), ActiveSyncEntityType.ASSIGNMENT) == ActiveSyncQueryResult.PROCEED)) {
				if (!blnFirst) {
					strAssignmentPayload = strAssignmentPayload + "~";
				}	
				
				strAssignmentPayload = strAssignmentPayload + assignmentDataRow.getRESTPayloadString();
	
				blnFirst = false;
			}
			
		}	
		strPayload = strAssignmentPayload + "^";

		blnFirst = true;		
		
		for (TrunkDataRow trunkDataRow : assignmentDataSet.getTrunkDataTable().getRows()) {
			
			//See if the active sync provider is allowing us to sync this record
			if (ignoreActiveSync || (activeSyncProvider.querySync(trunkDataRow.getTrunkID(), trunkDataRow.getID(), ActiveSyncEntityType.TRUNK) == ActiveSyncQueryResult.PROCEED)) {
				if (!blnFirst) {
					strPayload = strPayload + "~";
				}

				strPayload = strPayload + trunkDataRow.getRESTPayloadString();

				blnFirst = false;
			}
			
		}
		strPayload = strPayload + "^";
		
		blnFirst = true;			

		for (WaypointDataRow waypointDataRow : assignmentDataSet.getWaypointDataTable().getRows()) {
			
			//See if the active sync provider is allowing us to sync this record
			if (ignoreActiveSync || (activeSyncProvider.querySync(waypointDataRow.getWaypointID(), waypointDataRow.getID(), ActiveSyncEntityType.WAYPOINT) == ActiveSyncQueryResult.PROCEED)) {
				if (!blnFirst) {
					strPayload = strPayload + "~";
				}

				strPayload = strPayload + waypointDataRow.getRESTPayloadString();
							
				// Images are fetched only for waypoints that pass the sync check, so the blobs of
				// a skipped waypoint are not sent either.
				BlobDataTable dtBlob = new BlobDataTable(mContext);
				dtBlob.fillByWaypoint(waypointDataRow.getID());
				
				for (BlobDataRow drBlob : dtBlob.getRows() ){					
					if (!strWaypointBlobPayload.equals(""))
						strWaypointBlobPayload = strWaypointBlobPayload + "~";
					
					strWaypointBlobPayload = strWaypointBlobPayload + drBlob.getWaypointRESTPayloadString();
				}			

				blnFirst = false;
			}
			
		}	
		strPayload = strPayload + "^";	
		
		blnFirst = true;
		
		for (CargoDataRow cargoDataRow : assignmentDataSet.getCargoDataTable().getRows()) {
			
			//See if the active sync provider is allowing us to sync this record
			if (ignoreActiveSync || (activeSyncProvider.querySync(cargoDataRow.getCargoID(), cargoDataRow.getID(), ActiveSyncEntityType.CARGO) == ActiveSyncQueryResult.PROCEED)) {
				if (!blnFirst) {
					strPayload = strPayload + "~";
				}
				
				strPayload = strPayload + cargoDataRow.getRESTPayloadString();		
	
				blnFirst = false;
			}
			
		}
		
		//Push the payload and included images
		strPayload = strPayload + "^" + strWaypointBlobPayload;

		RequestPackage rpMessage = new RequestPackage();
		rpMessage.setMethod("POST");	
		rpMessage.setUrl(strREST);
		rpMessage.setParam("C", strCCC_ID);
		rpMessage.setParam("I", General.getDeviceUniqueID(mContext));
		rpMessage.setParam("D", Integer.toString(Global.getUserID(mContext)));
		rpMessage.setParam("P", strPayload);
		
		//passing only digits for datetime needed.
		String strLastUpdate = SystemOptionDataTable.getOptionValue(mContext, "Assignment_Last_Update");
		// Colons, hyphens and spaces are stripped from the stored value before it is sent as L.
		strLastUpdate = strLastUpdate.replace(":", "").replace("-", "").replace(" ","");
		
		rpMessage.setParam("L", strLastUpdate);	
		
		String strREST2 = HttpManager.getInstance().getData(rpMessage);
		
		// An empty cleaned reply is treated as a failed sync and goes to the else branch below.
		strREST2 = General.cleanResult("string",strREST2);
		
		
		if (!strREST2.equals("")) {
			
			try {
				// Records the time of this non-empty reply as a number built from
				// compareDateFormat; if that text does not parse as a long, lastSync keeps its old
				// value.
				Global.lastSync = Long.parseLong(Global.compareDateFormat.format(new java.util.Date()));
			}
			catch (NumberFormatException ex) {}
			
			Date datLastUpdate = null;
	
				// Index 0 holds the new last-update date, and indexes 1 to 4 hold assignments,
				// trunks, waypoints and cargo. String.split drops trailing empty parts, so a reply
				// such as "D^A^^" has length 2 and only the assignment section is imported.
				String[] mstrResponses = strREST2.split("\\^");
				
				if (mstrResponses.length > 0) {
					// A null date does not stop the merge or save below, but it skips the log
					// clearing, purge, last-update option and notifications.
					datLastUpdate = General.getDateFromREST(mstrResponses[0]);
				}	
						    	
				AssignmentDataSet assignmentDataSetDest = new AssignmentDataSet(mContext);
				// Filled with fill() rather than fillBySyncRequired; each reply section is merged
				// into this set.
				assignmentDataSetDest.fill();
		    	
				// These tables hold only rows parsed from the reply and are kept so the sync log
				// can be cleared for exactly those IDs after a successful save.
				AssignmentDataTable assignmentDataTable = new AssignmentDataTable(mContext);
				TrunkDataTable trunkDataTable = new TrunkDataTable(mContext);
				WaypointDataTable waypointDataTable = new WaypointDataTable(mContext);
				CargoDataTable cargoDataTable = new CargoDataTable(mContext);
				
				// Notifications are only collected during the merge; they are posted later, and
				// only if the save succeeds and the date parsed.
				Vector<Notification> vctNotifications = new Vector<Notification>();
				
				if (mstrResponses.length>1) {								
					assignmentDataTable.importREST(mstrResponses[1]);
					assignmentDataSetDest.getAssignmentDataTable().mergeByAssignmentID(assignmentDataTable);
					
					for (AssignmentDataRow assignmentDataRow : assignmentDataSetDest.getAssignmentDataTable().getRows()) {
						// A direction 1 assignment qualifies if it is not UNCHANGED and still
						// open, meaning its end time is empty; a DELETED direction 1 assignment
						// qualifies even after it has ended.
						if ((assignmentDataRow.getEditMode() != ecsEditMode.UNCHANGED && assignmentDataRow.getDirection() == 1 && assignmentDataRow.getEndDateTime().equals(""))
							|| (assignmentDataRow.getDirection() == 1 && assignmentDataRow.getEditMode() == ecsEditMode.DELETED)) {
							switch (assignmentDataRow.getEditMode()) {
								case CHANGED:
									addJobUpdatedNotification(vctNotifications);
									break;
								case DELETED: 
									addJobDeletedNotification(vctNotifications);
									
									//Need to make sure sub records of this assignment are also marked for deletion
									for (TrunkDataRow trunkDataRow : assignmentDataSetDest.getTrunkDataTable().getRows()) {
										if (trunkDataRow.getAssignmentID() == assignmentDataRow.getAssignmentID()) {
											trunkDataRow.setEditMode(ecsEditMode.DELETED);
											for (WaypointDataRow waypointDataRow : assignmentDataSetDest.getWaypointDataTable().getRows()) {
												if (waypointDataRow.getTrunkID() == trunkDataRow.getTrunkID()) {
													waypointDataRow.setEditMode(ecsEditMode.DELETED);
												}
											}
											for (CargoDataRow cargoDataRow : assignmentDataSetDest.getCargoDataTable().getRows()) {
												if (cargoDataRow.getTrunkID() == trunkDataRow.getTrunkID()) {
													cargoDataRow.setEditMode(ecsEditMode.DELETED);
												}
											}										
										}
									}
									
									break;
								case ADDED: 
									addJobAddedNotification(vctNotifications);
									break;
								default: break;	
							}
							// Set for every qualifying row, whichever branch of the switch ran.
							assignmentDataRow.setHasUpdate(true);
						}									
					}
				}
				
				if (mstrResponses.length>2) {
					trunkDataTable.importREST(mstrResponses[2]);
			    	assignmentDataSetDest.getTrunkDataTable().mergeByTrunkID(trunkDataTable,assignmentDataSetDest.getAssignmentDataTable());
			    	
					for (TrunkDataRow trunkDataRow : assignmentDataSetDest.getTrunkDataTable().getRows()) {
						AssignmentDataRow assignmentDataRow = assignmentDataSetDest.getAssignmentDataTable().getRowByAssignmentID(trunkDataRow.getAssignmentID());
						if (assignmentDataRow != null) {
							// Only changed trunks with direction 1 under an open assignment count;
							// a trunk whose assignment is not in the set is ignored.
							if (assignmentDataRow.getEndDateTime().equals("") && (trunkDataRow.getEditMode() != ecsEditMode.UNCHANGED) && (trunkDataRow.getDirection() == 1)){
								if (trunkDataRow.getEditMode() == ecsEditMode.DELETED) {
									//Need to make sure sub records of this trunk delete are also marked for deletion
									for (WaypointDataRow waypointDataRow : assignmentDataSetDest.getWaypointDataTable().getRows()) {
										if (waypointDataRow.getTrunkID() == trunkDataRow.getTrunkID()) {
											// Children of a deleted trunk get direction 2 as well
											// as DELETED.
											waypointDataRow.setDirection(2);
											waypointDataRow.setEditMode(ecsEditMode.DELETED);
										}
									}
									for (CargoDataRow cargoDataRow : assignmentDataSetDest.getCargoDataTable().getRows()) {
										if (cargoDataRow.getTrunkID() == trunkDataRow.getTrunkID()) {
											cargoDataRow.setDirection(2);
											cargoDataRow.setEditMode(ecsEditMode.DELETED);
										}
									}										
								}
								// The parent is flagged only if it is UNCHANGED or has direction
								// 2. For example, two changed trunks under an UNCHANGED direction
								// 1 assignment give one notification: the first marks it CHANGED
								// and the second fails this test. A direction 2 parent is notified
								// once per changed trunk.
								if ((assignmentDataRow.getEditMode() == ecsEditMode.UNCHANGED) || (assignmentDataRow.getDirection() == 2)) {									
									assignmentDataRow.setHasUpdate(true);
									assignmentDataRow.setEditMode(ecsEditMode.CHANGED);
									addJobUpdatedNotification(vctNotifications);
								}
							}
						}
					}	
				}	
				
				if (mstrResponses.length>3) {
					waypointDataTable.importREST(mstrResponses[3]);
			    	assignmentDataSetDest.getWaypointDataTable().mergeByWaypointID(waypointDataTable);
			    	
					for (WaypointDataRow waypointDataRow : assignmentDataSetDest.getWaypointDataTable().getRows()) {
						// A waypoint whose trunk or assignment is not in the set is ignored.
						TrunkDataRow trunkDataRow = assignmentDataSetDest.getTrunkDataTable().getRowByTrunkID(waypointDataRow.getTrunkID());
						if (trunkDataRow != null) {
							AssignmentDataRow assignmentDataRow = assignmentDataSetDest.getAssignmentDataTable().getRowByAssignmentID(trunkDataRow.getAssignmentID());
							if (assignmentDataRow != null) {
								if (assignmentDataRow.getEndDateTime().equals("") && (waypointDataRow.getEditMode() != ecsEditMode.UNCHANGED) && (waypointDataRow.getDirection() == 1)) {	
									// Raises the parent only when neither the trunk nor the
									// assignment is already changed, so several changed waypoints
									// under one unchanged assignment give a single notification.
									if ((trunkDataRow.getEditMode() == ecsEditMode.UNCHANGED) && (assignmentDataRow.getEditMode() == ecsEditMode.UNCHANGED)) {
										assignmentDataRow.setHasUpdate(true);
										assignmentDataRow.setEditMode(ecsEditMode.CHANGED);
										addJobUpdatedNotification(vctNotifications);
									}
								}
							}
						}
					}
				}						
				
				if (mstrResponses.length>4) {
					cargoDataTable.importREST(mstrResponses[4]);				
					assignmentDataSetDest.getCargoDataTable().mergeByCargoID(cargoDataTable);
					
					//Have the correct assignment ID's now
					for (CargoDataRow cargoDataRow : assignmentDataSetDest.getCargoDataTable().getRows()) {
						TrunkDataRow trunkDataRow = assignmentDataSetDest.getTrunkDataTable().getRowByTrunkID(cargoDataRow.getTrunkID());
						if (trunkDataRow != null) {
							AssignmentDataRow assignmentDataRow = assignmentDataSetDest.getAssignmentDataTable().getRowByAssignmentID(trunkDataRow.getAssignmentID());
							if ((assignmentDataRow != null) && assignmentDataRow.getEndDateTime().equals("")) {
								if ((cargoDataRow.getEditMode() != ecsEditMode.UNCHANGED) && (cargoDataRow.getDirection() == 1)) {
									// As with waypoints, only the first changed cargo row under an
									// unchanged trunk and assignment marks the assignment CHANGED;
									// later ones add no notification.
									if ((trunkDataRow.getEditMode() == ecsEditMode.UNCHANGED) && (assignmentDataRow.getEditMode() == ecsEditMode.UNCHANGED)) {
										assignmentDataRow.setHasUpdate(true);
										assignmentDataRow.setEditMode(ecsEditMode.CHANGED);
										addJobUpdatedNotification(vctNotifications);
									}
								}
							}
						}
					}
				}
						
				//Only update records if they were successfully parsed
				if (assignmentDataSetDest.update() && datLastUpdate!=null) {
					//Need to remove from the active sync log if the save succeeded		
					for (AssignmentDataRow assignmentDataRow : assignmentDataTable.getRows()) {					
						// update() is evaluated before the date check, so rows are saved even when
						// the date is null. The log is cleared by the IDs of rows parsed from the
						// reply, not of the rows sent.
						activeSyncProvider.clearSyncLog(assignmentDataRow.getID(), ActiveSyncEntityType.ASSIGNMENT);
					}
					
					for (TrunkDataRow trunkDataRow : trunkDataTable.getRows()) {						
						activeSyncProvider.clearSyncLog(trunkDataRow.getID(), ActiveSyncEntityType.TRUNK);
					}
					
					for (WaypointDataRow waypointDataRow : waypointDataTable.getRows()) {						
						activeSyncProvider.clearSyncLog(waypointDataRow.getID(), ActiveSyncEntityType.WAYPOINT);
					}
					
					for (CargoDataRow cargoDataRow : cargoDataTable.getRows()) {						
						activeSyncProvider.clearSyncLog(cargoDataRow.getID(), ActiveSyncEntityType.CARGO);
					}					
					
					// Purging happens only on a successful save with a parsed date.
					AssignmentDataSet.purgeEndedAssignments(mContext);					
				
					// Stored in dbDateFormat; the next sync strips its separators and sends it as
					// L.
					SystemOptionDataTable.setOptionValue(mContext, "Assignment_Last_Update", Global.dbDateFormat.format(datLastUpdate));
					NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);					
					for (Notification notification : vctNotifications) {
						// Every notification uses tag "message" and id 0, so each notify replaces
						// the previous one and only the last stays shown.
						notificationManager.notify("message", 0, notification);
					}
					if (vctNotifications.size()!=0) {
						// Sent once per sync, and only when at least one notification was queued.
						Intent intent = new Intent("com.lanvovel.JOB_UPDATE");
					    mContext.sendBroadcast(intent);	
					}
				}
		} else {
			// An empty reply clears the active sync log after the index read before this run's
			// querySync calls.
			activeSyncProvider.clearSyncLogAfter(intSyncIndex);			
		}
		// Runs after both outcomes, but not after the early return for a zero user ID or after an
		// exception.
		activeSyncProvider.clearOrphans();
	}
	
	private void addJobUpdatedNotification(Vector<Notification> vctNotifications) {
		addJobUpdateNotification("An assignment has been updated", vctNotifications);
	}


	private void addJobDeletedNotification(Vector<Notification> vctNotifications) {
		addJobUpdateNotification("An assignment has been deleted", vctNotifications);		
	}	


	private void addJobAddedNotification(Vector<Notification> vctNotifications) {
		addJobUpdateNotification("An assignment has been added", vctNotifications);		
	}

	
	/**
	 * Each notification opens JobsForm through a one-shot PendingIntent with request code 0.
	 * FLAG_IMMUTABLE is added only from API 23, the level where that flag first exists.
	 */
	private void addJobUpdateNotification (String strMessage, Vector<Notification> vctNotifications) {
		 Intent intent = new Intent(mContext, JobsForm.class);
		 PendingIntent pendingIntent;
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			 pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		 } else{
			 pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		 }		 
		 Notification notification = createJobUpdateNotification(strMessage, pendingIntent);
		 vctNotifications.add(notification);
	}
	
	/**
	 * Builds an auto-cancelling notification titled Job Update with the default sound, vibration
	 * and lights; null text or a null intent is simply not set.
	 */
	private Notification createJobUpdateNotification(String strContent, PendingIntent pendingIntent) {
		String NOTIFICATION_CHANNEL_ID = "com.lanvovel.notifications";
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
				.setContentTitle("Job Update")
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_stat_icon);
				 
		if (strContent!=null) 
			notificationBuilder.setContentText(strContent);	
		
		if (pendingIntent!=null) 
			notificationBuilder.setContentIntent(pendingIntent);
	
		return notificationBuilder.build();
	}	
}
