package com.lanvovel.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.AssignmentDataSet.AssignmentDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet.AssignmentDataTable.AssignmentDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.TrunkDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet.TrunkDataTable.TrunkDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.WaypointDataTable.WaypointDataRow;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.services.HazardTranslator;

import fargosystems.otg.R;
import java.text.ParseException;

public class JobForm extends Form {

	private int mintAssignmentID = 0;
	private Context mContext;
	private ViewFlipper mvfWaypoints;
	private TextView mlblSealIntact;
	private CheckBox mchkSealIntact;
	private Button mcmdGetPaperPOD;
	private Button mcmdTerms;
	private Button mcmdShowPOD;
	private Button mcmdAttach;
	private Button mcmdSavePOD;
	private AutoCompleteTextView mtxtEmail;
	private EditText mtxtName;
	private EditText mtxtObservations;
	private TableRow mtrPODContainerNumber;
	private TableRow mtrPODSealNumber;
	private TextView mtxtPODContainerNumber;
	private TextView mtxtPODSealNumber;

	private boolean mblnPOD = false;
	private boolean mblnPODEnabled;
	private boolean mblnJobFinished = false;
	private boolean mblnHideWaypointTimes = false;
	private boolean mblnPODChanged = false;

	private boolean mblnSignatureIsPOD = false;

	private byte[] mbytBlob;
		
	private String getTranslatedHazards(TrunkDataTable.TrunkDataRow trunkRow) {
        if (trunkRow == null)
            return "";

        // A null trunk or null hazard text gives "" and never reaches the translator.
        return getTranslatedHazards(trunkRow.getHazardousDetails());
    }

    private String getTranslatedHazards(String hazards) {
        if (hazards == null) {
            return "";
        }

        return HazardTranslator.translate(mContext, hazards);
    }

	private void onShowPODTermsClicked() {

		String strPODTerms = SystemOptionDataTable.getOptionValue(this, "POD_Terms");

		// Empty or missing terms show no dialog.
		if(strPODTerms != null && !strPODTerms.equals(""))
			(new AlertDialog.Builder(this))
			    .setTitle(getString(R.string.Terms))
			    .setMessage(SystemOptionDataTable.getOptionValue(this, "POD_Terms"))
			    .setPositiveButton(getString(R.string.OK), null)
			    .show();
	}

	private void onShowPODSignatureClicked() {
		//check if the name is filled first
		if(!mtxtName.getText().toString().equals("")) {

			Intent SignatureForm = new Intent(this,com.lanvovel.forms.SignatureForm.class);
			// An existing blob is passed only when it holds a signature, never a paper image.
			if(mbytBlob != null && !mblnSignatureIsPOD) {
				SignatureForm.putExtra("BLOB", mbytBlob);
			}

			SignatureForm
					.putExtra("ENABLED", mblnPODEnabled);

			// The result comes back to onActivityResult with request code 1012.
			startActivityForResult(SignatureForm, 1012);
		}
		else {
			shout(getString(R.string.Enter_name_before_pod_signature));
		}
	}

	/**
	 * With no displayed waypoint, POD is not mandatory.
	 */
	public boolean getDisplayWaypointIsMandatoryPOD() {
		WaypointDataRow DisplayedWaypoint = getDisplayedWaypoint();
		if(DisplayedWaypoint != null) {
			return DisplayedWaypoint.getMandatoryPOD();
		}
		else {
			return false;
		}
	}

	public void onGetPaperPODClicked() {
		//check if POD name has been typed first
		if(!mtxtName.getText().toString().equals("")) {

			// mblnSignatureIsPOD set marks the blob as a paper image, which is shown for viewing
			// instead of taking a new photo.
			if(mbytBlob != null && mblnSignatureIsPOD) {

				Intent viewPaperPOD = new Intent(this, ImageViewerForm.class);

				viewPaperPOD.putExtra("ImageBlob",mbytBlob);
				startActivity(viewPaperPOD);
			}
			else {
				// The photo comes back with request code 1011.
				startActivityForResult(new Intent(this, CameraForm.class), 1011);
			}
		}
		else {
			shout(getString(R.string.Enter_name_before_pod_paper));
		}
	}

