package com.lanvovel.forms;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.ViewFlipper;

import com.lanvovel.General;
import com.lanvovel.core.tops.GetAttachmentResult;
import com.lanvovel.core.tops.IRestClientListener;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.AssignmentDataSet.AssignmentDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet.WaypointDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet.WaypointDataTable.WaypointDataRow;
import com.lanvovel.dataobjects.QAExceptionCodeDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.services.DialogService;
import com.tomtom.navapp.GeoCoder;
import com.tomtom.navapp.LocationManager;
import com.tomtom.navapp.Routeable;
import com.tomtom.navapp.Trip;
import com.tomtom.navapp.TripManager;

import fargosystems.otg.R;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Vector;

public class JobForm extends Form{
	
	private ArrayList<GetAttachmentResult> mAttachments;
	private Context mContext;
	private boolean mblnPODChanged;
	private int mintAssignmentID;
	private int mintPreviousTab;
	private ViewFlipper mvfWaypoints;
	private boolean mblnDemurrageWarning;
	
	private Button mcmdIssueLeft;
	private Button mcmdArrived;
	private Button mcmdDeparted;
	private Button mcmdIssueRight;	
	
	private boolean mblnHideAssignmentTimes;
	private boolean mblnHideWaypointTimes;
	private boolean mblnOptionalTimes;

    private TabHost mTabHost;
	
	private LocationManager mLocationManager;
	private TripManager mTripManager;
	private Double[] mdeslonglat;
	private GeoCoder mGeoCoder;
	private Trip mTrip;
	private final Integer maxResults;
	private Trip.Listener mActiveTripListener;
	private Trip.PlanListener mCancelListener;
	private Trip.PlanListener mPlanListener;
	private Trip.Listener mTripListener;
	private Routeable.Listener mCurrentLocationListener;
	private Routeable.ListListener mGeoCodeRouteableListener;
	
	/**
	 * Every refresh first resets both buttons to visible, disabled Arrived/Departed with the issue
	 * buttons hidden. The later steps only turn things on from that baseline.
	 */
	private void toggleWaypointButtonsEnabled() {		
		showDefaultWaypointButtons();
		disableWaypointButtons();		
		hideRightIssueButton();
		hideLeftIssueButton();
    	
		AssignmentDataSet.WaypointDataTable rpt_wp = new AssignmentDataSet.WaypointDataTable(mContext);
		rpt_wp.fillByAssignmentID(mintAssignmentID);
		
		AssignmentDataSet.WaypointDataTable.WaypointDataRow current_wp_row = null;
		
		AssignmentDataSet.WaypointDataTable.WaypointDataRow latest_wp_row = rpt_wp.getLatestWaypointWithDateTimeDistinct();
		
	    Integer pos = mvfWaypoints.getDisplayedChild();
    	current_wp_row = rpt_wp.getRowByPositionDistinct(pos);
		
		if(mblnHideWaypointTimes) {
			hideWaypointButtons();
		} else {	  
    		mcmdArrived.setEnabled(isArriveButtonEnabled(rpt_wp, latest_wp_row, current_wp_row));
    		mcmdDeparted.setEnabled(isDepartButtonEnabled(rpt_wp, latest_wp_row, current_wp_row));
		}
    		
		AssignmentDataTable assignment_dt = new AssignmentDataTable(mContext);
		assignment_dt.fillByAssignmentID(mintAssignmentID);
    	AssignmentDataTable.AssignmentDataRow assignment_row = assignment_dt.getRowByAssignmentID(mintAssignmentID);
		
    	// While a defect check is required, Start stays disabled and the defect report form is
    	// opened on each refresh that finds the assignment row.
    	final Boolean defectReportRequired = General.isDefectJobStartCheckRequired(this);
    	
    	if(assignment_row != null) {	    		
    		// Start reuses the Arrived button, and End reuses the Departed button.
    		if(isStartButtonVisible(assignment_row)) {    			
    			mcmdDeparted.setEnabled(false);    							
    			mcmdArrived.setEnabled(!defectReportRequired);
    			mcmdArrived.setVisibility(View.VISIBLE);
    			mcmdArrived.setText("Start");
    		} 
    		
    		if(isEndButtonVisible(assignment_row, rpt_wp, current_wp_row)) {    			
    			mcmdDeparted.setEnabled(true);
    			mcmdDeparted.setVisibility(View.VISIBLE);    			
    			mcmdDeparted.setText(getString(R.string.End));    		
    		} 
    		
    		// This runs after the Start and End steps, so it sees their final enabled state. A
    		// disabled Arrived/Start button is swapped for the issue button only when QA exception
    		// codes exist.
    		if(!mcmdArrived.isEnabled() && hasQAExceptionCodes()) {
    			mcmdArrived.setVisibility(View.GONE);
    			mcmdIssueLeft.setVisibility(View.VISIBLE);
    		} 
    		
    		if(!mcmdDeparted.isEnabled() && hasQAExceptionCodes()) {
    			mcmdDeparted.setVisibility(View.GONE);
    			mcmdIssueRight.setVisibility(View.VISIBLE);
    		}    		
    		
    		if(defectReportRequired) {
    			navigateToNewDefectReport();
    		}
    	}    	
	}

