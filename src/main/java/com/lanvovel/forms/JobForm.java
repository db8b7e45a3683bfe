package com.lanvovel.forms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DigitalClock;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvovel.General;
import com.lanvovel.core.tops.GetAttachmentResult;
import com.lanvovel.core.tops.IRestClient;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.widgets.EditTextDecimal;
import com.tomtom.navapp.GeoCoder;
import com.tomtom.navapp.LocationManager;
import com.tomtom.navapp.Routeable;
import com.tomtom.navapp.Trip;
import com.tomtom.navapp.TripManager;

import fargosystems.otg.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Screen for one assignment (mintAssignmentID). It listens for job-update and demurrage
 * broadcasts, can plan a trip in the TomTom app, and edits cargo and POD data stored against the
 * assignment's trunk rows.
 */
public class JobForm extends Form {

	/**
	 * Reloads the assignment on every update broadcast. It closes the form with result 1001 when
	 * the row no longer exists or is flagged HasUpdate, so the caller can reopen it with fresh
	 * data.
	 */
	private class JobUpdateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.lanvovel.JOB_UPDATE")) {
				AssignmentDataSet.AssignmentDataTable dtAssignment = new AssignmentDataSet.AssignmentDataTable(mContext);
				dtAssignment.fillByAssignmentID(mintAssignmentID);
				// The row-count test comes first, so get(0) is never reached on an empty table.
				if (dtAssignment.getRowCount() == 0 || (((AssignmentDataSet.AssignmentDataTable.AssignmentDataRow) dtAssignment.getRows().get(0)).getHasUpdate())) {
					setResult(1001);
					finish();
				}
			}
		}
	}

	/**
	 * Broadcasts without an intWaypointIDs extra are ignored.
	 */
	private class DemurrageExpectedBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.lanvovel.DEMURRAGE_EXPECTED")) {
				//we are interested in intWaypointIDs
				if (!intent.hasExtra("intWaypointIDs")) {
					return;
				}
				Bundle extras = intent.getExtras();
				// The sender must put an ArrayList of Integer under this key.
				final ArrayList<Integer> intWaypointIDs = (ArrayList<Integer>) extras.get("intWaypointIDs");
				notifyDemurrageExpected(intWaypointIDs);

			}
		}
	}

	private final String LAST_TAB = "LAST_TAB";
	private final String LAST_VIEW = "LAST_VIEW";
	private final int SWIPE_MIN_DISTANCE = 120;
	private final int SWIPE_THRESHOLD_VELOCITY = 200;
	private final int TAB_WAYPOINT = 0, TAB_JOB = 1, TAB_CARGO = 2, TAB_POD = 3, TAB_ATTACHMENTS = 4;
	private ProgressDialog mProgressDialog;
	private TabHost mTabHost;
	private int mintAssignmentID;
	private int mintPreviousTab;
	private ViewFlipper mvfWaypoints;
	private GestureDetector mGestureDetector;
	private Animation maniLeftOut;
	private Animation maniRightOut;
	private Animation maniLeftIn;
	private Animation maniRightIn;
	private Context mContext;
	private JobUpdateBroadcastReceiver mReceiver;
	private DemurrageExpectedBroadcastReceiver mDemurrageReceiver;

	// ======================================== //
	// Begin Waypoint control instances
	private TextView mlblArrivalTime;
	private Button mcmdArrived;
	private Button mcmdDeparted;
	private Button mcmdIssueLeft;
	private Button mcmdIssueRight;
	private Button mcmdBack;
	// End Waypoint control instances
	// ======================================== //

	// ======================================== //
	// Begin Job control instances
	private Button mcmdAttach;
	private EditText mtxtObservations;
	// End Job control instances
	// ======================================== //

	// ======================================== //
	// Begin POD control instances
	private Button mcmdShowPOD;
	private Button mcmdGetPaperPOD;
	private TextView mtxtPODContainerNumber;
	private TextView mtxtPODSealNumber;
	private TableRow mtrPODContainerNumber;
	private TableRow mtrPODSealNumber;
	private EditText mtxtName;
	private AutoCompleteTextView mtxtEmail;
	private CheckBox mchkSealIntact;
	private TextView mlblSealIntact;
	private Button mcmdSavePOD;
	private Button mcmdTerms;
	private ArrayList<GetAttachmentResult> mAttachments;
	private boolean displayingAttachments;
	private boolean pendingDisplayAttachments;
	// End POD control instances
	// ======================================== //

	private boolean mblnDemurrageWarning = false;
	private boolean mblnOptionalTimes = false;
	private boolean mblnHideWaypointTimes = false;
	private TextView mlblTimeNow;
	private DigitalClock mclkNow;
	private boolean mblnJobFinished;
	private boolean mblnPODEnabled = false;
	private ArrayList<AttachmentManagerForm.BlobItem> marrBlobs = new ArrayList<>();
	private boolean mblnHideAssignmentTimes = false;
	private byte[] mbytBlob;
	private boolean mblnSignatureIsPOD;
	private boolean mblnPOD;
	private boolean mblnPODChanged;
	private boolean mblnMandatoryPOD = false;
	private IRestClient restClient;
	private boolean mblnLoadedAttachments = false;
	/**
	 * Limits odometer entry to 7 characters.
	 */
	private InputFilter maxOdoLength = new InputFilter.LengthFilter(7);

	private LocationManager mLocationManager = null;
	private TripManager mTripManager = null;
	private Double[] mlonglat = null;
	private Double[] mdeslonglat = null;
	private GeoCoder mGeoCoder = null;
	private boolean mblnAtLocationAlready = false;
	private Trip mTrip = null;

	private final Integer maxResults = 5;

	// Clears an already active trip, or plans a new one when none is active
	private Trip.Listener mActiveTripListener = new Trip.Listener() {
		@Override
		public void onTripActive(Trip trip) {
			if (trip != null) {
				mTrip = trip;
				clearActiveTrip();
			} else {
				planTrip();
			}
		}
	};

	/**
	 * Whatever the cancel result, the old trip is forgotten and a new plan is always started.
	 */
	private Trip.PlanListener mCancelListener = new Trip.PlanListener() {
		@Override
		public void onTripPlanResult(Trip trip, Trip.PlanResult result) {
			mTrip = null;
			planTrip();
		}
	};

	/**
	 * Only PLAN_OK acts. It closes the progress dialog and offers to open the navigation app. Yes
	 * launches it by intent action; No only dismisses.
	 */
	private Trip.PlanListener mPlanListener = new Trip.PlanListener() {
		@Override
		public void onTripPlanResult(Trip trip, Trip.PlanResult result) {
			if (Trip.PlanResult.PLAN_OK.equals(result)) {
				killProgressDialog();
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent("com.tomtom.navapp.ACTION_LAUNCH_NAVAPP");
							startActivity(intent);
						}
					}
				};
				new AlertDialog.Builder(mContext).setMessage(getString(R.string.TOM_TOM_trip_plan_disclaimer)).setPositiveButton(getString(R.string.Yes), dialogClickListener).setNegativeButton(getString(R.string.No), dialogClickListener).show();
			}
		}
	};

	private Trip.Listener mTripListener = new Trip.Listener() {
		@Override
		public void onTripActive(Trip trip) {
			mTrip = trip;
		}
	};

	/**
	 * Stores the current position as [longitude, latitude], the opposite order to mdeslonglat.
	 */
	private Routeable.Listener mCurrentLocationListener = new Routeable.Listener() {
		@Override
		public void onRoutable(Routeable routeable) {
			if (routeable != null) {
				mlonglat = new Double[2];
				mlonglat[0] = routeable.getLongitude();
				mlonglat[1] = routeable.getLatitude();
			} else {
				shout(getString(R.string.Unable_to_geocode_current_location));
				killProgressDialog();
			}
		}
	};

	private Routeable.ListListener mGeoCodeRouteableListener = new Routeable.ListListener() {
		@Override
		public void onRoutable(List<Routeable> list) {
			// An empty result list means the destination could not be geocoded; the user is told
			// and progress is closed.
			if (list.size() == 0) {
				shout(getString(R.string.Unable_to_geocode_destination));
				killProgressDialog();
			} else {
				for (Routeable result : list) {
					Double[] dblLatLong = {result.getLatitude(), result.getLongitude()};
					if (mlonglat == dblLatLong) {
						mblnAtLocationAlready = true;
						return;
					}
				}
				// The first geocoder result is taken as the destination.
				Routeable destination = list.get(0);
				// Destination is stored as [latitude, longitude].
				mdeslonglat = new Double[2];
				mdeslonglat[0] = destination.getLatitude();
				mdeslonglat[1] = destination.getLongitude();
				// A trip is only requested when the current position was not matched to a result.
				if (!mblnAtLocationAlready) {
					getActiveTrip();
				}
			}
		}
	};

	/**
	 * Routes button clicks by view id. Both QA buttons share one handler.
	 */
	@Override
	public void onButtonClicked(int viewid) {

		switch (viewid) {

			case R.id.cmd_back:

				goBack();
				break;

			case R.id.cmd_job_qa_left:
			case R.id.cmd_job_qa_right:

				onQAClicked();
				break;

			case R.id.cmd_job_add_camera_image:
				onAddJobCameraImageClicked();
				break;
			case R.id.cmd_job_add_attachment:
				onAddJobAttachmentClicked();
				break;

			// Waypoint tab
			case R.id.cmd_job_waypoint_arrived:

				onWaypointArrivedClicked();
				break;

			case R.id.cmd_job_waypoint_departed:

				onWaypointDepartedClicked();
				break;

			case R.id.cmd_job_pod_signature:

				onShowPODSignatureClicked();
				break;

			case R.id.cmd_job_pod_paper_pod:

				onGetPaperPODClicked();
				break;

			case R.id.cmd_job_pod_save:

				onSavePODClicked();
				break;

			case R.id.cmd_job_pod_attach:

				onAttachPODClicked();
				break;
			case R.id.cmd_job_pod_terms:
				onShowPODTermsClicked();
		}
	}

	/**
	 * A seal-intact toggle counts as a POD change only while the save button is enabled.
	 */
	@Override
	public void onCheckboxChecked(CheckBox chkBox) {

		int viewID = chkBox.getId();

		switch (viewID) {

			case R.id.chk_job_pod_seal_intact:

				if (mcmdSavePOD.isEnabled()) {
					mblnPODChanged = true;
				}
				break;
		}
	}

	/**
	 * On finger-up, opens a dialog with a new EditText pre-filled with the field's trimmed text
	 * and limited per field. Save writes to the trunk row with id intRowID. Returns false so the
	 * touch is not consumed.
	 */
	@Override
	public boolean onEditTextTouched(final EditText txtCtrl, final int intRowID, final MotionEvent e, final String pstrTitle) {

		AlertDialog dlgRnNo;

		if (e.getAction() == MotionEvent.ACTION_UP) {

			Editable txt;
			final EditText txtRnNo = new EditText(JobForm.this);
			String strValue;
			Boolean blnShow = true;

			//Force length for Cargo Container Number to 11
			if (txtCtrl.getId() == R.id.txt_job_cargo_container_number) {
				// 11 characters, the length of an ISO container number.
				InputFilter filter = new InputFilter.LengthFilter(11);
				txtRnNo.setFilters(new InputFilter[]{filter});
				// Refreshes the POD tab with the value as it is before editing.
				RefreshPODContainerNumber(txtCtrl.getText().toString());
			}

			txt = Editable.Factory.getInstance().newEditable(txtCtrl.getText().toString().trim());

			switch (txtCtrl.getId()) {

				case R.id.txt_job_cargo_container_number:

					break;

				case R.id.txt_job_cargo_container_seal_number:
					InputFilter filter = new InputFilter.LengthFilter(255);
					txtRnNo.setFilters(new InputFilter[]{filter});
					RefreshPODSealNumber(txtCtrl.getText().toString());
					break;

				case R.id.txt_job_cargo_general_packages_actual:

					txtRnNo.setInputType(InputType.TYPE_CLASS_NUMBER);
					break;

				case R.id.txt_job_cargo_general_gross_weight_actual:
				case R.id.txt_job_cargo_general_volume_actual:

					InputFilter[] FilterArray = new InputFilter[1];
					// Allows up to 10 digits before the point and 3 after, e.g. 1234567890.123.
					int MAX_BEFORE_POINT = 10;
					int MAX_DECIMAL = 3;

					FilterArray[0] = new EditTextDecimal.DecimalDigitsInputFilter(txtRnNo, MAX_BEFORE_POINT, MAX_DECIMAL);

					txtRnNo.setFilters(FilterArray);

					txtRnNo.setOnKeyListener(new EditTextDecimal.DecimalDigitsKeyListener(txtRnNo, MAX_BEFORE_POINT, MAX_DECIMAL));

					txtRnNo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

					break;
			}

			strValue = (blnShow) ? txt.toString() : "";

			if (blnShow) {
				txtRnNo.setSelectAllOnFocus(true);
				txtRnNo.setText(strValue);

				txtRnNo.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
			}

			if (blnShow) {
				dlgRnNo = new AlertDialog.Builder(JobForm.this)
						.setTitle(getString(R.string.Update) + " " + pstrTitle)
						.setView(txtRnNo)
						.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {

								int intValue;

								// The trunk table is re-read at save time. If the row is not
								// found, nothing is saved.
								final AssignmentDataSet.TrunkDataTable dtTrunk = new AssignmentDataSet.TrunkDataTable(mContext);
								dtTrunk.fillByAssignmentID(mintAssignmentID);

								final AssignmentDataSet.TrunkDataTable.TrunkDataRow drTrunk = dtTrunk.getRowByTrunkID(intRowID);
								if (drTrunk != null) {

									// Get the object's ID to tell which field was edited
									boolean blnSave = false;

									int viewID = txtCtrl.getId();

									switch (viewID) {

										case R.id.txt_job_cargo_container_number:
											//Validate Container No
											if (General.isoCheck(txtRnNo.getText().toString())) {
												drTrunk.setContainerNumber(txtRnNo.getText().toString().toUpperCase());
												blnSave = true;
												break;
											}
											// Option value "1" rejects non-ISO numbers outright.
											// Any other value, including a missing option, lets
											// the user confirm.
											String ContainerValidationOverride = SystemOptionDataTable.getOptionValue(mContext, "Disallow_non_ISO_Container");
											if (ContainerValidationOverride != null && ContainerValidationOverride.equals("1")) {
												DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
													}
												};
												new AlertDialog.Builder(mContext).setMessage(getString(R.string.A_valid_container_number_must_be_entered_Call_the_office)).setPositiveButton(getString(R.string.OK), dialogClickListener).show();
											} else {
												DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														switch (which) {
															case DialogInterface.BUTTON_POSITIVE:
																// Saved here, not through blnSave. The dialog
																// answers after the outer save check has already run
																// with blnSave false.
																drTrunk.setContainerNumber(txtRnNo.getText().toString().toUpperCase());
																drTrunk.setSyncRequired(true);
																drTrunk.setEditMode(ecsEditMode.CHANGED);
																dtTrunk.update();
																showJobDataByCurrentWaypoint();
																//Yes button clicked
																break;

															case DialogInterface.BUTTON_NEGATIVE:
																// No reopens the editor with the rejected text. The
																// field briefly holds the typed value so the
																// re-entered method pre-fills it, then the shown
																// value is restored.
																String strValue = txtCtrl.getText().toString();
																txtCtrl.setText(txtRnNo.getText().toString());
																onEditTextTouched(txtCtrl, intRowID, e, pstrTitle);
																txtCtrl.setText(strValue);
																//No button clicked
																break;
														}
													}
												};

												new AlertDialog.Builder(mContext).setMessage(txtRnNo.getText().toString().toUpperCase() + "\n\n" + getString(R.string.This_is_not_a_valid_ISO_number_Are_you_sure_this_is_correct_)).setPositiveButton(getString(R.string.Yes), dialogClickListener).setNegativeButton(getString(R.string.No), dialogClickListener).show();
											}
											break;

										case R.id.txt_job_cargo_container_seal_number:
											// For job type 1, seal numbers go through confirmation
											// and setImportTrunkSealNumber. Other job types are
											// saved directly.
											if (drTrunk.getJobTypeID() == 1) {
												// Compared case-insensitively with the seal number
												// already on the row. Empty or equal gives a plain
												// confirmation (flag false). A different value gives
												// a warning, flag true and the configured message.
												if (drTrunk.getPackageSealNumbers().trim().equals("") | (drTrunk.getPackageSealNumbers().trim().toUpperCase().equals(txtRnNo.getText().toString().toUpperCase()))) {
													DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															switch (which) {
																case DialogInterface.BUTTON_POSITIVE:
																	setImportTrunkSealNumber(dtTrunk, drTrunk, txtRnNo.getText().toString(), false);
																	break;

																case DialogInterface.BUTTON_NEGATIVE:
																	String strValue = txtCtrl.getText().toString();
																	txtCtrl.setText(txtRnNo.getText().toString());
																	onEditTextTouched(txtCtrl, intRowID, e, pstrTitle);
																	txtCtrl.setText(strValue);
																	break;
															}
														}
													};

													new AlertDialog.Builder(mContext).setMessage(txtRnNo.getText().toString().toUpperCase() + "\n\n" + getString(R.string.Are_you_sure_this_is_correct)).setPositiveButton(getString(R.string.Yes), dialogClickListener).setNegativeButton(getString(R.string.No), dialogClickListener).show();
												} else {
													DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															switch (which) {
																case DialogInterface.BUTTON_POSITIVE:
																	setImportTrunkSealNumber(dtTrunk, drTrunk, txtRnNo.getText().toString(), true);
																	shout(SystemOptionDataTable.getOptionValue(mContext, "Import_Seal_No_Different_Message"));
																	break;

																case DialogInterface.BUTTON_NEGATIVE:
																	String strValue = txtCtrl.getText().toString();
																	txtCtrl.setText(txtRnNo.getText().toString());
																	onEditTextTouched(txtCtrl, intRowID, e, pstrTitle);
																	txtCtrl.setText(strValue);
																	break;
															}
														}
													};

													new AlertDialog.Builder(mContext).setMessage(txtRnNo.getText().toString().toUpperCase() + "\n\n" + getString(R.string.The_Seal_Number_entered_is_different_to_that_sent_by_TOPS_Are_you_sure_this_is_correct)).setPositiveButton(getString(R.string.Yes), dialogClickListener).setNegativeButton(getString(R.string.No), dialogClickListener).show();
												}
											} else {
												drTrunk.setPackageSealNumbers(txtRnNo.getText().toString());
												blnSave = true;
											}
											break;

										case R.id.txt_job_cargo_general_gross_weight_actual:

											float fltValue;

											// The current checked weight is passed as the fallback
											// for text that does not parse. The row is still
											// marked changed.
											fltValue = General.tryParseFloat(txtRnNo.getText().toString(), drTrunk.getCheckedWeight());

											drTrunk.setCheckedWeight(fltValue);
											blnSave = true;
											break;

										case R.id.txt_job_cargo_general_volume_actual:

											float fltValue2;

											fltValue2 = General.tryParseFloat(txtRnNo.getText().toString(), drTrunk.getCheckedVolume());

											drTrunk.setCheckedVolume(fltValue2);
											blnSave = true;
											break;

										case R.id.txt_job_cargo_general_packages_actual:

											intValue = General.tryParseInt(txtRnNo.getText().toString(), drTrunk.getCheckedNumberOfPackages());

											drTrunk.setCheckedNumberOfPackages(intValue);
											blnSave = true;
											break;
									}

									// Every direct edit is marked for sync and CHANGED, written,
									// then the view is redrawn.
									if (blnSave) {
										drTrunk.setSyncRequired(true);
										drTrunk.setEditMode(ecsEditMode.CHANGED);
										dtTrunk.update();
										showJobDataByCurrentWaypoint();
									}
								}
							}
						})
						.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Canceled.
							}
						}).create();

				// Shows the keyboard as soon as the dialog opens.
				dlgRnNo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				if (blnShow) {
					dlgRnNo.show();
				}
			}
		}

		return false;
	}

	/**
	 * Only when POD is enabled. The current blob list is passed with add, delete and camera
	 * allowed, and the result returns under request code 1010.
	 */
	public void onAttachPODClicked() {
		if (mblnPODEnabled) {
			Intent intent = new Intent(JobForm.this, AttachmentManagerForm.class);

			intent.putExtra("ArrayList", marrBlobs);
			intent.putExtra("AllowAdd", true);
			intent.putExtra("AllowDelete", true);
			intent.putExtra("AllowCamera", true);

			startActivityForResult(intent, 1010);
		}
	}

	/**
	 * Notifies only when at least one waypoint is expected to incur demurrage.
	 */
	private void demurrageCheck() {
		Vector vctWaypointIDs = General.getDemurrageWaypointIDs(this);

		int intCount = vctWaypointIDs.size();

		if (intCount > 0) {
			notifyDemurrageExpected(new ArrayList<Integer>(vctWaypointIDs));
		}
	}

	/**
	 * Resets every POD field. Seal intact goes back to checked, attachments and the blob are
	 * dropped, both POD buttons are re-enabled, and the POD is flagged changed.
	 */
	@Override
	public void onClearPODClicked() {

		if (mblnPODEnabled) {
			mtxtName.setText("");
			mtxtEmail.setText("");
			mtxtObservations.setText("");
			mchkSealIntact.setChecked(true);

			marrBlobs.clear();
			mbytBlob = null;

			mcmdShowPOD.setEnabled(true);
			mcmdGetPaperPOD.setEnabled(true);
			mblnSignatureIsPOD = false;
			mblnPODChanged = true;

			mcmdShowPOD.setText(getString(R.string.Sign_POD));

			mcmdGetPaperPOD.setText(getString(R.string.Get_Paper_POD));
			setAttachButtonText();
		} else {
			shout(getString(R.string.POD_Cannot_Be_Cleared));
			return;
		}
	}

	/**
	 * Acts only while mblnSignatureIsPOD is false. The paper clear acts only while it is true.
	 * Both share mbytBlob, so the flag decides which clear empties it.
	 */
	@Override
	public void onClearPODSignatureClicked() {
		if (mblnPODEnabled) {
			if (!mblnSignatureIsPOD) {
				mcmdShowPOD.setText(getString(R.string.Sign_POD));

				mcmdShowPOD.setEnabled(true);
				mcmdGetPaperPOD.setEnabled(true);
				mbytBlob = null;
				mblnSignatureIsPOD = false;
				mblnPODChanged = true;
			}
		} else {
			shout(getString(R.string.POD_Cannot_Be_Cleared));
			return;
		}
	}

	@Override
	public void onClearPaperPODClicked() {
		if (mblnPODEnabled) {
			if (mblnSignatureIsPOD) {
				mcmdGetPaperPOD.setText(getString(R.string.Get_Paper_POD));
				mcmdShowPOD.setEnabled(true);
				mcmdGetPaperPOD.setEnabled(true);
				mbytBlob = null;
				mblnSignatureIsPOD = false;
				mblnPODChanged = true;
			}
		} else {
			shout(getString(R.string.POD_Cannot_Be_Cleared));
			return;
		}
	}

	/**
	 * super runs first so child views still get the event. The return value comes from the gesture
	 * detector, not from super.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		super.dispatchTouchEvent(ev);
		return mGestureDetector.onTouchEvent(ev);

	}

}