	public void setupCheckedValueView(TrunkDataRow trunkRow, ViewGroup trunkWaypointView, boolean resuableRow){
        EditText mtxtCheckedGrossWeigh = (EditText)trunkWaypointView.findViewById(R.id.txt_job_cargo_general_gross_weight_actual);
        EditText mtxtCheckedNoPackages = (EditText)trunkWaypointView.findViewById(R.id.txt_job_cargo_general_packages_actual);
        EditText mtxtCheckedVolume = (EditText)trunkWaypointView.findViewById(R.id.txt_job_cargo_general_volume_actual);

            // A checked value above 0 replaces the booked one. 0 or less falls back. Example:
            // checked weight 0, gross 1200.5 → "1200.5".
            if (Float.valueOf(trunkRow.getCheckedWeight()) > 0) {
                //set checked weight value
                mtxtCheckedGrossWeigh.setText(Float.valueOf(trunkRow.getCheckedWeight()).toString());
            } else {
                //set main weight value
                mtxtCheckedGrossWeigh.setText(Float.valueOf(trunkRow.getGrossWeight()).toString());
            }
            if (trunkRow.getCheckedNumberOfPackages() > 0) {
                mtxtCheckedNoPackages.setText(Integer.toString(trunkRow.getCheckedNumberOfPackages()));
            } else {
                mtxtCheckedNoPackages.setText(Integer.toString(trunkRow.getNumberOfPackages()));
            }
            if (Float.valueOf(trunkRow.getCheckedVolume()) > 0) {
                mtxtCheckedVolume.setText(Float.valueOf(trunkRow.getCheckedVolume()).toString());
            } else {
                mtxtCheckedVolume.setText(Float.valueOf(trunkRow.getVolume()).toString());
            }

					// Fields stay read-only for a reusable row or a finished job.
					mtxtCheckedGrossWeigh.setEnabled(!(resuableRow) & !mblnJobFinished);
					mtxtCheckedNoPackages.setEnabled(!(resuableRow) & !mblnJobFinished);
					mtxtCheckedVolume.setEnabled(!(resuableRow) & !mblnJobFinished);
            		
					this.setupEditTextOnTouchEventHandler(mtxtCheckedGrossWeigh, trunkRow.getTrunkID(), getString(R.string.Gross_Weight));
					this.setupEditTextOnTouchEventHandler(mtxtCheckedNoPackages, trunkRow.getTrunkID(), getString(R.string.Number_of_Packages));
					this.setupEditTextOnTouchEventHandler(mtxtCheckedVolume, trunkRow.getTrunkID(), getString(R.string.Volume));
    }