	private boolean hasQAExceptionCodes() {
		QAExceptionCodeDataTable dt = new QAExceptionCodeDataTable(this);
		
		return dt.retrieveRecordCount() > 0;
	}

	private void navigateToNewDefectReport() {
		Intent intent = new Intent(this, DefectReportForm.class);
		
		startActivityForResult(intent, 1007);
	}

	private void disableWaypointButtons() {
		mcmdArrived.setEnabled(false);
		mcmdDeparted.setEnabled(false);
	}

	private void hideRightIssueButton() {
		mcmdIssueRight.setVisibility(View.GONE);		
	}

	private void hideLeftIssueButton() {
		mcmdIssueLeft.setVisibility(View.GONE);		
	}

	private void hideWaypointButtons() {
		
		mcmdArrived.setVisibility(View.GONE);
		mcmdDeparted.setVisibility(View.GONE);
	}

	private void showDefaultWaypointButtons() {
		mcmdArrived.setVisibility(View.VISIBLE);
		mcmdArrived.setText(getString(R.string.Arrived));
		
		mcmdDeparted.setVisibility(View.VISIBLE);
		mcmdDeparted.setText(getString(R.string.Departed));
	}
	
	private boolean isStartButtonVisible(AssignmentDataTable.AssignmentDataRow assignmentRow) {
		if(mblnHideAssignmentTimes) {
			return false;
		}
		
		// An empty start time marks an assignment that has not started.
		boolean assignmentHasNotStarted = assignmentRow.getStartDateTime().equals("");
		boolean waypointIsFirst = mvfWaypoints.getDisplayedChild() == 0;
		
		return assignmentHasNotStarted && waypointIsFirst;
    	
	}
	
	private boolean isEndButtonVisible(AssignmentDataTable.AssignmentDataRow assignmentRow, WaypointDataTable rpt_wp, WaypointDataRow current_wp_row) {
		if(mblnHideAssignmentTimes) {
			return false;
		}
		
		if(!isAssignmentStarted(assignmentRow)) {
			return false;
		}
		
		// The | binds tighter than &&, so this reads as "last waypoint and (departed or waypoint
		// times hidden)". With waypoint times hidden, End still shows only on the last displayed
		// waypoint.
		return isDisplayedWaypointLast(rpt_wp) && isWaypointDeparted(current_wp_row) | mblnHideWaypointTimes;
	}

	private boolean isAssignmentStarted(AssignmentDataTable.AssignmentDataRow assignmentRow) {
		// Started means a start time is set and no end time yet. A finished assignment counts as
		// not started here.
		return assignmentRow != null && !assignmentRow.getStartDateTime().equals("") && assignmentRow.getEndDateTime().equals("");
	}
	
	private boolean isWaypointDeparted(WaypointDataTable.WaypointDataRow current_wp_row) {
		return current_wp_row != null && !current_wp_row.getDepartedDateTime().equals("");
	}

	private boolean isDisplayedWaypointLast(WaypointDataTable rpt_wp) {
		// Positions are zero-based against the distinct row count. With 3 distinct waypoints, the
		// last is child 2.
		return mvfWaypoints.getDisplayedChild() == (rpt_wp.getRowCountDistinct() - 1);
	}

	private boolean isArriveButtonEnabled(WaypointDataTable wpt_dt, WaypointDataRow latest_wp_row,
			WaypointDataRow current_wp_row) {
		if(!mblnOptionalTimes) {
    		return isMandatoryArriveButtonEnabled(wpt_dt, latest_wp_row, current_wp_row);
    	} else {
    		return isOptionalArriveButtonEnabled(wpt_dt, current_wp_row);
    	}
	}

	private boolean isDepartButtonEnabled(WaypointDataTable wpt_dt, WaypointDataRow latest_wp_row,
			WaypointDataRow current_wp_row) {
		if(!mblnOptionalTimes) {
    		return isMandatoryDepartButtonEnabled(wpt_dt, latest_wp_row, current_wp_row);    		
    	} else {
    		return isOptionalDepartButtonEnabled(wpt_dt, current_wp_row);
    	}
	}	
	
	private boolean isOptionalArriveButtonEnabled(WaypointDataTable rpt_wp, WaypointDataRow current_wp_row) {
		// In optional mode only one waypoint may be open (arrived, not departed) at a time.
		// Expects current_wp_row to be non-null.
		if(rpt_wp.containsArrivedAndNotDeparted()) {
			return false;
		}
		
		boolean currentWaypointIsNotArrived = current_wp_row.getActualDateTime().equals("");
		boolean currentWaypointIsNotDeparted = current_wp_row.getDepartedDateTime().equals("");
		
		return currentWaypointIsNotArrived & currentWaypointIsNotDeparted;
	}


	private boolean isOptionalDepartButtonEnabled(WaypointDataTable rpt_wp, WaypointDataRow current_wp_row) {
		// Departing needs an open waypoint in the table, and the displayed one must be arrived but
		// not departed.
		if(!rpt_wp.containsArrivedAndNotDeparted() || current_wp_row.getActualDateTime().equals("")) {
			return false;
		}
		
		return current_wp_row.getDepartedDateTime().equals("");
	}

	private boolean isMandatoryArriveButtonEnabled(WaypointDataTable rpt_wp, WaypointDataRow latest_wp_row,
			WaypointDataRow current_wp_row) {
		
		if(!isSelectedWaypointEditable(rpt_wp, latest_wp_row, current_wp_row)) {
			return false;
		}
		
		return current_wp_row.getActualDateTime().equals("");
	}

	private boolean isMandatoryDepartButtonEnabled(WaypointDataTable rpt_wp, WaypointDataRow latest_wp_row,
			WaypointDataRow current_wp_row) {
		
		if(!isSelectedWaypointEditable(rpt_wp, latest_wp_row, current_wp_row)) {
			return false;
		}
		
		return !current_wp_row.getActualDateTime().equals("") 
				&& current_wp_row.getDepartedDateTime().equals("");
	}

	/**
	 * Rules: no current row is never editable. With no timed waypoint yet, only the first position
	 * is editable. The latest timed waypoint, or any row at its journey order, is editable.
	 * Otherwise only the position right after the latest is editable, and only once the latest has
	 * departed. Example: latest at position 2 has departed; position 3 is editable, position 4 is
	 * not.
	 */
	private boolean isSelectedWaypointEditable(WaypointDataTable rpt_wp, WaypointDataRow latest_wp_row,
			WaypointDataRow current_wp_row) {
		
		if(current_wp_row == null) {
			return false;
		}
		
		if(latest_wp_row == null) {			
			boolean hasCurrentWaypoint = current_wp_row != null;			
			boolean onFirstWaypoint = mvfWaypoints.getDisplayedChild() == 0;
						
			return hasCurrentWaypoint & onFirstWaypoint;
		}
		
		boolean onLatestWaypoint = current_wp_row.getID() == latest_wp_row.getID();
		boolean onLatestWaypointLocation = current_wp_row.getJourneyOrder() == latest_wp_row.getJourneyOrder();
		
		if (onLatestWaypoint | onLatestWaypointLocation) {
			return true;
		} else {
			// On the first child this is -1; previous_row is null-checked below.
			Integer pos = mvfWaypoints.getDisplayedChild() - 1;
			
			WaypointDataRow previous_row = rpt_wp.getRowByPositionDistinct(pos);
			
			boolean onPreviousWaypointFromLatest = previous_row != null && previous_row.getID() == latest_wp_row.getID();
			boolean latestWaypointDeparted = !latest_wp_row.getDepartedDateTime().equals("");
			
			return onPreviousWaypointFromLatest & latestWaypointDeparted;
		}
	}

	
	private void displayIssueDialog() {
		DialogService dialogService = DialogService.getInstance(mContext);
		
		dialogService.showQA(this, mintAssignmentID, getDisplayedTrunkIds());
	}
	