	public void goBack(){
		onBackPressed();
	}
	
		
	private void showWaypointData() {
		
		setRefreshInProgress(true);
		
		AssignmentDataSet dtsAssignment = new AssignmentDataSet(mContext);
				
		//Ensure the data for this assignment is loaded, and find the assignment row
		dtsAssignment.fillByAssignmentID(mintAssignmentID);
		AssignmentDataRow assignmentRow = dtsAssignment.getAssignmentDataTable().getRowByAssignmentID(mintAssignmentID);	
		
		if(assignmentRow == null) {
			shout(getString(R.string.Job_not_found));
			// finish() does not return from this method, so the code below still guards against a
			// null row.
			this.finish();
		}
		
		// If this is the first time the assignment has been viewed, update the InstructionsAcknowledged flag to true
		if(assignmentRow != null && assignmentRow.getInstructionsAcknowledged() == false) {
			Boolean blnInstructionsShown = false;
			assignmentRow.setInstructionsAcknowledged(true);
			assignmentRow.setEditMode(ecsEditMode.CHANGED);
			dtsAssignment.update();
			
			// Check if any trunks have instructions
			for (TrunkDataRow trunkRow : dtsAssignment.getTrunkDataTable().getRows()) {
				// At most one notice is shown, however many trunks have instructions.
				if(blnInstructionsShown == false && trunkRow.getDriversInstructions().equals("") == false) {
					(new AlertDialog.Builder(this))
				    .setMessage(getString(R.string.Please_be_aware_this_job_has_additional_instructions))
				    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener(){
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).show();
					blnInstructionsShown = true;
				}
			}
		}
		
		//show trunk reference and additional information from the assignment
        		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
		if(mvfWaypoints != null) {

			String strFullAddressPrevious = "";
			int intWaypointActivityIDPrevious = 0;
			ViewGroup waypointView = null;
				
			int intWaypointIndex = 0;
			
			boolean activeWaypointHasBeenFound = false;
			
			//Add a new "view" (such as a set of labels) for each waypoint (excluding duplicates)
			for (WaypointDataRow waypointRow : dtsAssignment.getWaypointDataTable().getRows()) {
	
				// Only back-to-back rows with the same address and activity share one view; the
				// same stop further down the list gets a view of its own. A repeated row adds its
				// trunk panel to the view made for the row before it.
				if (!waypointRow.getFullAddress().equals(strFullAddressPrevious) | waypointRow.getWaypointActivityID() != intWaypointActivityIDPrevious) {
					
					waypointView = (ViewGroup) inflater.inflate(R.layout.f_job_waypoint, null);
	
					mvfWaypoints.addView(waypointView);
					
					if(activeWaypointHasBeenFound == false) {
						// showNext is called before this row is tested as active, so the flipper
						// lands on the active waypoint. With one child it wraps back to child 0.
						// If no waypoint is active it ends on the last one.
						mvfWaypoints.showNext(); // move on until the active waypoint is displayed
						
						//update the displayed controls
						onSelectedWaypointChanged();
					}
					
					
					// The active waypoint is the first one with no departure time that was not
					// skipped.
					if(waypointRow.getDepartedDateTime().equals("") && waypointRow.isSkipped() == false && activeWaypointHasBeenFound == false) {
						// This is the first waypoint that hasn't got a departure date, so this must be the current waypoint
						activeWaypointHasBeenFound = true;
					}
					
					// The count goes up before the labels are set, so the label is 1-based
					// ("1/3"), while the lookup further down passes intWaypointIndex - 1 as a
					// 0-based index.
					intWaypointIndex++;

                    // Timesheet buttons appear only for non-subcontractors with a current status.
                    // The button matching that status is disabled.
                    if(!Global.getSubcontractor(mContext) && !Global.getCurrentStatus(mContext).equals("")) {
                        ((Button) waypointView.findViewById(R.id.btn_job_waypoint_work)).setEnabled(!Global.getCurrentStatus(mContext).equals(getString(R.string.Work)));
                        ((Button) waypointView.findViewById(R.id.btn_job_waypoint_poa)).setEnabled(!Global.getCurrentStatus(mContext).equals(getString(R.string.POA)));
                        ((Button) waypointView.findViewById(R.id.btn_job_waypoint_rest)).setEnabled(!Global.getCurrentStatus(mContext).equals(getString(R.string.Rest)));

                        ((Button) waypointView.findViewById(R.id.btn_job_waypoint_poa)).setOnClickListener(new JobForm.TimesheetButtonHandler());
                        ((Button) waypointView.findViewById(R.id.btn_job_waypoint_work)).setOnClickListener(new JobForm.TimesheetButtonHandler());
                        ((Button) waypointView.findViewById(R.id.btn_job_waypoint_rest)).setOnClickListener(new JobForm.TimesheetButtonHandler());
                    }
                    else {
                        ((Button) waypointView.findViewById(R.id.btn_job_waypoint_work)).setVisibility(View.GONE);
                        ((Button) waypointView.findViewById(R.id.btn_job_waypoint_poa)).setVisibility(View.GONE);
                        ((Button) waypointView.findViewById(R.id.btn_job_waypoint_rest)).setVisibility(View.GONE);
                    }

					((TextView)waypointView.findViewById(R.id.txt_job_waypoint_index)).setText(Integer.toString(intWaypointIndex) + "/" + Integer.toString(dtsAssignment.getWaypointDataTable().getRowCountDistinct()));

					((TextView)waypointView.findViewById(R.id.txt_job_waypoint_activity)).setText(General.getWaypointActivityName(this, waypointRow.getWaypointActivityID()));
					 	

					((TextView)waypointView.findViewById(R.id.txt_job_waypoint_address)).setText(waypointRow.getFullAddress());

					//display mandatory pod for this waypoint
					if(waypointRow.getMandatoryPOD() && !mblnPOD) {
						((TextView)waypointView.findViewById(R.id.lbl_job_waypoint_mandatorypod)).setVisibility(View.VISIBLE);
					} else {
						((TextView)waypointView.findViewById(R.id.lbl_job_waypoint_mandatorypod)).setVisibility(View.GONE);
					}
					
					if(!waypointRow.getBookedDateTime().equals("")) { 
						try {
							String bookedDate = General.getShortDate(this, waypointRow.getBookedDateTime());
							// A midnight time is taken as date only and shown without a time.
							if(waypointRow.getBookedDateTime().endsWith("00:00:00") == false) {
								bookedDate = bookedDate + " " + General.getTime(this, waypointRow.getBookedDateTime());
							}
							
							((TextView)waypointView.findViewById(R.id.txt_job_waypoint_booked_date_time)).setText(bookedDate);
						} catch (ParseException e) {							
							e.printStackTrace();
						}
	
					}
				
					// Unlike the booked time, the earliest time is checked for null. Any parse
					// error leaves the field unset.
					if(waypointRow.getEarliestDateTime() != null && waypointRow.getEarliestDateTime().equals("") == false) {
						try {
							String strEarliestDateTime = General.getShortDate(this, waypointRow.getEarliestDateTime());
							if(waypointRow.getEarliestDateTime().endsWith("00:00:00") == false) {
								strEarliestDateTime = strEarliestDateTime + " " + General.getTime(this, waypointRow.getEarliestDateTime());
							}
							
							((TextView)waypointView.findViewById(R.id.txt_job_waypoint_earliest_date_time)).setText(strEarliestDateTime);
						} catch(Exception e){
							e.printStackTrace();
						}
						
					}
					
					strFullAddressPrevious = waypointRow.getFullAddress();
					intWaypointActivityIDPrevious = waypointRow.getWaypointActivityID();
				}


				// waypointView stays null only when the first row has an empty address and
				// activity ID 0, since that matches the starting "previous" values and no view is
				// made.
				if(waypointView != null) {

					TrunkDataRow trunkRow = dtsAssignment.getTrunkDataTable().getRowByTrunkID(waypointRow.getTrunkID());

					// A trunk panel is added only when the waypoint has a reference or
					// instructions.
					if (trunkRow != null && (waypointRow.getReference().equals("") != true | waypointRow.getInstructions().equals("") != true)) {

						ViewGroup trunkWaypointView = (ViewGroup) inflater.inflate(R.layout.f_job_waypoint_trunk, null);

						waypointView.addView(trunkWaypointView);

						String strReference = waypointRow.getReference();
						String strInstructions = waypointRow.getInstructions();

						// Each '\r' becomes '\n', so "\r\n" turns into two line breaks.
						String strReferenceEdit = strReference.replace(Character.toString('\r'), "\n");
						String strInstructionsEdit = strInstructions.replace(Character.toString('\r'), "\n");


						//show the trunk number when more than one trunk shares this stop
						if (dtsAssignment.getWaypointDataTable().getRowsByActivityAndFullAddress(intWaypointIndex - 1, waypointRow.getWaypointActivityID(), waypointRow.getFullAddress()).size() > 1) {
							((TextView) trunkWaypointView.findViewById(R.id.txt_job_waypoint_trunk_number)).setText(trunkRow.getTrunkNumber());
						} else {
							((TextView) trunkWaypointView.findViewById(R.id.txt_job_waypoint_trunk_number)).setVisibility(View.GONE);
						}

						if (strReferenceEdit != null && strReferenceEdit.equals("")) {
							((TextView) trunkWaypointView.findViewById(R.id.txt_job_waypoint_reference)).setVisibility(View.GONE);
							((TextView) trunkWaypointView.findViewById(R.id.lbl_job_waypoint_reference)).setVisibility(View.GONE);
						} else {
							((TextView) trunkWaypointView.findViewById(R.id.txt_job_waypoint_reference)).setText(strReferenceEdit);
							((TextView) trunkWaypointView.findViewById(R.id.txt_job_waypoint_reference)).setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {

									// ACTION_MASK strips the pointer index bits. Returning true
									// takes the whole gesture, so the message opens once, on
									// ACTION_UP.
									switch (event.getAction() & MotionEvent.ACTION_MASK) {
										case MotionEvent.ACTION_UP:

											message(getString(R.string.Reference), ((TextView) v).getText().toString());
											break;
										default:
											break;
									}
									return true;
								}
							});
						}
						if (strInstructionsEdit != null && strInstructionsEdit.equals("")) {
							//no instructions, so hide them
							((TextView) trunkWaypointView.findViewById(R.id.txt_job_waypoint_instructions)).setVisibility(View.GONE);
							((TextView) trunkWaypointView.findViewById(R.id.lbl_job_waypoint_instructions)).setVisibility(View.GONE);
						} else {
							((TextView) trunkWaypointView.findViewById(R.id.txt_job_waypoint_instructions)).setText(strInstructionsEdit);
							((TextView) trunkWaypointView.findViewById(R.id.txt_job_waypoint_instructions)).setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									switch (event.getAction() & MotionEvent.ACTION_MASK) {
										case MotionEvent.ACTION_UP:
											message(getString(R.string.Instructions), ((TextView) v).getText().toString());
											break;
										default:
											break;
									}
									return true;
								}
							});
						}
					}
					if(trunkRow != null) {
						AssignmentDataRow assprw = dtsAssignment.getAssignmentDataTable().getRowByAssignmentID(trunkRow.getAssignmentID());

						// This reads the text set earlier in this pass, so the earliest-time rows
						// hide when no earliest time was written or the haulage type is 7.
						if(assprw != null && (assprw.getHaulageTypeID() == 7
								| ((TextView) waypointView.findViewById(R.id.txt_job_waypoint_earliest_date_time)).getText().toString().equals(""))) {
							waypointView.findViewById(R.id.tr_lbl_job_waypoint_earliest_date_time).setVisibility(View.GONE);
							waypointView.findViewById(R.id.tr_txt_job_waypoint_earliest_date_time).setVisibility(View.GONE);
						}



						int inVMGId = trunkRow.getVGMLocationId();
						int inIGMId = trunkRow.getCustomsplaceId();
						// The > 0 test stops an unset ID of 0 from matching a location ID of 0.
						if( inVMGId > 0 && waypointRow.getLocationId() == inVMGId) {
							((TextView)waypointView.findViewById(R.id.txt_job_waypoint_activity)).setText(getString(R.string.VGM));
						}
						// This runs after the VGM test, so when both IDs match this location the
						// Customs label wins.
						if( inIGMId > 0 && waypointRow.getLocationId() == inIGMId) {
							((TextView)waypointView.findViewById(R.id.txt_job_waypoint_activity)).setText(getString(R.string.Customs));
						}
						
					}
				}
				
			}
			
		}

		setRefreshInProgress(false);
	}
	
	@Override
    public void onTextChanged(EditText ctlTextBox) {
      boolean blnIsPODControl = false;
      
      switch (ctlTextBox.getId())
      {
        case R.id.txt_job_pod_email:
        case R.id.txt_job_pod_name:
        case R.id.txt_job_pod_observations:
          blnIsPODControl = true;
          break;
      }
      
      //if it is a POD control and there are unsaved changes
      if (blnIsPODControl && mcmdSavePOD.isEnabled()){
    	  mblnPODChanged = true;
      }        
    }
	
	@Override
    public void onTextChanged(int ctlSpinner) {
		switch (ctlSpinner)
	      {
			case R.id.txt_job_waypoint_instructions:
			
			//if it is a POD control and there are unsaved changes
      		if(mcmdSavePOD.isEnabled()){
      			mblnPODChanged = true;
      		}
			
	        break;
	      }
	}
	
	private void togglePODControlsEnabled(WaypointDataRow waypointRow){
		boolean strPODSent = this.isWaypointPODSent(waypointRow);
		boolean strPaperPODPresent = this.isWaypointPaperPODPresent(waypointRow);
		boolean strSignedPODPresent = this.isWaypointSignedPODPresent(waypointRow);
		boolean isWaypointPODPresent = strPaperPODPresent || strSignedPODPresent;
		boolean waypointArrived = this.isWaypointArrived(waypointRow);
		boolean JobFinished = this.isJobFinished();
		
		// POD is editable only after arrival and before departure, while it has not been sent and
		// the job is not finished.
		boolean mblnPODisEnabled = !strPODSent && waypointArrived && !JobFinished;
		// Paper and signed POD exclude each other. Each button stays enabled when there is no POD
		// yet, or to view its own kind. Example: signature present, no paper → paper button off,
		// signature button on.
		boolean getPaperPODEnabled = !isWaypointPODPresent || (strPaperPODPresent && !strSignedPODPresent);
		boolean getSignPODEnabled = !isWaypointPODPresent || (strSignedPODPresent &&  !strPaperPODPresent);

		// With waypoint times hidden, POD controls are always enabled, whatever the arrival or
		// sent state.
		if(mblnHideWaypointTimes){
			mblnPODEnabled = true;
		}else{
			mblnPODEnabled = mblnPODisEnabled;
		}
		
		
		//enable or disable all POD controls
		mtxtEmail.setEnabled(mblnPODEnabled);
		mtxtName.setEnabled(mblnPODEnabled);
		mcmdTerms.setEnabled(mblnPODEnabled);
		mcmdAttach.setEnabled(mblnPODEnabled);
		mcmdSavePOD.setEnabled(mblnPODEnabled);
		mchkSealIntact.setEnabled(mblnPODEnabled);
		mtxtObservations.setEnabled(mblnPODEnabled);

		//If haulage type ID is 7 then show container and seal numbers on POD
		ShowContainerInfoOnPod(waypointRow);
		
		mcmdGetPaperPOD.setEnabled(getPaperPODEnabled);
		
		mcmdGetPaperPOD.setText(strPaperPODPresent? R.string.View_Paper_POD : R.string.Get_Paper_POD);
		
		
		mcmdShowPOD.setEnabled(getSignPODEnabled);
		mcmdShowPOD.setText(strSignedPODPresent ? R.string.View_Signature : R.string.Sign_POD);
	}

	private void ShowContainerInfoOnPod(WaypointDataRow waypointRow) {

		AssignmentDataSet dtsAssignment = new AssignmentDataSet(mContext);

		//Ensure the data for this assignment is loaded, and find the assignment row
		dtsAssignment.fillByAssignmentID(mintAssignmentID);
		// The assignment is reloaded on every call, so the haulage type and trunk match what is
		// stored now.
		AssignmentDataRow assignmentRow = dtsAssignment.getAssignmentDataTable().getRowByAssignmentID(mintAssignmentID);
		TrunkDataRow trunkRow = dtsAssignment.getTrunkDataTable().getRowByTrunkID(waypointRow.getTrunkID());

		if (assignmentRow != null && assignmentRow.getHaulageTypeID() == 7 && trunkRow != null) {
			mtrPODContainerNumber.setVisibility(View.VISIBLE);
			mtrPODSealNumber.setVisibility(View.VISIBLE);
			mtxtPODContainerNumber.setText(trunkRow.getContainerNumber());
			mtxtPODContainerNumber.setEnabled(false);
			mtxtPODSealNumber.setText(trunkRow.getPackageSealNumbers());
			mtxtPODSealNumber.setEnabled(false);
		}else{
			mtrPODContainerNumber.setVisibility(View.GONE);
			mtrPODSealNumber.setVisibility(View.GONE);
		}
	}

	private boolean isWaypointArrived(WaypointDataRow waypointRow){
		// Arrived means there is an actual time but no departure time yet.
		if(waypointRow != null && !waypointRow.getActualDateTime().toString().equals("") 
									&& waypointRow.getDepartedDateTime().toString().equals("")){
			return true;
		}
		else{
			return false;
		}
	}
	
	private boolean isWaypointSignedPODPresent(WaypointDataRow waypointRow){
		if(waypointRow != null){
			// One stored blob holds either a signature or a paper image. isSignaturePOD set means
			// it is paper, so a signature counts only when the flag is clear.
			return !waypointRow.isSignaturePOD() && waypointRow.getPODSignature() != null;
		}
		else{
			return false;
		}
	}
	
	private boolean isWaypointPaperPODPresent(WaypointDataRow waypointRow){
		if(waypointRow != null){
			return waypointRow.isSignaturePOD() && waypointRow.getPODSignature() != null;
		}
		else{
			return false;
		}
	}
	
	private boolean isWaypointPODSent(WaypointDataRow waypointRow){
		if(waypointRow != null){
			return !waypointRow.getPODDateTime().toString().equals("");
		}
		else{
			return false;
		}
	}
	
	private boolean isJobFinished(){
		AssignmentDataTable dttAssignments = new AssignmentDataTable(mContext);
		//Ensure the data for this assignment is loaded, and find the assignment row
		dttAssignments.fillByAssignmentID(mintAssignmentID);
		AssignmentDataRow assignmentRow = dttAssignments.getRowByAssignmentID(mintAssignmentID);	
		
		// A missing assignment row counts as finished, which disables POD editing.
		return assignmentRow == null || !assignmentRow.getEndDateTime().toString().equals("");
	}
	
	private void toggleSealIntactContolsVisible(boolean blnVisible){
		mchkSealIntact.setVisibility(blnVisible ? View.VISIBLE : View.GONE);
		mlblSealIntact.setVisibility(blnVisible ? View.VISIBLE : View.GONE);
	}
	
}