	private void displayConditionDialog(final AlertDialog.Builder builder, TabHost tbh) {
		DialogService dialogService = DialogService.getInstance(mContext);
		
		dialogService.showCondition(this, mintAssignmentID, getDisplayedTrunkIds(), builder, tbh);
	}
	
	/**
	 * Collects every trunk sharing the displayed waypoint's activity and full address, so the
	 * dialog covers all of them. Duplicates are dropped and first-seen order is kept. Example:
	 * rows on trunks 5, 5, 7 give [5, 7].
	 */
	private Integer[] getDisplayedTrunkIds() {
		
		AssignmentDataSet rptSet = new AssignmentDataSet(mContext);
		
		rptSet.fillByAssignmentID(mintAssignmentID);
		
		AssignmentDataSet.WaypointDataTable rpt_wp = rptSet.getWaypointDataTable();
		
		Integer pos = mvfWaypoints.getDisplayedChild();
		WaypointDataTable.WaypointDataRow current_wp_row = rpt_wp.getRowByPositionDistinct(pos);
		
		Vector<WaypointDataTable.WaypointDataRow> wp_rows = rpt_wp.getRowsByActivityAndFullAddress(pos, current_wp_row.getWaypointActivityID(), current_wp_row.getFullAddress());
		 
		Vector<Integer> trunkIds = new Vector<Integer>();
		for(WaypointDataTable.WaypointDataRow wp_row : wp_rows) {
			if(!trunkIds.contains(wp_row.getTrunkID())) {
				trunkIds.add(wp_row.getTrunkID());				
			}
		}
		
		return trunkIds.toArray(new Integer[trunkIds.size()]);
	}
	
	
	
	private void directToLoadAddress() {
		
		// The load-address route also needs the TomTom option set to "1". TomTom and CoPilot both
		// run when both are enabled.
		if(getTomTomClient() != null && useTomTomPlanTrip()) {
			showProgressDialog(getString(R.string.Loading), getString(R.string.Calculating_route));
			calculateRoute(getLoadAddress());	
		}
		
		if(useCoPilot()) {
			shout(getString(R.string.Calculating_route));
			coPilotDirectToLoadWaypoint();	
		}	
	}
	
	private boolean useCoPilot() {
		String option = SystemOptionDataTable.getOptionValue(mContext, "Use_COPILOT_INTEGRATION");
		
		return Objects.equals(option, "1");
	}

	private void coPilotDirectToLoadWaypoint() {
		coPilotMapping();
	}
	
	private boolean useTomTomPlanTrip() {
		String option = SystemOptionDataTable.getOptionValue(mContext, "Use_TOM_TOM_INTEGRATION");
		
		return Objects.equals(option, "1");
	}

	private void directToNextWaypoint() {
		// Unlike directToLoadAddress, this checks only for a TomTom client, not the TomTom option.
		if(getTomTomClient() != null) {	
			showProgressDialog(getString(R.string.Loading), getString(R.string.Calculating_route));
			calculateRoute(getNextWaypointAddress());
		}
		
		if(useCoPilot()) {
			shout(getString(R.string.Calculating_route));
			coPilotDirectToNextWaypoint();
		}	
		
	}
	
	private void getActiveTrip()  {
		mTripManager.getActiveTrip(mActiveTripListener);
	}
	
	private void clearActiveTrip()  {
		mTripManager.cancelTrip(mTrip, mCancelListener);
	}
	
	private void planTrip()  {
		if(mdeslonglat != null && mdeslonglat.length > 0) {	
			if(getTomTomClient() != null) {
				Routeable tossLocation = getTomTomClient().makeRouteable(mdeslonglat[0], mdeslonglat[1]);							
				mTripManager.planTrip(tossLocation, mPlanListener);
			} else {
				shout(getString(R.string.No_NavClient_Found));
				killProgressDialog();
			}
		} else {
			// The progress dialog shown by the caller is closed on each failure path.
			shout(getString(R.string.Invalid_lat_long));
			killProgressDialog();
		}
	}



	private void calculateRoute(String destination) {
		
		// Both requests answer through their listeners rather than returning values here.
		mLocationManager.getCurrentLocation(mCurrentLocationListener);
		geoCodeDestinationLocation(destination);
		
	}
	
	private void initInterfaces() {
		if(getTomTomClient() != null) {
			mTripManager = getTomTomClient().getTripManager();
			mLocationManager = getTomTomClient().getLocationManager();
			mGeoCoder = getTomTomClient().getGeoCoder();
			mTripManager.registerTripListener(mTripListener);
		}
	}

	private void geoCodeDestinationLocation(String destination) {
		if(mGeoCoder != null) {
			mGeoCoder.getRouteableFromLocationName(destination, maxResults, mGeoCodeRouteableListener);
		} else {		
			shout(getString(R.string.Unable_to_get_geocoder));
			killProgressDialog();
		}				
	}
	
	private String getLoadAddress() {		
		WaypointDataTable wp_dt = new WaypointDataTable(this);
		
		wp_dt.fillByAssignmentID(mintAssignmentID);
		
		WaypointDataRow current_wp_row = wp_dt.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());
		
		if(current_wp_row == null) {
			return null;
		}
				
		String fullAddress = current_wp_row.getFullAddress();
		
		if(fullAddress == null) {
			return null;
		}
		
		// Drops the first line. If there is no separator, indexOf gives -1 and +1 makes it 0,
		// keeping the whole string. Remaining newlines become ", ". Example: "Depot\n1 High
		// St\nTown" becomes "1 High St, Town".
		fullAddress = fullAddress.substring(fullAddress.indexOf(System.getProperty("line.separator")) + 1);
		fullAddress = fullAddress.replaceAll("[\\n]+", ", ");
		
		return fullAddress;
	}
	
	private String getNextWaypointAddress() {
		WaypointDataTable wp_dt = new WaypointDataTable(this);
		
		wp_dt.fillByAssignmentID(mintAssignmentID);
		
		// The next waypoint is one position past the displayed one. On the last waypoint no row is
		// found and null is returned.
		WaypointDataRow current_wp_row = wp_dt.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild() + 1);
		
		if(current_wp_row == null) {
			return null;
		}
				
		String fullAddress = current_wp_row.getFullAddress();
		
		if(fullAddress == null) {
			return null;
		}
		
		fullAddress = fullAddress.substring(fullAddress.indexOf(System.getProperty("line.separator")) + 1);
		fullAddress = fullAddress.replaceAll("[\\n]+", ", ");

		return fullAddress;
	}
	
	private void notifyDemurrageExpected(final ArrayList<Integer> intWaypointIDs) {
		if(intWaypointIDs == null || intWaypointIDs.size() == 0) {
			return;
		}
		
		// Only one demurrage prompt is shown at a time. Further broadcasts are ignored until a
		// button on the open prompt is pressed.
		if(mblnDemurrageWarning) {
			return;
		} else {
			mblnDemurrageWarning = true;
		}
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	setWaypointDemurrageExpected(intWaypointIDs);
		            break; //Yes button clicked
		        }
		        // This resets for both Yes and No. The dialog is not cancelable, so a button press
		        // is the only way it closes and the flag always clears.
		        mblnDemurrageWarning = false;
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
			.setMessage(getString(R.string.Is_Demurrage_Detention_likely_))
			.setPositiveButton(getString(R.string.Yes), dialogClickListener).setCancelable(false)
		    .setNegativeButton(getString(R.string.No), dialogClickListener);
		builder.show();
	}

	private void setWaypointDemurrageExpected(ArrayList<Integer> list) {
		// Each ID is loaded separately; every matching row is flagged, marked changed and
		// sync-required, then written back.
		for(int intWaypointIDs : list) {
			WaypointDataTable wp = new WaypointDataTable(mContext);
			
			wp.fillByWaypointID(intWaypointIDs);
			
			for(WaypointDataRow row : wp.getRows()) {
				row.setDemurrageExpected(true);
				row.setSyncRequired(true);
				row.setEditMode(ecsEditMode.CHANGED);
			}
			
			wp.update();
		}
	}
	
	// True unless the option disabling the job finished prompt is set
	private boolean DisableJobFinishedPrompt() {
		String option = SystemOptionDataTable.getOptionValue(mContext, "Disable_Job_Finished_Prompt_When_Arrived_At_Unload");
		
		return !Objects.equals(option, "1");
	}
	
	private interface INavigatedListener {
		public void Navigated();
	}
	
	private class NavigatedFromPODListener implements INavigatedListener {		

		@Override
		public void Navigated() {
			if(mblnPODChanged) {
				savePOD();
			}
		}
	}
	
	private class NavigatedToPODListener implements INavigatedListener {
		
		@Override
		public void Navigated() {
			// Leaving for the POD tab is undone by switching back to the previous tab while
			// container or seal numbers are missing.
			if(isCurrentWaypointMissingSealOrContainerNumber()) {
				mTabHost.setCurrentTab(mintPreviousTab);
				
				displayMissingContainerSealNumberDialog();
			}
		}
	}
	
	private class NavigatedToAttachmentsListener implements INavigatedListener {
		
		@Override
		public void Navigated() {			
			displayAttachments();
		}
	}

	private class RestClientListener implements IRestClientListener {

		@Override
		public void AuthenticationError()
		{
			hideAttachmentsLoadingWheel();			
			
			showAttachmentsAuthError();
		}
		
		@Override
		public void AccessError()
		{
			hideAttachmentsLoadingWheel();			
			
			showAttachmentsAccessError();
		}

		@Override
		public void AuthenticateComplete(String restToken) {
			
			hideAttachmentsLoadingWheel();			
			
			// A null or empty token stops here without downloading attachments.
			if(restToken == null || restToken.equals("")) {
				return;
			}
			
			downloadJobAttachments();
		}
		
		@Override
		public void GetAttachmentDownloadPathComplete(GetAttachmentResult result)
		{
			hideAttachmentsLoadingWheel();
			
			if(result != null && result.getUrl() != null) {
				 Intent i = new Intent(Intent.ACTION_VIEW, result.getUrl());
				 
				 startActivity(i);
			} else {
				shout("Unable to display file.");
			}
			
			displayAttachments();
		}

		@Override
		public void GetAttachmentsByAssignmentComplete(GetAttachmentResult[] results) {
			hideAttachmentsLoadingWheel();
			
			// Results are appended to the list, not replacing it, so repeated calls add to what is
			// already shown.
			if(mAttachments == null) {
				mAttachments = new ArrayList<GetAttachmentResult>();
			}
			
			if(results != null) {
				for(GetAttachmentResult result:results) {
					mAttachments.add(result);
				}
			}
			
			displayAttachments();
		}

		@Override
		public void AddAttachmentToAssignmentComplete(GetAttachmentResult result) {
			if(result == null) {
				shout("Unable to add file");
			} else {
					mAttachments.add(result);
			}
			
			displayAttachments();
		}
	}
	
	private class JobUpdateBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.lanvovel.JOB_UPDATE")) {
		    	AssignmentDataSet.AssignmentDataTable assignmentDt = new AssignmentDataSet.AssignmentDataTable(mContext);
		    	
		    	assignmentDt.fillByAssignmentID(mintAssignmentID);
		    	
		    	// The form closes with result 1001 unless a row exists and has no pending update.
		    	// A missing row also closes it.
		    	if(assignmentDt.getRowCount() != 0 && !((AssignmentDataSet.AssignmentDataTable.AssignmentDataRow) assignmentDt.getRows().get(0)).getHasUpdate()) {
		    		return;
		    	}
				
				setResult(1001);
				finish();						
			}
		}	
	}

	private class DemurrageExpectedBroadcastReceiver extends BroadcastReceiver {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.lanvovel.DEMURRAGE_EXPECTED")) {
				
				// Broadcasts without the waypoint ID extra are ignored.
				if(!intent.hasExtra("intWaypointIDs")) {
					return;
				}
				
				ArrayList<Integer> intWaypointIDs = (ArrayList<Integer>)intent.getExtras().get("intWaypointIDs");

				notifyDemurrageExpected(intWaypointIDs);
			}
		}

	}
}
