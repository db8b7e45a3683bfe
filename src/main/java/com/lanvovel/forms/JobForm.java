/*
 * Drives one assignment on screen. A TabHost holds waypoint pages, job details, cargo, proof of
 * delivery (POD) and, when a REST address is configured, attachments, while a ViewFlipper in the
 * first tab shows one page per distinct stop. Most methods reload the AssignmentDataSet tables by
 * mintAssignmentID, find the current stop from the flipper's displayed child, change every
 * consignment row sharing that stop, and write back with the sync flag set. setControlReferences
 * must run before initialize, which registers the broadcast receivers that onDestroy removes.
 * Routing goes to the TomTom client, TrimbleService or a map URL, and attachment results arrive
 * through RestClientListener.
 */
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
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import androidx.core.content.FileProvider;
import com.lanvovel.Global;
import com.lanvovel.core.services.CopilotDirectResult;
import com.lanvovel.core.services.ITrimbleService;
import com.lanvovel.core.tops.IRestClientListener;
import com.lanvovel.dataobjects.AssignmentDataSet.AssignmentDataTable.AssignmentDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.AssignmentDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet.CargoDataTable.CargoDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.CargoDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet.TrunkDataTable.TrunkDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.TrunkDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet.WaypointDataTable.WaypointDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.WaypointDataTable;
import com.lanvovel.dataobjects.BlobDataTable;
import com.lanvovel.dataobjects.DriverDataTable;
import com.lanvovel.dataobjects.EmailDataTable.EmailDataRow;
import com.lanvovel.dataobjects.EmailDataTable;
import com.lanvovel.dataobjects.MessageDataTable.MessageDataRow;
import com.lanvovel.dataobjects.MessageDataTable;
import com.lanvovel.dataobjects.QAExceptionCodeDataTable;
import com.lanvovel.dataobjects.TimeSheetDataTable;
import com.lanvovel.dataobjects.TrailerDataTable;
import com.lanvovel.dataobjects.TruckDataTable;
import com.lanvovel.forms.AttachmentManagerForm.BlobItem;
import com.lanvovel.listitemadapters.AttachmentListItemAdapter;
import com.lanvovel.services.ApplicationContext;
import com.lanvovel.services.DialogService;
import com.lanvovel.services.FileReader;
import com.lanvovel.services.HazardTranslator;
import com.lanvovel.services.TrimbleService;
import com.lanvovel.tops.RestClient;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobForm extends Form {

	/**
	 * On a JOB_UPDATE broadcast the assignment is reloaded. When its row has gone or carries the
	 * HasUpdate flag, the form closes with RES_JOB_UPDATE so the calling screen learns the job
	 * changed underneath it.
	 */
	private class JobUpdateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.lanvovel.JOB_UPDATE")) {
				AssignmentDataSet.AssignmentDataTable dtAssignment = new AssignmentDataSet.AssignmentDataTable(mContext);
				dtAssignment.fillByAssignmentID(mintAssignmentID);
				// The row count is tested first, so get(0) is only reached when a row exists; a
				// deleted assignment and an updated one both end the form.
				if (dtAssignment.getRowCount() == 0 || (dtAssignment.getRows().get(0).getHasUpdate())) {
					JobForm.this.setResult(Global.RES_JOB_UPDATE);
					finish();
				}
			}
		}
	}

	/**
	 * Forwards the waypoint IDs carried by a DEMURRAGE_EXPECTED broadcast to
	 * notifyDemurrageExpected, which asks the driver once and flags those waypoints.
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
				// The extra is cast without a check, so the sender must put an ArrayList of
				// Integer under this key; a broadcast without the key has already returned above.
				final ArrayList<Integer> intWaypointIDs = (ArrayList<Integer>) extras.get("intWaypointIDs");
				notifyDemurrageExpected(intWaypointIDs);

			}
		}
	}

	/**
	 * Appended as the key query parameter of every location lookup built in httpGetBingLocation.
	 */
	private static final String BING_MAPS_KEY = "YOUR_BING_MAPS_KEY";
	/**
	 * Keys for the saved tab index and flipper page. onSaveInstanceState and initialize spell the
	 * same text as literals, so both places must change together.
	 */
	private final String LAST_TAB = "LAST_TAB";
	private final String LAST_VIEW = "LAST_VIEW";
	/**
	 * Fling thresholds used by GestureListener: a horizontal travel above 120 pixels together with
	 * a horizontal speed above 200 pixels per second turns the waypoint page.
	 */
	private final int SWIPE_MIN_DISTANCE = 120;
	private final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Positions of the tabs in the order setupTabs adds them; TAB_ATTACHMENTS only exists when
	 * restClient is set.
	 */
	private final int TAB_WAYPOINT = 0, TAB_JOB = 1, TAB_CARGO = 2, TAB_POD = 3, TAB_ATTACHMENTS = 4;
	private ProgressDialog mProgressDialog;
	private TabHost mTabHost;
	/**
	 * Read from the AssignmentID intent extra in initialize; every table fill and every write in
	 * the form is keyed on it.
	 */
	private int mintAssignmentID;
	/**
	 * Tab shown before the latest change. onTabChanged updates it only after the navigation
	 * listener has run, so isNavigatingFrom and isNavigatingTo can compare the old and new tabs.
	 */
	private int mintPreviousTab;
	/**
	 * One child per distinct stop, built by showWaypointData; getDisplayedChild is the position
	 * passed to getRowByPositionDistinct throughout.
	 */
	private ViewFlipper mvfWaypoints;
	private GestureDetector mGestureDetector;
	private Animation maniLeftOut;
	private Animation maniRightOut;
	private Animation maniLeftIn;
	private Animation maniRightIn;
	private Context mContext;
	/**
	 * Both receivers are registered in initialize and unregistered in onDestroy.
	 */
	private JobUpdateBroadcastReceiver mReceiver;
	private DemurrageExpectedBroadcastReceiver mDemurrageReceiver;

	// ======================================== //
	// Begin Waypoint control instances
	private TextView mlblArrivalTime;
	private Button mcmdArrived;
	private Button mcmdDeparted;
	/**
	 * The issue buttons take the place of a disabled Arrived or Departed button when QA exception
	 * codes exist; both open the same issue dialog.
	 */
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
	/**
	 * Null until the first REST result arrives; after that, results are appended and bound to the
	 * attachments list.
	 */
	private ArrayList<GetAttachmentResult> mAttachments;
	/**
	 * Re-entry guard for displayAttachments. A call made while a pass is running only sets
	 * pendingDisplayAttachments, and the running pass then runs once more.
	 */
	private boolean displayingAttachments;
	private boolean pendingDisplayAttachments;
	// End POD control instances
	// ======================================== //

	private boolean mblnDemurrageWarning = false;
	/**
	 * From the Optional_Times option; it selects the optional rules for the Arrived and Departed
	 * buttons and gates the two hide flags.
	 */
	private boolean mblnOptionalTimes = false;
	/**
	 * When set, the arrive and depart buttons are hidden and the POD controls stay enabled whether
	 * or not the stop was arrived at.
	 */
	private boolean mblnHideWaypointTimes = false;
	private TextView mlblTimeNow;
	private DigitalClock mclkNow;
	/**
	 * Set from the assignment's end time in showJobDataByWaypointActivityAndAddress before the
	 * cargo views are built, since CanEditContainerNumber and setupCheckedValueView read it.
	 */
	private boolean mblnJobFinished;
	/**
	 * Result of togglePODControlsEnabled for the displayed stop; the attach and clear actions
	 * check it before touching POD state.
	 */
	private boolean mblnPODEnabled = false;
	/**
	 * POD attachments chosen in AttachmentManagerForm; savePOD points each blob row at the stop's
	 * waypoint rows.
	 */
	private ArrayList<AttachmentManagerForm.BlobItem> marrBlobs = new ArrayList<>();
	/**
	 * When set, starting and ending the assignment happen on arrive, depart or last-stop
	 * departure, and the Start and End buttons are never shown.
	 */
	private boolean mblnHideAssignmentTimes = false;
	/**
	 * Bytes of either a drawn signature or a paper POD photo, with mblnSignatureIsPOD telling
	 * which; savePOD stores it as the waypoint's POD signature either way.
	 */
	private byte[] mbytBlob;
	/**
	 * True when mbytBlob holds a paper POD photo and false when it holds a drawn signature,
	 * matching the isSignaturePOD flag read back from the waypoint row.
	 */
	private boolean mblnSignatureIsPOD;
	/**
	 * True once the displayed stop's first consignment carries a POD date, that is once sendPOD
	 * has stored it; while false, departure from a mandatory POD stop is blocked.
	 */
	private boolean mblnPOD;
	/**
	 * Marks unsaved POD edits. The POD text and checkbox handlers set it while the Save POD button
	 * is enabled, and it is acted on when leaving the POD tab, pressing back or saving state.
	 */
	private boolean mblnPODChanged;
	private boolean mblnMandatoryPOD = false;
	/**
	 * Null when the Attached_Documents_URL option is empty. In that case no attachments tab is
	 * added, and upload and download calls return early.
	 */
	private IRestClient restClient;
	private boolean mblnLoadedAttachments = false;
	/**
	 * Odometer entries are limited to 7 characters, so the largest reading is 9999999, which fits
	 * an int.
	 */
	private InputFilter maxOdoLength = new InputFilter.LengthFilter(7);

	/**
	 * TomTom managers obtained in initInterfaces; they stay null when no client is available, and
	 * the routing paths check getTomTomClient first.
	 */
	private LocationManager mLocationManager = null;
	private TripManager mTripManager = null;
	/**
	 * Current position from mCurrentLocationListener, held as longitude then latitude.
	 */
	private Double[] mlonglat = null;
	/**
	 * Geocoded destination held as latitude then longitude, the order in which planTrip passes it
	 * to makeRouteable.
	 */
	private Double[] mdeslonglat = null;
	private GeoCoder mGeoCoder = null;
	private boolean mblnAtLocationAlready = false;
	/**
	 * Trip that clearActiveTrip cancels; set by both trip listeners and cleared after
	 * cancellation.
	 */
	private Trip mTrip = null;

	/**
	 * Number of candidate matches asked of the geocoder; only the first one becomes the
	 * destination.
	 */
	private final Integer maxResults = 5;

	// Clears an already active trip, or plans a new one when none is active
	private Trip.Listener mActiveTripListener = new Trip.Listener() {
		@Override
		public void onTripActive(Trip trip) {
			// Storing the trip first lets clearActiveTrip cancel it. The cancel callback then
			// plans the new trip, so planning always follows the removal of the old trip.
			if (trip != null) {
				mTrip = trip;
				clearActiveTrip();
			} else {
				planTrip();
			}
		}
	};

	/**
	 * Runs after cancelTrip whatever the result, forgets the cancelled trip and plans the route to
	 * mdeslonglat.
	 */
	private Trip.PlanListener mCancelListener = new Trip.PlanListener() {
		@Override
		public void onTripPlanResult(Trip trip, Trip.PlanResult result) {
			mTrip = null;
			planTrip();
		}
	};

	/**
	 * PLAN_OK closes the progress dialog and offers to open the navigation app. Yes launches it
	 * by intent action; No only dismisses. Any other result closes the progress dialog and tells
	 * the user.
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
			} else {
				shout(getString(R.string.Unable_to_plan_trip));
				killProgressDialog();
			}
		}
	};

	/**
	 * Registered with the trip manager in initInterfaces, so mTrip follows whichever trip the
	 * navigation app makes active.
	 */
	private Trip.Listener mTripListener = new Trip.Listener() {
		@Override
		public void onTripActive(Trip trip) {
			mTrip = trip;
		}
	};

	/**
	 * calculateRoute requests the current position and the destination geocode back to back, and
	 * the two answers come through separate listeners in either order.
	 */
	private Routeable.Listener mCurrentLocationListener = new Routeable.Listener() {
		@Override
		public void onRoutable(Routeable routeable) {
			if (routeable != null) {
				mlonglat = new Double[2];
				mlonglat[0] = routeable.getLongitude();
				mlonglat[1] = routeable.getLatitude();
			} else {
				// The progress dialog opened by directToLoadAddress or directToNextWaypoint is
				// closed here because routing cannot continue.
				shout(getString(R.string.Unable_to_geocode_current_location));
				killProgressDialog();
			}
		}
	};

	/**
	 * Receives the geocoder matches for the destination text. An empty list ends routing with a
	 * message; otherwise the first match becomes the destination and the trip chain starts with
	 * getActiveTrip.
	 */
	private Routeable.ListListener mGeoCodeRouteableListener = new Routeable.ListListener() {
		@Override
		public void onRoutable(List<Routeable> list) {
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
				// Only the first match is used, even though up to maxResults are asked for.
				Routeable destination = list.get(0);
				mdeslonglat = new Double[2];
				mdeslonglat[0] = destination.getLatitude();
				mdeslonglat[1] = destination.getLongitude();
				// Trip planning starts only while the at-location flag is clear.
				if (!mblnAtLocationAlready) {
					getActiveTrip();
				}
			}
		}
	};

	/**
	 * Dispatch for the buttons registered in setupEventHandlers; ids not listed fall through and
	 * do nothing.
	 */
	@Override
	public void onButtonClicked(int viewid) {

		switch (viewid) {

			case R.id.cmd_back:

				goBack();
				break;

			// Both issue buttons share one action, because each only shows in place of its own
			// disabled arrive or depart button.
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
	 * The seal checkbox only counts as a POD change while the Save POD button is enabled, so
	 * checks made while the POD is locked are not treated as edits.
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
	 * On finger-up, opens a one-field edit dialog for the touched cargo field, seeded with the
	 * field's trimmed text and set up by field id. Save reloads the trunk, applies the value by
	 * field id and, for the direct cases, writes and refreshes. Container numbers failing the ISO
	 * check and import seal numbers go through a confirm dialog first. Returning false leaves the
	 * touch unconsumed.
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
				// Eleven characters is the length of an ISO container number, which
				// General.isoCheck validates on save.
				InputFilter filter = new InputFilter.LengthFilter(11);
				txtRnNo.setFilters(new InputFilter[]{filter});
				// Copies the value currently on screen, before any edit, to the read-only
				// container number on the POD tab.
				RefreshPODContainerNumber(txtCtrl.getText().toString());
			}

			// The dialog starts from the trimmed text, so leading or trailing blanks in the shown
			// value are dropped on save.
			txt = Editable.Factory.getInstance().newEditable(txtCtrl.getText().toString().trim());

			switch (txtCtrl.getId()) {

				case R.id.txt_job_cargo_container_number:

					break;

				case R.id.txt_job_cargo_container_seal_number:
					InputFilter filter = new InputFilter.LengthFilter(255);
					txtRnNo.setFilters(new InputFilter[]{filter});
					// Mirrors the current seal number to the POD tab, as is done for the container
					// number above.
					RefreshPODSealNumber(txtCtrl.getText().toString());
					break;

				case R.id.txt_job_cargo_general_packages_actual:

					// Packages are whole numbers, so only digits are offered.
					txtRnNo.setInputType(InputType.TYPE_CLASS_NUMBER);
					break;

				case R.id.txt_job_cargo_general_gross_weight_actual:
				case R.id.txt_job_cargo_general_volume_actual:

					// Weight and volume accept a decimal with at most 10 digits before the point
					// and 3 after; both the input filter and the key listener on the dialog's
					// field are given these limits.
					InputFilter[] FilterArray = new InputFilter[1];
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

								// The trunk table is reloaded when Save is pressed rather than
								// when the dialog opened, so values stored meanwhile by other
								// paths are read fresh.
								final AssignmentDataSet.TrunkDataTable dtTrunk = new AssignmentDataSet.TrunkDataTable(mContext);
								dtTrunk.fillByAssignmentID(mintAssignmentID);

								// intRowID is the trunk ID passed when this field was wired in
								// showJobDataByWaypointActivityAndAddress or
								// setupCheckedValueView; if that trunk is no longer present,
								// nothing is saved.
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
											// With Disallow_non_ISO_Container set to "1", an
											// invalid number is refused outright and nothing is
											// stored.
											String ContainerValidationOverride = SystemOptionDataTable.getOptionValue(mContext, "Disallow_non_ISO_Container");
											if (ContainerValidationOverride != null && ContainerValidationOverride.equals("1")) {
												DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
													}
												};
												new AlertDialog.Builder(mContext).setMessage(getString(R.string.A_valid_container_number_must_be_entered_Call_the_office)).setPositiveButton(getString(R.string.OK), dialogClickListener).show();
											} else {
												// Otherwise the driver confirms. The save happens
												// inside the callback, because by the time Yes is
												// pressed the common save below has already run with
												// blnSave false.
												DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														switch (which) {
															case DialogInterface.BUTTON_POSITIVE:
																drTrunk.setContainerNumber(txtRnNo.getText().toString().toUpperCase());
																drTrunk.setSyncRequired(true);
																drTrunk.setEditMode(ecsEditMode.CHANGED);
																dtTrunk.update();
																showJobDataByCurrentWaypoint();
																//Yes button clicked
																break;

															case DialogInterface.BUTTON_NEGATIVE:
																// No reopens the editor with the rejected text: the
																// field briefly holds that text so the recursive
																// call seeds the new dialog with it, then its shown
																// value is put back.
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
											// For imports, an empty stored seal or a typed seal
											// equal to the one sent (ignoring case and surrounding
											// blanks) asks a plain confirmation. A different seal
											// asks a stronger one and, on Yes, reports the change.
											if (drTrunk.getJobTypeID() == Global.JOB_TYPE_IMPORT) {
												if (drTrunk.getPackageSealNumbers().trim().equals("") | (drTrunk.getPackageSealNumbers().trim().toUpperCase().equals(txtRnNo.getText().toString().toUpperCase()))) {
													DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															switch (which) {
																case DialogInterface.BUTTON_POSITIVE:
																	// false marks the seal as confirmed rather than
																	// changed, so setImportTrunkSealNumber queues no
																	// alert message.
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
																	// The message shown comes from the
																	// Import_Seal_No_Different_Message option.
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
												// Non-import seal numbers are stored as typed,
												// without locking or confirmation.
												drTrunk.setPackageSealNumbers(txtRnNo.getText().toString());
												blnSave = true;
											}
											break;

										case R.id.txt_job_cargo_general_gross_weight_actual:

											float fltValue;

											// tryParseFloat is given the current checked weight as
											// its fallback value.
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

											// Same pattern for the package count, with the current
											// checked count as the fallback.
											intValue = General.tryParseInt(txtRnNo.getText().toString(), drTrunk.getCheckedNumberOfPackages());

											drTrunk.setCheckedNumberOfPackages(intValue);
											blnSave = true;
											break;
									}

									// Only the direct cases reach here with blnSave set; the
									// confirmation paths save in their own callbacks.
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

				// Shows the keyboard as soon as the dialog opens, so the driver can type
				// immediately.
				dlgRnNo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				if (blnShow) {
					dlgRnNo.show();
				}
			}
		}

		return false;
	}

	/**
	 * Opens the attachment manager with the current POD attachments. The edited list comes back
	 * under the same ArrayList key in onActivityResult, which then saves the POD.
	 */
	public void onAttachPODClicked() {
		if (mblnPODEnabled) {
			Intent intent = new Intent(JobForm.this, AttachmentManagerForm.class);

			intent.putExtra("ArrayList", marrBlobs);
			intent.putExtra("AllowAdd", true);
			intent.putExtra("AllowDelete", true);
			intent.putExtra("AllowCamera", true);

			startActivityForResult(intent, Global.ACT_ATTACHMENT);
		}
	}

	/**
	 * Asks General which waypoints are close to demurrage and, when any are, puts the same
	 * question as the broadcast path.
	 */
	private void demurrageCheck() {
		Vector vctWaypointIDs = General.getDemurrageWaypointIDs(this);

		int intCount = vctWaypointIDs.size();

		if (intCount > 0) {
			// The raw Vector from General is copied into the ArrayList form that
			// notifyDemurrageExpected shares with the broadcast path.
			notifyDemurrageExpected(new ArrayList<Integer>(vctWaypointIDs));
		}
	}

	/**
	 * Empties every POD input, restores the seal-intact default, drops the attachments and image,
	 * and marks the POD as changed. Nothing is written here; savePOD stores the change later. A
	 * locked POD only gets a message.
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
	 * Clears only a drawn signature; when the held blob is a paper photo the call changes nothing.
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

	/**
	 * Clears only a paper POD photo; a drawn signature is left in place.
	 */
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
	 * Child views receive the event first. The gesture detector then sees every event regardless,
	 * and its verdict is returned while the result of the normal dispatch is dropped.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		super.dispatchTouchEvent(ev);
		return mGestureDetector.onTouchEvent(ev);

	}


	//region event listeners
	private static interface INavigatedListener
	{
		public void Navigated();
	}
	/**
	 * Leaving the POD tab stores pending POD edits, so they are kept when the driver moves
	 * elsewhere.
	 */
	private class NavigatedFromPODListener implements INavigatedListener
	{

		@Override
		public void Navigated()
		{
			if (mblnPODChanged)
			{
				savePOD();
			}
		}
		
	}
	private class NavigatedToPODListener implements INavigatedListener
	{
		@Override
		public void Navigated()
		{
			// Switching back re-enters onTabChanged while mintPreviousTab still names the tab
			// being returned to. That nested change matches no listener, and both index updates
			// leave mintPreviousTab on the restored tab.
			if(isCurrentWaypointMissingSealOrContainerNumber())
			{
				// navigate back to the same tab as we came
				mTabHost.setCurrentTab(mintPreviousTab);

				//Notify driver that they can't navigate to the POD because the seal or container number is missing.
				displayMissingContainerSealNumberDialog();
			}
		}		
	}
	/**
	 * Entering the attachments tab redraws the list from mAttachments; nothing is fetched here.
	 */
	private class NavigatedToAttachmentsListener implements INavigatedListener
	{
		@Override
		public void Navigated() {
			//Fetch and display the job attachments
			displayAttachments();
		}
	}

	/**
	 * Keeps the read-only container field on the POD tab in step with the cargo tab;
	 * RefreshPODSealNumber does the same for the seal.
	 */
	private void RefreshPODContainerNumber(String containerNumber)
	{
		mtxtPODContainerNumber.setText(containerNumber);
	}

	private void RefreshPODSealNumber(String sealNumber)
	{
		mtxtPODSealNumber.setText(sealNumber);
	}

	/**
	 * Stores the seal number and locks it, so the mandatory seal check stops asking and the field
	 * becomes read-only, then refreshes the screen. The number is also recorded in the POD
	 * observations of the delivery waypoint with journey order 2. When the driver entered a
	 * different seal, one outgoing alert message is queued.
	 */
	private void setImportTrunkSealNumber(TrunkDataTable trunkDataTable, TrunkDataRow rowTrunk, String strSealNumber, boolean isChangedByDriver)
	{
		rowTrunk.setPackageSealNumbers(strSealNumber);
		rowTrunk.setPackageSealNumbersLocked(true);
		rowTrunk.setSyncRequired(true);
		rowTrunk.setEditMode(ecsEditMode.CHANGED);
		trunkDataTable.update();

		showJobDataByCurrentWaypoint();

		WaypointDataTable waypointDataTable = new WaypointDataTable(mContext);
		waypointDataTable.fillByAssignmentID(mintAssignmentID);
		for(WaypointDataRow rowWaypoint: waypointDataTable.getRows())
		{
			// Only the stop with journey order 2 that is a delivery gets the note; other waypoints
			// are untouched, though all are written back below.
			if (rowWaypoint.getJourneyOrder() == 2)
			{
				if (rowWaypoint.getWaypointActivityID() == Global.WAYPOINT_ACTIVITY_DEL)
				{
					// This replaces any observations already stored on that waypoint.
					rowWaypoint.setPODObservations(
							getString(R.string.Driver_entered_seal_number) + " = " + rowTrunk.getPackageSealNumbers());
					rowWaypoint.setEditMode(ecsEditMode.CHANGED);
					rowWaypoint.setSyncRequired(true);
				}
			}
		}
		waypointDataTable.update();

		// A seal that matches the one sent, or one entered where none was sent, ends here without
		// any message.
		if (!isChangedByDriver) return;

		String strBranchCode = DriverDataTable.getDriverBranchCode(this, Global.getUserID(this));
		EmailDataTable emailTable = new EmailDataTable(mContext);
		emailTable.fillByBranchCode(strBranchCode);
		//Only the first recipient of the branch receives the message
		for (EmailDataRow rowEmail : emailTable.getRows()) {
			MessageDataTable messageTable = new MessageDataTable(mContext);
			MessageDataRow row = messageTable.newRow();
			// The queued row is stamped in the database date format, marked outgoing, and
			// addressed to the branch email.
			row.setDateTime(Global.dbDateFormat.format(new Date()));
			row.setDirection(Global.MSG_DIR_OUT);
			row.setInterlocutor(rowEmail.getEmail());
			row.setMessage(getString(R.string.Seal_number_difference_alert_Job_number_)
					+ " " + rowTrunk.getTrunkNumber() + " " + getString(R.string._has_had_a_seal_number_entered_by_the_driver));
			row.setProcessed("");
			row.setDriver(Global.getUserID(mContext));
			row.setEditMode(ecsEditMode.CHANGED);
			messageTable.addRow(row);

			messageTable.update();
			break;
		}
	}

	/**
	 * Applies the button text colour to each tab title found; the waypoint tab's invisible
	 * indicator may have no title view, which the null check skips.
	 */
	private void setTabHostTabColor(TabHost tabs)
	{
		if (tabs == null)
		{
			return;
		}
		
		for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
			TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			if(tv != null)
			{
				tv.setTextColor(getResources().getColor(R.color.ButtonText));
			}
		}
	}
	
	/**
	 * Picks the options menu for the selected tab: the waypoint and POD tabs have their own, while
	 * job, cargo and attachments share the default.
	 */
	private void updateTabMenu()
	{
		int intSelectedTab = mTabHost.getCurrentTab();
		switch(intSelectedTab)
		{
			case TAB_WAYPOINT:
				setMenuVariant(ecsMenuVariant.WAYPOINT);
				break;
			case TAB_POD:
				setMenuVariant(ecsMenuVariant.POD);
				break;
			default:
				setMenuVariant(ecsMenuVariant.DEFAULT);
				break;
		}
	}
	
	/**
	 * Decides whether entering the POD tab must be refused. It returns true only when some export
	 * trunk at the displayed stop lacks a container number or a seal number. A missing assignment,
	 * general haulage, no displayed stop or no matching rows all allow entry.
	 */
	private boolean isCurrentWaypointMissingSealOrContainerNumber()
	{
		// Assignments of haulage type 9 never block navigation to the POD tab.
		AssignmentDataSet ds = new AssignmentDataSet(mContext);
		ds.fillByAssignmentID(mintAssignmentID);
		AssignmentDataRow rowAssignment = ds.getAssignmentDataTable().getRowByAssignmentID(mintAssignmentID);
		if(rowAssignment == null)
		{
			return false;
		}
		if(rowAssignment.getHaulageTypeID() == Global.HAULAGE_TYPE_GENERAL)
			return false;

		int intWaypointPosition = mvfWaypoints.getDisplayedChild(); // Position of the currently viewed waypoint


		WaypointDataRow rowCurrentWaypoint = null;
		TrunkDataRow rowTrunk = null;

		WaypointDataTable tblWaypoint = ds.getWaypointDataTable();
		// The flipper's displayed child is the stop's distinct position.
		rowCurrentWaypoint = tblWaypoint.getRowByPositionDistinct(intWaypointPosition);

		if(rowCurrentWaypoint == null)
		{
			// Without a current waypoint, just allow them to navigate
			return false;
		}
		TrunkDataTable tblTrunk = ds.getTrunkDataTable();

		Vector<WaypointDataRow> vctWaypoints = tblWaypoint.getRowsByActivityAndFullAddress(
				intWaypointPosition,
				rowCurrentWaypoint.getWaypointActivityID(),
				rowCurrentWaypoint.getFullAddress());
		if(vctWaypoints == null)
			return false;

		for(WaypointDataRow rowWaypoint : vctWaypoints)
		{
			rowTrunk = tblTrunk.getRowByTrunkID(rowWaypoint.getTrunkID());
			// Only export trunks are checked; import and reposition trunks, and trunks not found,
			// never block.
			if(rowTrunk != null && rowTrunk.getJobTypeID() == Global.JOB_TYPE_EXPORT)
			{
				// Do both the seal and container numbers have input?
				boolean blnContainerNumberIsEmpty = rowTrunk.getContainerNumber().trim().equals("");
				boolean blnSealNumbersIsEmpty = rowTrunk.getPackageSealNumbers().trim().equals("");

				//If either fields in the current waypoint are empty then return true
				if(blnContainerNumberIsEmpty || blnSealNumbersIsEmpty)
				{
					return true;
				}
			}
		}

		return false;
	}
	
    /**
     * FileExplorerForm returns the chosen file under the Path extra, which is handled as
     * ACT_ADD_JOB_ATTACHMENT.
     */
    private void onAddJobAttachmentClicked() {
		Intent intent = new Intent(JobForm.this, FileExplorerForm.class);
		startActivityForResult(intent, Global.ACT_ADD_JOB_ATTACHMENT);				
    }

    /**
     * CameraForm returns the saved picture's path, which is handled as ACT_ADD_JOB_CAMERA_IMAGE.
     */
    private void onAddJobCameraImageClicked() {
		Intent intent = new Intent(JobForm.this, CameraForm.class);
		startActivityForResult(intent, Global.ACT_ADD_JOB_CAMERA_IMAGE);
    }

    private void onQAClicked() {
        displayIssueDialog();
    }

	/**
	 * Called by the TabHost listener set in setupTabs, including when code calls setCurrentTab.
	 */
	public void onTabChanged()
	{
		updateTabMenu();
		INavigatedListener listener = createNavigatedListener();
		
		if (listener != null)
		{
			listener.Navigated();
		}
		// Updated after the listener, which may send the driver back to mintPreviousTab.
		updatePreviousTabIndex();
	}
	
	/**
	 * Leaving the POD tab is tested first, so a move from POD straight to attachments saves the
	 * POD but does not redraw the attachments list.
	 */
	private INavigatedListener createNavigatedListener()
	{
		if (isNavigatingFrom(TAB_POD))
		{
			return new NavigatedFromPODListener();
		} else if (isNavigatingTo(TAB_POD))
		{
			return new NavigatedToPODListener();
		} else if(isNavigatingTo(TAB_ATTACHMENTS))
		{
			return new NavigatedToAttachmentsListener();
		} else
		{
			return null;
		}
	}
	
	private void updatePreviousTabIndex()
	{
		mintPreviousTab = mTabHost.getCurrentTab();
	}
	
	/**
	 * Example: previous tab 3 and current tab 1 give true for index 3.
	 */
	private boolean isNavigatingFrom(int index)
	{
		return (mTabHost.getCurrentTab() != index) & (mintPreviousTab == index);
	}
	
	/**
	 * Example: previous tab 1 and current tab 3 give true for index 3; reselecting the same tab
	 * gives false.
	 */
	private boolean isNavigatingTo(int index)
	{
		return (mTabHost.getCurrentTab() == index) & (mintPreviousTab != index);
	}
	
	/**
	 * With no Attached_Documents_URL, restClient stays null and setupTabs, which must run
	 * afterwards, leaves out the attachments tab. Otherwise the loading wheel is shown and
	 * authentication starts with the CCC_ID option; AuthenticateComplete then downloads the job's
	 * attachments.
	 */
	private void initializeRestClient()
	{
		String strTopsUrl = SystemOptionDataTable.getOptionValue(this, "Attached_Documents_URL");
		if (strTopsUrl == null || strTopsUrl.equals(""))
		{
			restClient = null;
		} else
		{
			showAttachmentsLoadingWheel();

			restClient = RestClient.getInstance(mContext, new RestClientListener(), 
					SystemOptionDataTable.getOptionValue(this, "Attached_Documents_URL"));
			// Authentication is asynchronous, and its result arrives in RestClientListener.
			restClient.Authenticate(SystemOptionDataTable.getOptionValue(this, "CCC_ID"));
		}
	}

	/**
	 * Builds the form in a fixed order: options, REST client, tabs, data, receivers, animations,
	 * restored or default state, demurrage check, and last the navigation interfaces.
	 */
	@Override
	public void initialize(Bundle savedInstanceState) {
		try
		{
			mContext = this;
			// A missing extras bundle throws and is caught below, closing the form; a missing key
			// reads as 0.
			mintAssignmentID = getIntent().getExtras().getInt("AssignmentID");

			// Get Email addresses
			String branchCode = DriverDataTable.getDriverBranchCode(this, Global.getUserID(this));
			EmailDataTable driver_email_addresses = new EmailDataTable(this);
			driver_email_addresses.fillByBranchCode(branchCode);
			General.SpinnerItem[] spinnerItems = driver_email_addresses.getSpinnerItemArray();
			mtxtEmail.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, 
					spinnerItems));

			// The option text is parsed as an int with 0 as the fallback and then turned into a
			// flag, so a missing or non-numeric option means optional times are off.
			String strOptionalTimes = SystemOptionDataTable.getOptionValue(this, "Optional_Times");			
			mblnOptionalTimes = General.getBooleanFromInt(General.tryParseInt(strOptionalTimes, 0) );
			if(mblnOptionalTimes)
			{
				//Set whether or not waypoint and assignment times should be shown or hidden

				mblnHideWaypointTimes = General.getBooleanFromInt(General.tryParseInt(SystemOptionDataTable.getOptionValue(this, "Hide_Waypoint_Times"), 0));
				mblnHideAssignmentTimes = General.getBooleanFromInt(General.tryParseInt(SystemOptionDataTable.getOptionValue(this, "Hide_Assignment_Times"), 0));			
			}
			else
			{
				// Without optional times the hide options are ignored, so arrive, depart, start
				// and end always show.
				mblnHideWaypointTimes = false;
				mblnHideAssignmentTimes = false;
			}
			
			//Initialize the rest client
			initializeRestClient();

			hideAllAttachmentsViews();

			// setupTabs must follow initializeRestClient, and showData must follow setupTabs
			// because it finds the flipper inside mTabHost.
			setupTabs();

			// Display assignment objects
			showData();

			//listen for job updates
			IntentFilter the_filter = new IntentFilter("com.lanvovel.JOB_UPDATE");
			mReceiver = new JobUpdateBroadcastReceiver();
			// From TIRAMISU on, the receiver is registered as not exported, so broadcasts from
			// other apps do not reach it; older versions have no such flag.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				registerReceiver(mReceiver,  the_filter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				registerReceiver(mReceiver,  the_filter);	
			}
			
			//demurrage notification
			IntentFilter demurrageExpectedIntentFilter = new IntentFilter("com.lanvovel.DEMURRAGE_EXPECTED");
			mDemurrageReceiver = new DemurrageExpectedBroadcastReceiver();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				registerReceiver(mDemurrageReceiver, demurrageExpectedIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				registerReceiver(mDemurrageReceiver, demurrageExpectedIntentFilter);	
			}
			
			// animations for flipping between waypoints
			maniLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
			maniLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
			maniRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
			maniRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
			
			// Fed every touch by dispatchTouchEvent.
			mGestureDetector = new GestureDetector(this, new GestureListener());
			
			// After recreation the tab and page are restored and the buttons recomputed for the
			// restored page; setCurrentTab also fires onTabChanged.
			if(savedInstanceState != null)
			{
				if(savedInstanceState.containsKey("LAST_TAB") & (mTabHost != null))
				{
					mTabHost.setCurrentTab(savedInstanceState.getInt("LAST_TAB"));
				}
				if(savedInstanceState.containsKey("LAST_VIEW") & (mvfWaypoints != null))
				{
					mvfWaypoints.setDisplayedChild( savedInstanceState.getInt("LAST_VIEW") );
				}
				toggleWaypointButtonsEnabled();
			}
			else
			{
				// By default always show the waypoint tab.
				mTabHost.setCurrentTab(TAB_WAYPOINT);
				setMenuVariant(ecsMenuVariant.WAYPOINT);
			}
			
			// Check if the job is approaching demurrage
			demurrageCheck();
			
			initInterfaces();	

		}
		catch(Exception e)
		{
			// A job that cannot be set up is closed rather than shown half set up.
			General.logError(mContext, e, "JobForm", "initialize");
			shout(getString(R.string.Unable_to_open_job));
			finish();
		}
	}

	/**
	 * Label for the attachments tab: the FILES string, with the count in brackets once any
	 * attachments are known. For example, three results give FILES (3).
	 */
	private String getAttachmentsTabIndicator()
	{
		//The string we are building
		final String tabName = getString(R.string.FILES);
		String tabIndicator = tabName;

		if (mAttachments == null)
		{
			//ArrayList of attachments is null
			return tabIndicator;
		} else if (mAttachments.size() == 0)
		{
			//There are no attachments
			return tabIndicator;
		} else
		{
			//We have at least one attachment
			tabIndicator = tabName + " (" + mAttachments.size() + ")";
			return tabIndicator;
		}
	}
	
	/**
	 * The tabs are added in a fixed order: 0 waypoints, 1 job, 2 cargo, 3 POD, 4 attachments. The
	 * TAB_ indices in updateTabMenu, createNavigatedListener, onBackPressed and
	 * onSaveInstanceState depend on this order.
	 */
	private void setupTabs()
	{
		//Sets up all of the tabs
		try
		{
			mTabHost = (TabHost)findViewById(R.id.th_job);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		if(mTabHost != null)
		{
			mTabHost.setup();

			//Add Waypoints Tab
			TabSpec waypointTab = mTabHost.newTabSpec("WaypointTab");
			// The waypoint tab gets an invisible indicator; it is reached by default, by restored
			// state and by the back button rather than by tapping.
			waypointTab.setIndicator(createInvisibleTabView(this, ""));
			waypointTab.setContent(R.id.tab_job_waypoints);
			mTabHost.addTab(waypointTab);

			// Job Tab
			TabSpec jobTab = mTabHost.newTabSpec("JobTab");
			jobTab.setIndicator(getString(R.string.Jobs));
			jobTab.setContent(R.id.tab_job_job);
			mTabHost.addTab(jobTab);

			// Cargo Tab
			TabSpec cargoTab = mTabHost.newTabSpec("CargoTab");
			cargoTab.setIndicator(getString(R.string.Cargo));
			cargoTab.setContent(R.id.tab_job_cargo);
			mTabHost.addTab(cargoTab);

			// POD Tab
			TabSpec podTab = mTabHost.newTabSpec("PODTab");
			podTab.setIndicator(getString(R.string.POD));
			podTab.setContent(R.id.tab_job_pod);
			mTabHost.addTab(podTab);
			
			//Is accessing REST interface enabled?
			if (restClient != null)
			{
				//Attachments Tab
				TabSpec attachmentTab = mTabHost.newTabSpec("AttachmentTab");
				attachmentTab.setIndicator(getAttachmentsTabIndicator());
				attachmentTab.setContent(R.id.tab_job_attachments);
				mTabHost.addTab(attachmentTab);
			} 

			// The listener also fires for setCurrentTab calls made in code, such as those in
			// onBackPressed and NavigatedToPODListener.
			mTabHost.setOnTabChangedListener(new OnTabChangeListener() {

				@Override
				public void onTabChanged(String tabId) {
					JobForm.this.onTabChanged();
				}
			});
			setTabHostTabColor(mTabHost);
		}
	}
	
	/**
	 * Uploads the chosen file to the job through restClient after showing the wheel. The outcome
	 * arrives in AddAttachmentToAssignmentComplete, which adds it to the list.
	 */
	private void onJobAttachmentSelected(String filePath)
	{
		if(filePath == null || filePath.equals(""))
		{
			return;
		}

		if (restClient == null)
		{
			return;
		}

		showAttachmentsLoadingWheel();

		restClient.AddAttachmentToAssignment(mintAssignmentID, filePath);
	}
	
	/**
	 * Uploads a picture taken for the job files; an empty name, empty bytes or no REST client drop
	 * it silently.
	 */
	private void onJobCameraImageTaken(String fileName, byte[] imageBytes)
	{
		if(fileName == null || fileName.equals(""))
			return;
		if(imageBytes == null || imageBytes.length == 0)
			return;

		if (restClient == null)
		{
			return;
		}
		
		showAttachmentsLoadingWheel();
		restClient.AddAttachmentToAssignment(mintAssignmentID, fileName, imageBytes);
	}
	
	/**
	 * Handles results in two passes, first by request code and then by result code, so every
	 * result goes through both switches. Paper POD photos and signatures are recognised by their
	 * result codes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch(requestCode)
		{
			// After a defect report the start check is repeated. Only when it passes are the
			// buttons recomputed, since toggleWaypointButtonsEnabled opens the defect report
			// whenever the check still fails.
			case Global.ACT_NEW_DEFECTREPORT:

				//show next job start form if required.
				if(General.isDefectJobStartCheckRequired(this))
				{
					//Display dialog that tells user they must do a defect report before the job is started.
					shout(getString(R.string.DEFECT_REPORT_MISSING_WARNING_JOB_START));
				}
				else
				{
					//start the data push service
					ApplicationContext.getInstance().getDataPushService().startService(mContext);

					//Make the waypoint buttons visible and enable them.
					toggleWaypointButtonsEnabled();
				}

				break;

			case Global.ACT_ADD_JOB_ATTACHMENT:
				// A cancelled file picker returns no data, and nothing is uploaded.
				if (data != null)
				{
					//Get the path to the chosen file
					String strFilePath = data.getStringExtra("Path");
					onJobAttachmentSelected(strFilePath);
				}
				break;

			case Global.ACT_ADD_JOB_CAMERA_IMAGE:
				if (data != null)
				{
					// CameraForm hands back the path of the picture it wrote.
					String strPath = data.getStringExtra("Path");
					// The picture is read back from the path CameraForm saved, and the upload uses
					// the file name without its folders.
					byte[] blobImage = FileReader.getInstance(mContext).getFileBytesByFullPath(strPath);

					onJobCameraImageTaken(new File(strPath).getName(), blobImage);
				}
				break;

			case Global.ACT_ATTACHMENT:
				if (data != null)
				{
					// The returned list replaces marrBlobs, and savePOD immediately points its
					// blobs at the stop's waypoint rows.
					if(data.getExtras().containsKey("ArrayList"))
					{
						marrBlobs = data.getExtras().getParcelableArrayList("ArrayList");
						savePOD();
						setAttachButtonText();
					}
				}
			    break;
		}
		
		//Checks the resultCode and does something depending on its value.
		switch(resultCode)
		{
			case Global.RES_PICTURE_TAKEN:
				// Only the paper POD photo (1011) is a POD; a job-files picture (1015) also ends with 1004.
				if(data != null && requestCode == Global.ACT_CAMERA)
				{
					if(data.getExtras().containsKey("Path"))
					{
						String filePath = data.getExtras().getString("Path");
						byte[] arrFileBytes = FileReader.getInstance(mContext).getFileBytesByFullPath(filePath);
						
						//We have all of the bytes from selected file
						if(arrFileBytes != null && arrFileBytes.length > 0)
						{
							// A paper photo makes the signature button unavailable; the two kinds
							// exclude each other, as togglePODControlsEnabled also enforces.
							mbytBlob = arrFileBytes;
							mblnSignatureIsPOD = true;
							mblnPODChanged = true;
							savePOD();
							
							//Update button text
							mcmdGetPaperPOD.setText(getString(R.string.View_Paper_POD));
							mcmdShowPOD.setEnabled(false);
						}
					}		
				}
				break;
				
			case Global.RES_SIGNATURE_TAKEN:
				if(data != null)
				{
					if(data.getExtras().containsKey("BLOB"))
					{		
						//Set the Blob and Blob type variables
						mbytBlob = data.getByteArrayExtra("BLOB");
						mblnSignatureIsPOD = false;
						mblnPODChanged = true;
						
						//Save the POD information
						savePOD();
						
						//Update Button Text
						mcmdShowPOD.setText(getString(R.string.View_Signature));
						mcmdGetPaperPOD.setEnabled(false);
					}
				}
				break;
		}
	}
	
	/**
	 * Shows the POD attachment count on the Attach button, for example Attach (2) for two items; a
	 * null or empty list shows the plain label.
	 */
	private void setAttachButtonText() 
	{
		if(mcmdAttach != null)
		{
			if(marrBlobs != null)
			{
				if(marrBlobs.size() != 0)
				{
					mcmdAttach.setText(getString(R.string.Attach) + " (" + marrBlobs.size() + ")");
				}
				else
				{
					mcmdAttach.setText(getString(R.string.Attach));	
				}
			}
			else
			{
				mcmdAttach.setText(getString(R.string.Attach));
			}
		}		
	}

	/**
	 * Back steps through tabs before leaving the form. Nothing happens when the TabHost was never
	 * found.
	 */
	@Override
	public void onBackPressed() 
	{
		if(mTabHost != null)
		{
			//If the image on the POD Form hasn't been saved and the driver has made changes
			//then the changes should be saved when the user hits the back button
			
			if(mblnPODChanged & mTabHost.getCurrentTab() == TAB_POD)
			{
				// Unsaved POD edits are stored first. The flag is cleared before the recursive
				// call, so the second pass switches to the waypoint tab and
				// NavigatedFromPODListener finds nothing left to save.
				savePOD();
				mblnPODChanged = false;
				showJobDataByCurrentWaypoint();

				//handle the back press again now that the POD is saved
				onBackPressed();
			}	
			else if(mTabHost.getCurrentTab() != TAB_WAYPOINT)
			{
				// The tab change fires onTabChanged, so leaving the POD tab by this route also
				// stores pending edits.
				mTabHost.setCurrentTab(TAB_WAYPOINT);
			}
			else
			{
				// return to previous screen
				super.onBackPressed();
			}
			
		}
	}

	/**
	 * unregisterReceiver throws for a receiver that is not registered; here that error is only
	 * logged.
	 */
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		if(mReceiver != null)
		{
			try
			{
				unregisterReceiver(mReceiver);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		if(mDemurrageReceiver != null)
		{
			try
			{
				unregisterReceiver(mDemurrageReceiver);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores the tab and page that initialize reads back, and stores pending POD edits when the
	 * POD tab is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		if(mTabHost != null)
			outState.putInt("LAST_TAB", mTabHost.getCurrentTab());
		if(mvfWaypoints != null)
			outState.putInt("LAST_VIEW", mvfWaypoints.getDisplayedChild());

		if((mTabHost != null) && (mTabHost.getCurrentTab() == TAB_POD))// POD tab
		{
			if(mblnPODChanged)
			{
				savePOD();
				mblnPODChanged = false;
			}
		}


		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Fetches the job's attachment list; results are appended to mAttachments in
	 * GetAttachmentsByAssignmentComplete.
	 */
	private void downloadJobAttachments()
	{
		//Enables accessing REST interface
		if (restClient != null)
		{
			showAttachmentsLoadingWheel();
			restClient.GetAttachmentsByAssignment(mintAssignmentID);
		}
	}
	
	/**
	 * Each attachments state starts from all six views hidden and then reveals only its own, so
	 * one state shows at a time.
	 */
	private void hideAllAttachmentsViews()
	{
		findViewById(R.id.job_attachments_progress).setVisibility(View.GONE);
		findViewById(R.id.job_attachments_list).setVisibility(View.GONE);
		findViewById(R.id.cmd_job_add_attachment).setVisibility(View.GONE);
		findViewById(R.id.cmd_job_add_camera_image).setVisibility(View.GONE);
		findViewById(R.id.job_attachments_tops_web_access_error).setVisibility(View.GONE);
		findViewById(R.id.job_attachments_tops_web_auth_error).setVisibility(View.GONE);
	}
	
	private void showAttachmentsLoadingWheel()
	{		
		hideAllAttachmentsViews();
		findViewById(R.id.job_attachments_progress).setVisibility(View.VISIBLE);
	}
	
	private void hideAttachmentsLoadingWheel()
	{
		findViewById(R.id.job_attachments_progress).setVisibility(View.GONE);
	}

    /**
     * The clicked position indexes mAttachments directly, which lines up because the adapter is
     * built from the same list in the same order. The download path result then opens the file.
     */
    private class AttachmentItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long itemID) {
            GetAttachmentResult attachment = mAttachments.get(position);

            if (attachment == null) return;

            if (restClient != null) {

                showAttachmentsLoadingWheel();

                restClient.GetAttachmentDownloadPath(attachment);
            }
        }
    }
    /**
     * List state: the list plus the add-file and camera buttons.
     */
    private void showAttachmentsListView(){

        hideAllAttachmentsViews();

        findViewById(R.id.job_attachments_list).setVisibility(View.VISIBLE);
        findViewById(R.id.cmd_job_add_attachment).setVisibility(View.VISIBLE);
        findViewById(R.id.cmd_job_add_camera_image).setVisibility(View.VISIBLE);
    }
    /**
     * Authentication failed; only the auth error message shows, and adding files is not offered.
     */
    private void showAttachmentsAuthError(){

        hideAllAttachmentsViews();

        findViewById(R.id.job_attachments_tops_web_auth_error).setVisibility(View.VISIBLE);
    }
    private void showAttachmentsAccessError(){
        hideAllAttachmentsViews();

        findViewById(R.id.job_attachments_tops_web_access_error).setVisibility(View.VISIBLE);

    }
    /**
     * Redraws the list when attachments are known. While mAttachments is still null nothing
     * changes, so the loading wheel or error view stays. A nested call during a pass is deferred
     * and run once after it.
     */
    public void displayAttachments() {

        if (displayingAttachments){
            pendingDisplayAttachments = true;
            return;
        }
        displayingAttachments = true;

        if (mAttachments != null) {

            showAttachmentsLoadingWheel();

            bindAttachmentsToListView();

            showAttachmentsListView();
        }
        displayingAttachments = false;
        if (pendingDisplayAttachments){
            pendingDisplayAttachments = false;
            displayAttachments();
        }

    }

    /**
     * Binds a snapshot array of mAttachments to the list and refreshes the tab label with the
     * count. It is only called with mAttachments non-null, which requires a REST client and so an
     * attachments tab.
     */
    private void bindAttachmentsToListView() {

        GetAttachmentResult[] arrAttachments = new GetAttachmentResult[mAttachments.size()];

        arrAttachments = mAttachments.toArray(arrAttachments);



        ListView listView = (ListView)findViewById(R.id.job_attachments_list);

        AttachmentListItemAdapter adapter = new AttachmentListItemAdapter(this
                , arrAttachments);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AttachmentItemClickListener());

        // Child 1 of the tab's indicator view is taken as its label text.
        ViewGroup viewGroup = (ViewGroup)mTabHost.getTabWidget().getChildTabViewAt(TAB_ATTACHMENTS);

        TextView textView = (TextView)viewGroup.getChildAt(1);

        textView.setText(getAttachmentsTabIndicator());
    }

    /**
     * savePOD writes the inputs, sendPOD stamps and validates them and offers departure, and then
     * the job and cargo tabs are rebuilt.
     */
    private void onSavePODClicked() {

        savePOD();
        sendPOD();

        // refresh job behind
        showJobDataByCurrentWaypoint();

    }

    /**
     * Refreshes everything tied to the displayed stop; the scroll is posted so it runs after the
     * new page is laid out.
     */
    private void onSelectedWaypointChanged() {
        // scroll view to top on waypoint change
        final ScrollView scrJob = (ScrollView)findViewById(R.id.sv_job_waypoints);
        scrJob.post(new Runnable() {
            public void run() {
                scrJob.fullScroll(View.FOCUS_UP);
            }
        });
        showJobDataByCurrentWaypoint();
        toggleWaypointButtonsEnabled();
    }

    /**
     * Before the assignment begins, the Arrived button doubles as Start, so its caption decides
     * the action: the Arrived caption records an arrival, and anything else starts the assignment.
     */
    private void onWaypointArrivedClicked() {

        boolean blnSkip = false;


        AssignmentDataSet.WaypointDataTable drWaypoint = new AssignmentDataSet.WaypointDataTable(mContext);
        AssignmentDataSet.AssignmentDataTable table = new AssignmentDataSet.AssignmentDataTable(mContext);
        table.fillByAssignmentID(mintAssignmentID);

        AssignmentDataSet.AssignmentDataTable.AssignmentDataRow drAssignment = table.getRowByAssignmentID(mintAssignmentID);

        // With assignment times hidden there is no Start button, so the first arrival starts an
        // unstarted assignment, which asks for the odometer.
        if ( mblnHideAssignmentTimes){
            if ( drAssignment != null){
                if (drAssignment.getStartDateTime().equals("")){
                    setAssignmentStarted();
                }
            }
        }

        if (mcmdArrived.getText().toString().equals(getString(R.string.Arrived))) {
            // With optional times, an arrival that would pass over earlier stops first asks the
            // driver; Yes in that dialog records the arrival with the passed stops marked skipped.
            blnSkip = General.allowOptionalTimes(mContext)
                    && AssignmentDataSet.WaypointDataTable.waypointArrivalWillCauseSkip(mContext
                    , mintAssignmentID
                    , mvfWaypoints.getDisplayedChild());

            if (blnSkip) {
                displayWaypointSkipNotification();
            }

            if (blnSkip == false)
                setCurrentWaypointArrived(false);
            // else
            // do nothing, wait for userinput
        } else
            setAssignmentStarted();
    }

    /**
     * A trailer is required only at load stops, only when the mandatory trailer option is on, and
     * only when the assignment has no trailer, shown as ID 0.
     */
    private boolean isMandatoryTrailerNotificationRequired(AssignmentDataSet.WaypointDataTable.WaypointDataRow currentWaypointRow, AssignmentDataSet.AssignmentDataTable.AssignmentDataRow currentAssignmentRow) {
        return (General.isTrailerMandatory(mContext)
                && isCurrentWaypointLoad(currentWaypointRow)
                && currentAssignmentRow.getTrailerID() == 0);
    }
    /**
     * A container number must be entered at the load stop of a container assignment before
     * departing.
     */
    private boolean isMandatoryContainerNumberNotificationRequired(
            AssignmentDataSet.WaypointDataTable.WaypointDataRow currentWaypointRow
            , AssignmentDataSet.AssignmentDataTable.AssignmentDataRow currentAssignmentRow
            , String txtContainerNumberText) {
        return (isCurrentWaypointLoad(currentWaypointRow)
                && isAssignmentContainer(currentAssignmentRow)
                && isStringEmpty(txtContainerNumberText));
    }

    /**
     * Null and whitespace-only text both count as empty; for example, "  " gives true.
     */
    private boolean isStringEmpty(String txtContainerNumberText) {
        return txtContainerNumberText == null || txtContainerNumberText.trim().length() == 0;
    }

    private boolean isAssignmentContainer(AssignmentDataSet.AssignmentDataTable.AssignmentDataRow currentAssignmentRow) {
        // haulage type 7 is container haulage
        return currentAssignmentRow != null
                && currentAssignmentRow.getHaulageTypeID() == Global.HAULAGE_TYPE_CONTAINER;
    }

    private boolean isCurrentWaypointLoad(AssignmentDataSet.WaypointDataTable.WaypointDataRow currentWaypointRow) {
        // waypoint activity 1 is a load
        return currentWaypointRow != null
                && currentWaypointRow.getWaypointActivityID() == Global.WAYPOINT_ACTIVITY_LOAD;
    }

    /**
     * Runs every mandatory check before a departure or end, each showing its own dialog, so
     * several may appear together; any failure stops here. The same button ends the assignment
     * once its caption reads End.
     */
    private void onWaypointDepartedClicked() {
        AssignmentDataSet.AssignmentDataTable table = new AssignmentDataSet.AssignmentDataTable(mContext);
        // Takes the container number from the first matching field in the cargo tab, which is the
        // first consignment's view.
        EditText txtContainerNumber =  (EditText)findViewById(R.id.txt_job_cargo_container_number);

        String strContainer = null;
        if ( txtContainerNumber != null)
            strContainer = txtContainerNumber.getText().toString();

        AssignmentDataSet.WaypointDataTable dtWaypoint = new AssignmentDataSet.WaypointDataTable(mContext);
        table.fillByAssignmentID(mintAssignmentID);
        dtWaypoint.fillByAssignmentID(mintAssignmentID);
        AssignmentDataSet.TrunkDataTable dtTrunk = new AssignmentDataSet.TrunkDataTable(mContext);
        dtTrunk.fillByAssignmentID(mintAssignmentID);

        AssignmentDataSet.AssignmentDataTable.AssignmentDataRow currentAssignmentRow = table.getRowByAssignmentID(mintAssignmentID);
        AssignmentDataSet.WaypointDataTable.WaypointDataRow currentWaypointRow = dtWaypoint.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());
        boolean blnAlmostDone = true;

        if (isMandatoryTrailerNotificationRequired(currentWaypointRow, currentAssignmentRow)) {
            //alert about mandatory trailer ID
            displayMandatoryTrailerNotification();
            blnAlmostDone = false;
        }

        if (isMandatoryContainerNumberNotificationRequired(currentWaypointRow, currentAssignmentRow, strContainer)) {
            //alert about mandatory container number
            displayMandatoryContainerNotification();
            blnAlmostDone = false;
        }

        if (isMandatorySealNumberNotificationRequired(
                currentAssignmentRow
                , currentWaypointRow
                , dtTrunk
                ,dtWaypoint))
        {
            displayMandatorySealNumberNotification();
            blnAlmostDone = false;
        }

        if (isMandatoryConditionNotificationRequired(currentWaypointRow, dtTrunk)) {
            //container condition has to be recorded before departing
            displayConditionDialog(null,mTabHost);
            blnAlmostDone = false;
        }
        if (!blnAlmostDone)
            return;

        // With assignment times hidden, departing also starts an assignment that never started.
        if (mblnHideAssignmentTimes ) {
            if ( currentAssignmentRow != null){
                if (currentAssignmentRow.getStartDateTime().equals("")){
                    setAssignmentStarted();
                }
            }
        }
        // The Departed caption records a departure; otherwise the caption is End and the
        // assignment is closed.
        if (mcmdDeparted.getText().toString().equals(getString(R.string.Departed))) {

            // A mandatory POD that has not been sent blocks departure unless the override option
            // lets the driver choose. The first item does nothing; the second and third store
            // their index as the no-sign reason and depart.
            if (mblnMandatoryPOD && !mblnPOD) {
                if (General.getSystemOptionBoolean(mContext, "Allow_Mandatory_POD_Override", false)) {
                    CharSequence[] clsMenu = new CharSequence[3];
                    clsMenu[0] = getString(R.string.No);
                    clsMenu[1] = getString(R.string.Yes_this_time_only);
                    clsMenu[2] = getString(R.string.Yes_never_for_this_location);

                    //Show a list of options, so user can select one
                    new AlertDialog.Builder(this).setTitle(mContext.getString(R.string.Depart_without_entering_POD_details)).setItems(clsMenu,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    //When a menu item is selected
                                    if (which == 1) {
                                        setCurrentWaypointNoSign(which);

                                        setCurrentWaypointDeparted();
                                    } else if (which == 2) {
                                        setCurrentWaypointNoSign(which);

                                        setCurrentWaypointDeparted();
                                    }
                                }}).show();
                } else {
                    shoutLoud(getString(R.string.This_Waypoint_requires_a_POD_before_you_can_depart));
                }
            } else {
                setCurrentWaypointDeparted();
            }

         }
         else {
            // Check to see if all drops have arrived and if not, then give the driver a warning message
            if (currentAssignmentRow != null) {
                // End only asks for an open assignment. With every stop arrived it ends straight
                // away; otherwise the driver confirms ending with stops not arrived.
                if (currentAssignmentRow.getEndDateTime().equals("")) {
                    if (AssignmentDataSet.WaypointDataTable.getNonArrivedCount(mContext, mintAssignmentID) == 0) {
                        setAssignmentEnded();
                    } else {
                        displayJobEndWaypointSkipNotification();
                    }
                }
            }
        }
    }

    /**
     * Blocks departure from a load stop of a container assignment when the import seal option is
     * on and any import trunk at the stop has a seal number that is not yet locked.
     * setImportTrunkSealNumber locks it once the driver confirms one.
     */
    private boolean isMandatorySealNumberNotificationRequired(
            AssignmentDataSet.AssignmentDataTable.AssignmentDataRow currentAssignmentRow
            , AssignmentDataSet.WaypointDataTable.WaypointDataRow currentWaypointRow
            , AssignmentDataSet.TrunkDataTable dtTrunk, AssignmentDataSet.WaypointDataTable dtWaypoint) {

        if (isAssignmentContainer(currentAssignmentRow) && General.isImportJobSealNumberRequired(mContext)) {
            mvfWaypoints.getDisplayedChild();
            for (AssignmentDataSet.WaypointDataTable.WaypointDataRow drWaypoint : dtWaypoint.getRowsByActivityAndFullAddress(
                    mvfWaypoints.getDisplayedChild() - 1
                    , currentWaypointRow.getWaypointActivityID()
                    , currentWaypointRow.getFullAddress())) {
                AssignmentDataSet.TrunkDataTable.TrunkDataRow drTrunkRow;
                drTrunkRow = dtTrunk.getRowByTrunkID(drWaypoint.getTrunkID());

                // job type 1 is an import, waypoint activity 1 is a load
                if (drTrunkRow != null && drTrunkRow.getJobTypeID() == Global.JOB_TYPE_IMPORT
                        && !drTrunkRow.getPackageSealNumbersLocked()
                        && currentWaypointRow.getWaypointActivityID() == Global.WAYPOINT_ACTIVITY_LOAD) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reload or export condition checks on the stop require the trunk's container condition to be
     * recorded; 0 means none has been.
     */
    private boolean isMandatoryConditionNotificationRequired(
            AssignmentDataSet.WaypointDataTable.WaypointDataRow currentWaypointRow
            , AssignmentDataSet.TrunkDataTable dtTrunk) {
        if (checkReloadOrExport(currentWaypointRow)) {
            AssignmentDataSet.TrunkDataTable.TrunkDataRow drTrunkRow;

            drTrunkRow = dtTrunk.getRowByTrunkID(currentWaypointRow.getTrunkID());

            if (drTrunkRow != null && drTrunkRow.getContainerCondition() == 0) {
                return true;
            }
        }


        return false;
    }

    /**
     * Replaces any open progress dialog. It cannot be cancelled, so every routing path calls
     * killProgressDialog when it finishes or fails.
     */
    public void showProgressDialog(String title, String message) {
        killProgressDialog();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setOwnerActivity(this);
        mProgressDialog.setMessage(message);
        mProgressDialog.setTitle(title);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Does nothing to the screen when no dialog is open; the field is always cleared.
     */
    public void killProgressDialog() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        mProgressDialog = null;
    }

    /**
     * Extracts postcode-shaped text from the displayed stop's address. The eight patterns are
     * tried in order, the first one matching anything wins, and within it the last match in the
     * address is kept. Returns null without a stop or address, and an empty string when nothing
     * matches.
     */
    private String getCurrentPostcode() {
        String resultPostcode = "";
        String originalAddress;

        AssignmentDataSet.WaypointDataTable table = new AssignmentDataSet.WaypointDataTable(this);
        table.fillByAssignmentID(mintAssignmentID);
        AssignmentDataSet.WaypointDataTable.WaypointDataRow drCurrentWaypoint = table.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());
        if (drCurrentWaypoint == null) return null;

        originalAddress = drCurrentWaypoint.getFullAddress();
        if (originalAddress == null) return null;

        // Example: for an address ending SW1A 1AA, the first pattern (two letters, digit, letter,
        // space, digit, two letters) matches; M1 1AE on its own line only matches the last
        // pattern. The double-space patterns accept two blanks between the halves.
        String[] PostcodeMatch = new String[8];
        //upper case required so [A-Z] only, not [A-z]
        PostcodeMatch[0] = "[A-Z][A-Z]\\d[A-Z]\\s\\d[A-Z][A-Z]";
        PostcodeMatch[1] = "[A-Z][A-Z]\\d\\d\\s\\d[A-Z][A-Z]";
        PostcodeMatch[2] = "[A-Z][A-Z]\\d\\s\\s\\d[A-Z][A-Z]";
        PostcodeMatch[3] = "[A-Z][A-Z]\\d\\s\\d[A-Z][A-Z]";
        PostcodeMatch[4] = "[A-Z]\\d[A-Z]\\s\\d[A-Z][A-Z]";
        PostcodeMatch[5] = "[A-Z]\\d\\d\\s\\s\\d[A-Z][A-Z]";
        PostcodeMatch[6] = "[A-Z]\\d\\d\\s\\d[A-Z][A-Z]";
        PostcodeMatch[7] = "[A-Z]\\d\\s\\d[A-Z][A-Z]";

        for (int intCounter = 0; intCounter < PostcodeMatch.length; intCounter++) {

            if (!resultPostcode.equals("")) break; // stops looking once found

            Matcher matcher = Pattern.compile(PostcodeMatch[intCounter]).matcher(originalAddress);
            // keeps the last match in the address
            while (matcher.find()) {
                resultPostcode = matcher.group();
            }
        }
        return resultPostcode;
    }

    /**
     * With the CoPilot option on, routing goes through coPilotMapping. Otherwise the postcode is
     * geocoded and opened in a map, or the driver is told none was found.
     */
    @Override
    protected void onViewMapClicked() {

        String postCode = getCurrentPostcode();

        if(useCoPilot())
        {
            coPilotMapping();
        }
        else {
            if (postCode == null || postCode.equals("")) {
                shout(getString(R.string.No_PostCode_string_found_in_Address));
            } else {
                reverseGeocode(postCode);
            }
        }
    }

    /**
     * Sends the displayed stop to TrimbleService and opens the returned copilotString as a view
     * URI. Nothing happens without a stop or when the service is disabled; a failed launch is
     * logged and reported.
     */
    private void coPilotMapping()
    {
        AssignmentDataSet.WaypointDataTable table = new AssignmentDataSet.WaypointDataTable(this);
        table.fillByAssignmentID(mintAssignmentID);
        AssignmentDataSet.WaypointDataTable.WaypointDataRow waypoint  = table.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());
        if (waypoint == null) return;

        ITrimbleService svcTrimble = new TrimbleService();

        // check that enabled and set
        if (svcTrimble.isEnabled(this) == false)
            return;

        CopilotDirectResult objResult = null;

        objResult = svcTrimble.directToNextWaypoint(this, waypoint);
        killProgressDialog();
        if (objResult.success) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(objResult.copilotString));
                startActivity(intent);
            }
            catch (Exception copilotLaunchError)
            {
                General.logError(mContext, copilotLaunchError, "JobForm", "StartCoPilot");
                shout(getString(R.string.CoPilot_Failed_To_Start));
            }
        }
    }

    /**
     * Runs on the main thread with the pair built in the background. A null or wrong-length array
     * ends quietly, and a failed lookup leaves nulls and gets a message. Otherwise a map opens;
     * for example, 51.5 and -0.12 fill the query as loc:51.5,-0.12.
     */
    private void onReverseGeocodeComplete(Double[] addressLocation) {
        killProgressDialog();

        if (addressLocation == null || addressLocation.length != 2 )
            return;

        Double latitude = addressLocation[0];
        Double longitude = addressLocation[1];

        if (latitude == null || longitude == null) {
            shout(getString(R.string.Unable_to_find_Postcode));
            return;
        }
        String url = String.format("https://maps.google.com/maps?q=loc:%s,%s", latitude, longitude);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * The dialog stays until onReverseGeocodeComplete closes it.
     */
    private void reverseGeocode(String postCode) {


        showProgressDialog(getString(R.string.Map), getString(R.string.Searching_for_Postcode));

        new ReverseGeocodeAsync().execute(postCode);

    }

    /**
     * Does the network lookup off the main thread; a two-slot array of nulls signals that no
     * coordinates were found.
     */
    private class ReverseGeocodeAsync extends AsyncTask<String, Void, Double[]> {

        @Override
        protected Double[] doInBackground(String... postCode) {


            if (postCode == null || postCode.length == 0)
                return new Double[2];

            JSONObject obj = httpGetBingLocationJSON(postCode[0]);

            if (obj == null)
                return new Double[2];

            return extractCoordinatesFromBingResult(obj);
        }

        @Override
        public void onPostExecute(Double[] addressLocation) {
            onReverseGeocodeComplete(addressLocation);
        }

    }

    /**
     * Only spaces are encoded, so SW1A 1AA is sent as SW1A%201AA; the query asks for a single
     * result under the UK path.
     */
    private String httpGetBingLocation(String postCode) {

        String url = "https://dev.virtualearth.net/REST/v1/Locations/UK/"
                + postCode.replace(" ", "%20")
                + "?includeNeighborhood=0&maxResults=1&key="
                + BING_MAPS_KEY;

        return General.getResultFromURL(mContext,url);
    }

    /**
     * Returns null when no response came back or it was not a JSON object; parse errors are
     * logged.
     */
    private JSONObject httpGetBingLocationJSON(String postCode) {
        String result = httpGetBingLocation(postCode);

        if (result == null)
            return null;

        try {
            // assume response is json
            JSONObject json = new JSONObject(result);

            if (json != null)
                return json;

        }
        catch (JSONException ex)
        {
            General.logError(mContext, ex, "JobForm", "httpGetBingLocationJSON");
        }

        return null;
    }

    /**
     * Reads resourceSets[0].resources[0].point.coordinates as latitude then longitude, so
     * coordinates [51.5, -0.12] give {51.5, -0.12}. Empty sets, missing keys and parse errors
     * leave both slots null.
     */
    private Double[] extractCoordinatesFromBingResult(JSONObject jobj) {

        Double[] result = new Double[2];

        if (jobj == null)
            return result;

        try {
            JSONArray arr = jobj.getJSONArray("resourceSets");
            if (arr != null && arr.length() != 0)
            {
                JSONArray resources = arr.getJSONObject(0).getJSONArray("resources");
                if (resources != null && resources.length() != 0)
                {
                    JSONArray coordinates = resources.getJSONObject(0).getJSONObject("point").getJSONArray("coordinates");
                    Double lat = coordinates.getDouble(0);
                    Double lng = coordinates.getDouble(1);

                    result[0] = lat;
                    result[1] = lng;
                    return result;
                }
            }

        }
        catch (JSONException ex)
        {
            General.logError(mContext, ex, "JobForm", "ReverseGeocodeAsync");
        }

        return result;
    }

	/**
	 * Both trailer boxes, in the container and general cargo layouts, change the assignment's
	 * trailer to the chosen name.
	 */
	@Override
	public void onSelectedItemChanged(AutoCompleteTextView autoCompleteTextView) {
		if (autoCompleteTextView == null) return;
		switch (autoCompleteTextView.getId()){
			case R.id.cbo_job_cargo_general_trailer:
				setAssignmentTrailer(autoCompleteTextView.getText().toString());
				break;
			case R.id.cbo_job_cargo_container_trailer:
				setAssignmentTrailer(autoCompleteTextView.getText().toString());
				break;
		}
	}

	/**
	 * Builds a text transport order for one trunk, optionally forcing English resources while the
	 * text is built. It writes the order to TOPSOTGPOD.txt at the root of external storage and
	 * offers it through a share chooser. Missing assignment or trunk rows print nothing.
	 */
	public void printPOD(final ecsPODVariant enmPODVariant, AssignmentDataSet dtAssignment, AssignmentDataSet.AssignmentDataTable.AssignmentDataRow drAssignment, final AssignmentDataSet.TrunkDataTable.TrunkDataRow drTrunk) {
		if (drAssignment == null | drTrunk == null) return;

		// The current locale is kept so it can be restored once the text is built.
		Locale locLast = getResources().getConfiguration().locale;
		if (enmPODVariant == ecsPODVariant.EN) {
			Locale locNew = new Locale("en");
			Locale.setDefault(locNew);
			Configuration config = new Configuration();
			config.locale = locNew;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}

		// Non-empty shipment parts are joined with slashes and the final slash is dropped; for
		// example, vessel ABC, an empty number and reference R1 give ABC/R1.
		String strOrderNumbers = "";
		strOrderNumbers += ((drTrunk.getVoyageVessel().trim().equals("")) ? "" : drTrunk.getVoyageVessel().trim() + "/");
		strOrderNumbers += ((drTrunk.getVoyageNumber().trim().equals("")) ? "" : drTrunk.getVoyageNumber().trim() + "/");
		strOrderNumbers += ((drTrunk.getVoyageReference().trim().equals("")) ? "" : drTrunk.getVoyageReference().trim() + "/");
		strOrderNumbers += ((drTrunk.getLineBLNumber().trim().equals("")) ? "" : drTrunk.getLineBLNumber().trim() + "/");
		strOrderNumbers += ((drTrunk.getDischargePortName().trim().equals("")) ? "" : drTrunk.getDischargePortName().trim() + "/");
		strOrderNumbers += ((drTrunk.getFinalDestinationPortName().trim().equals("")) ? "" : drTrunk.getFinalDestinationPortName().trim() + "/");
		if (strOrderNumbers.endsWith("/")) {
			strOrderNumbers = strOrderNumbers.substring(0, strOrderNumbers.lastIndexOf("/"));
		}

		StringBuilder sbPrint = new StringBuilder();
		sbPrint.append(getString(R.string.TRANSPORT_ORDER) + "\n");
		sbPrint.append("---------------\n");
		sbPrint.append("\n");
		// padRightSuffix is given a width of 30 and the suffix ": " for every label line.
		sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Trunk_Number, 30, ": ") + drTrunk.getTrunkNumber() + "\n");
		sbPrint.append("\n");
		// Container jobs print container details; other haulage prints package type, the checked
		// package count, and the checked weight and volume.
		if (drAssignment.getHaulageTypeID() == Global.HAULAGE_TYPE_CONTAINER) {
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Type, 30, ": ") + drTrunk.getContainerTypeName() + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Code, 30, ": ") + drTrunk.getContainerTypeISO() + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Number, 30, ": ") + drTrunk.getContainerNumber() + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Seal_Number, 30, ": ") + drTrunk.getPackageSealNumbers().trim() + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Gross_Weight, 30, ": ") + drTrunk.getGrossWeight() + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Cargo_Description, 30, ": ") + drTrunk.getCargoDescription() + "\n");
		} else {
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Package_Type, 30, ": ") + drTrunk.getPackageTypeName() + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.No_Of_Packages, 30, ": ") + drTrunk.getCheckedNumberOfPackages() + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Weight, 30, ": ") + drTrunk.getCheckedWeight() + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Volume, 30, ": ") + drTrunk.getCheckedVolume() + "\n");
		}
		sbPrint.append("\n");
		sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Shipment_Details, 30, ": ") + strOrderNumbers + "\n");
		sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Instructions, 30, ": ") + drTrunk.getDriversInstructions() + "\n");
		sbPrint.append("\n");

		//Addresses
		AssignmentDataSet.WaypointDataTable dtWaypoint = dtAssignment.getWaypointDataTable();
		// One block per distinct stop; activities other than the four listed print no label before
		// the address.
		for (int intWaypoint = 0; intWaypoint < dtWaypoint.getRowCountDistinct(); intWaypoint++) {

			AssignmentDataSet.WaypointDataTable.WaypointDataRow drWaypoint = dtWaypoint.getRowByPositionDistinct(intWaypoint);
			if (null == drWaypoint) continue;

			switch (drWaypoint.getWaypointActivityID()) {
				case Global.WAYPOINT_ACTIVITY_LOAD:
					sbPrint.append(General.padRightSuffix(JobForm.this, R.string.LOAD_ADDRESS, 30, ": "));
					break;
				case Global.WAYPOINT_ACTIVITY_UNLOAD:
					sbPrint.append(General.padRightSuffix(JobForm.this, R.string.UNLOAD_ADDRESS, 30, ": "));
					break;
				case Global.WAYPOINT_ACTIVITY_COL:
					sbPrint.append(General.padRightSuffix(JobForm.this, R.string.COLLECT_ADDRESS, 30, ": "));
					break;
				case Global.WAYPOINT_ACTIVITY_DEL:
					sbPrint.append(General.padRightSuffix(JobForm.this, R.string.DELIVER_ADDRESS, 30, ": "));
					break;
			}
			String strDateTime = "";
			// A booked time stored as midnight is treated as a date only, so the time part is
			// printed only for other times.
			if (!drWaypoint.getBookedDateTime().equals("")) {
				try {
					strDateTime += General.getShortDate(JobForm.this, drWaypoint.getBookedDateTime());
					//add the time if it was entered
					if (!drWaypoint.getBookedDateTime().endsWith("00:00:00")) {
						strDateTime += " " + General.getTime(JobForm.this, drWaypoint.getBookedDateTime());
					}
				} catch (ParseException ep) {
					General.logError(JobForm.this, ep, "JobForm", "PrintPOD");
				}
			}
			// Continuation lines of an address are indented by 32 spaces, the 30-wide label plus
			// its two-character suffix, so they line up under the first line.
			sbPrint.append(drWaypoint.getFullAddress().replace("\n", "\n" + General.space(32)) + "\n");
			sbPrint.append(General.padRightSuffix(JobForm.this, R.string.DateTime, 30, ": ") + strDateTime + "\n");
			sbPrint.append("\n");
		}
		sbPrint.append("\n");

		//Signature
		sbPrint.append(getString(R.string.GOODS_RECEIVED) + "\n");
		sbPrint.append("\n");
		// The signature section uses the displayed stop; without a POD date it prints dotted lines
		// to fill in by hand.
		AssignmentDataSet.WaypointDataTable.WaypointDataRow drWaypointD = dtWaypoint.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());
		if (null == drWaypointD || drWaypointD.getPODDateTime().equals("")) {
			sbPrint.append(General.padRight(JobForm.this, R.string.Comments, 30, ".") + "\n");
			sbPrint.append(General.padRight(JobForm.this, R.string.DateTime, 30, ".") + "\n");
			sbPrint.append(General.padRight(JobForm.this, R.string.Name, 30, ".") );
		} else {
			try {
				sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Comments, 30, ": ") + drWaypointD.getPODObservations() + "\n");
				sbPrint.append("\n");
				sbPrint.append(General.padRightSuffix(JobForm.this, R.string.DateTime, 30, ": ") + General.getShortDate(JobForm.this, drWaypointD.getPODDateTime()) + " " + General.getTime(JobForm.this, drWaypointD.getPODDateTime()) + "\n");
				sbPrint.append("\n");
				sbPrint.append(General.padRightSuffix(JobForm.this, R.string.Name, 30, ": ") + drWaypointD.getPODName() + "\n");
			}
			catch (ParseException e) {
				General.logError(JobForm.this, e, "JobForm", "PrintPOD");
			}
		}
		sbPrint.append("\n" + getString(R.string.Signature) + "\n");
		// The box is 34 dashes wide, matching a bar, 32 spaces and a bar, and is left for a
		// handwritten signature.
		sbPrint.append(General.dupStr(34, "-") + "\n");
		sbPrint.append("|" + General.space(32) + "|\n");
		sbPrint.append("|" + General.space(32) + "|\n");
		sbPrint.append("|" + General.space(32) + "|\n");
		sbPrint.append(General.dupStr(34, "-"));

		// The locale is restored before the file is written.
		if (enmPODVariant == Form.ecsPODVariant.EN) {
			Locale.setDefault(locLast);
			Configuration config = new Configuration();
			config.locale = locLast;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}

		// The order goes to the root of external storage, replacing any earlier file of the same
		// name.
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard, "");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, "TOPSOTGPOD.txt");
		BufferedOutputStream forSave = null;
		try {
			file.createNewFile(); //In case it's not there!
			forSave = new BufferedOutputStream(new FileOutputStream(file));
			forSave.write(sbPrint.toString().getBytes()); //Write the actual characters
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			// Shared through the app's FileProvider: a file:// URI is refused from API 24.
			Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			// The receiving app gets temporary read access to the URI.
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(sendIntent, "Send Transport Order using"));
		} catch (IOException ex) {
			General.logError(JobForm.this, ex, "JobForm", "printPOD");
		} finally {
			if (null != forSave) {
				try {
					forSave.close();
				} catch (IOException ex) {
					General.logError(JobForm.this, ex, "JobForm", "printPOD");
				}
			}
		}
	}

	/**
	 * Printing needs a saved POD. One trunk prints directly; several give a pick list whose
	 * position matches the trunk row position; an assignment without trunks prints nothing.
	 */
	@Override
	public void onPrintPODClicked(final ecsPODVariant enmPODVariant){
		if (mblnPODChanged) {
			new AlertDialog.Builder(JobForm.this).setMessage(getString(R.string.Please_save_this_POD_before_printing_the_Transport_Order)).setPositiveButton(getString(R.string.OK), null).show();
		} else {
			final AssignmentDataSet dtAssignment = new AssignmentDataSet(JobForm.this);
			dtAssignment.fillByAssignmentID(mintAssignmentID);
			final AssignmentDataSet.AssignmentDataTable.AssignmentDataRow drAssignment = dtAssignment.getAssignmentDataTable().getRowByAssignmentID(mintAssignmentID);
			if (dtAssignment.getTrunkDataTable().getRowCount() == 1) {
				printPOD(enmPODVariant, dtAssignment, drAssignment, dtAssignment.getTrunkDataTable().getRowByPosition(0));
			} else if (dtAssignment.getTrunkDataTable().getRowCount() > 1) {
				final String[] arrTrunks = new String[dtAssignment.getTrunkDataTable().getRowCount()];
				for (int intTrunk = 0; intTrunk < dtAssignment.getTrunkDataTable().getRowCount(); intTrunk++) {
					arrTrunks[intTrunk] = dtAssignment.getTrunkDataTable().getRowByPosition(intTrunk).getTrunkNumber();
				}
				new AlertDialog.Builder(JobForm.this).setTitle(getString(R.string.Select_Job)).setItems(arrTrunks, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						AssignmentDataSet.TrunkDataTable.TrunkDataRow drTrunk = dtAssignment.getTrunkDataTable().getRowByPosition(position);
						printPOD(enmPODVariant, dtAssignment, drAssignment, drTrunk);
					}
				}).show();

			}
		}
	}

	/***
	 * Query whether the assignment should end
	 * @param blnDeparting Whether this was a depart attempt that was directed here
	 */
	private void queryEndAssignment(final boolean blnDeparting) {
		final EditText txtOdo = new EditText(JobForm.this);
		txtOdo.setSelectAllOnFocus(true);
		txtOdo.setFilters(new InputFilter[]{maxOdoLength});
		txtOdo.setInputType(InputType.TYPE_CLASS_NUMBER);
		// With a mandatory POD still unsent, the end question is not asked at all.
		if (mblnMandatoryPOD & !(mblnPOD)) {
			return;
		}
		new AlertDialog.Builder(JobForm.this).setMessage(getString(R.string.Do_you_want_to_end_this_Assignment_now_)).setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				setAssignmentEnded();
			}
		}).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				// Declining after a departure turns the Departed button into End, so the driver
				// can close the assignment later.
				if (blnDeparting) {
					mcmdDeparted.setText(getString(R.string.End));
					toggleWaypointButtonsEnabled();
				}
			}
		}).show();
	}

	/**
	 * Copies the POD inputs and the held image onto every consignment row at the displayed stop,
	 * points each attachment blob at those rows, then writes. It sets no sync flag and no POD
	 * date; sendPOD does that. Does nothing when no stop is displayed.
	 */
	public void savePOD(){
		AssignmentDataSet.WaypointDataTable dtWaypoint = new AssignmentDataSet.WaypointDataTable(mContext);
		dtWaypoint.fillByAssignmentID(mintAssignmentID);

		AssignmentDataSet.WaypointDataTable.WaypointDataRow drWaypoint = dtWaypoint.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());
		if (null == drWaypoint) return;

		for (AssignmentDataSet.WaypointDataTable.WaypointDataRow drWaypoints : dtWaypoint.getRowsByActivityAndFullAddress(mvfWaypoints.getDisplayedChild() - 1, drWaypoint.getWaypointActivityID(), drWaypoint.getFullAddress())){
			drWaypoints.setPODObservations(mtxtObservations.getText().toString());
			drWaypoints.setSignatureIsPOD(mblnSignatureIsPOD);
			drWaypoints.setPODSignature(mbytBlob);
			drWaypoints.setPODSealIntact(mchkSealIntact.isChecked());
			drWaypoints.setPODEmail(mtxtEmail.getText().toString());
			drWaypoints.setPODName(mtxtName.getText().toString());
			drWaypoints.setEditMode(ecsEditMode.CHANGED);

			for (AttachmentManagerForm.BlobItem item : marrBlobs) {
				//associate the attachment with this waypoint
				BlobDataTable dtBlob = new BlobDataTable(mContext);
				dtBlob.fill(item.getId());
				BlobDataTable.BlobDataRow drBlob = dtBlob.getRowById(item.getId());
				if (drBlob != null) {
					drBlob.setEditMode(ecsEditMode.CHANGED);
					drBlob.setWaypointID(drWaypoints.getID());
				}
				// Each blob row is written as soon as it is changed, before the waypoint table.
				dtBlob.update();
			}
		}
		dtWaypoint.update();
	}

	/**
	 * Allow sending POD, whether or not the goods are intact.
	 */
	public void sendPOD() {

		// Stamps the POD date on the stop's rows in memory, then checks that a name and a stored
		// image exist; only a passing POD is written. A paper photo satisfies the image check
		// because it is stored in the same field as a signature, and savePOD must already have run
		// for the check to see it.
		AssignmentDataSet.WaypointDataTable dtWaypoint = new AssignmentDataSet.WaypointDataTable(mContext);
		dtWaypoint.fillByAssignmentID(mintAssignmentID);

		AssignmentDataSet.TrunkDataTable dtTrunk = new AssignmentDataSet.TrunkDataTable(mContext);
		dtTrunk.fillByAssignmentID(mintAssignmentID);

		int intDisplayedChild = mvfWaypoints.getDisplayedChild();
		AssignmentDataSet.WaypointDataTable.WaypointDataRow drDistinct = dtWaypoint.getRowByPositionDistinct(intDisplayedChild);
		if (drDistinct != null) {
			for (AssignmentDataSet.WaypointDataTable.WaypointDataRow dr : dtWaypoint.getRowsByActivityAndFullAddress(mvfWaypoints.getDisplayedChild() - 1, drDistinct.getWaypointActivityID(), drDistinct.getFullAddress())) {
				dr.setSyncRequired(true);
				dr.setPODDateTime(Global.dbDateFormat.format(new Date()));
				dr.setEditMode(ecsEditMode.CHANGED);
			}

			AlertDialog.Builder altDepart;
			boolean blnPassedPOD = true;
			if (mtxtName.getText().toString().equals("") | drDistinct.getPODSignature() == null) {
				shout(this.getString(R.string.You_must_enter_a_contact_name_and_signature));
				blnPassedPOD = false;
			}
			// Both dialogs are built up front; which one shows depends on the seal and condition
			// checks below.
			altDepart = getDepartAlert(dtWaypoint, drDistinct);
			AlertDialog.Builder altSeal = getSealIntactAlert(dtWaypoint, drDistinct, altDepart);

			// Seal not intact: the driver confirms in altSeal, whose OK writes the rows, and
			// directToNextWaypoint runs straight away without waiting for the answer.
			if (blnPassedPOD && !mchkSealIntact.isChecked()) {
				altSeal.show();
				directToNextWaypoint();
			} else if (blnPassedPOD == true && isMandatoryConditionNotificationRequired(drDistinct, dtTrunk)) {
				dtWaypoint.update();
				togglePODControlsEnabled(drDistinct);
				mblnPODChanged = false;
				mblnPOD = true;

				// The mandatory POD banner on the displayed page is hidden now that the POD is
				// sent.
				final TextView lblMandatoryPOD = (TextView) mvfWaypoints.getChildAt(mvfWaypoints.getDisplayedChild()).findViewById(R.id.lbl_job_waypoint_mandatorypod);
				lblMandatoryPOD.setVisibility(View.GONE);
				mbytBlob = null;//clear the signature blob after the POD has been saved

				// With mblnPODChanged already false and the POD tab showing, onBackPressed just
				// switches to the waypoint tab.
				onBackPressed();
				showPODConditionDialog(altDepart);
			} else if (blnPassedPOD) {
				// Plain case: offer departure, store the POD, mark it sent, hide the banner and
				// return to the waypoint tab.
				altDepart.show();
				dtWaypoint.update();
				togglePODControlsEnabled(drDistinct);
				mblnPODChanged = false;
				mblnPOD = true;

				final TextView lblMandatoryPOD = (TextView) mvfWaypoints.getChildAt(mvfWaypoints.getDisplayedChild()).findViewById(R.id.lbl_job_waypoint_mandatorypod);
				lblMandatoryPOD.setVisibility(View.GONE);
				mbytBlob = null;//clear the signature blob after the POD has been saved

				onBackPressed();
			}
		}
	}

	/**
	 * A null stop needs no check.
	 */
	private boolean checkReloadOrExport(AssignmentDataSet.WaypointDataTable.WaypointDataRow drWaypoint) {
		if (null == drWaypoint) return false;
		return drWaypoint.isContainerConditionCheckReload() || drWaypoint.isContainerConditionCheckExport();
	}

	/**
	 * A method to keep the same message across different scenarios
	 */
	private AlertDialog.Builder getDepartAlert(final AssignmentDataSet.WaypointDataTable dtWaypoint, final AssignmentDataSet.WaypointDataTable.WaypointDataRow drCurrentWaypoint) {
		// OK stamps departure on every row at the stop, writes it and moves the flipper on; Cancel
		// leaves the stop as it is.
		return new AlertDialog.Builder(this)
				.setMessage(this.getString(R.string.Waypoint_Depart_Question))
				.setPositiveButton(this.getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						if (drCurrentWaypoint != null) {
							for (AssignmentDataSet.WaypointDataTable.WaypointDataRow dr : dtWaypoint.getRowsByActivityAndFullAddress(mvfWaypoints.getDisplayedChild() - 1, drCurrentWaypoint.getWaypointActivityID(), drCurrentWaypoint.getFullAddress())) {
								dr.setDepartedDateTime(Global.dbDateFormat.format(new Date()));
								dr.setSyncRequired(true);
								dr.setEditMode(ecsEditMode.CHANGED);
								directToNextWaypoint();
							}
						}
						dtWaypoint.update();
						DisplayNextWaypoint(drCurrentWaypoint);
					}
				}).setNegativeButton(this.getString(R.string.Cancel), null);
	}

	private void showPODConditionDialog(AlertDialog.Builder altDepart) {
		displayConditionDialog(altDepart, mTabHost);
	}

	/**
	 * The trunk table is loaded when the dialog is built, so the condition check on OK uses that
	 * data.
	 */
	private AlertDialog.Builder getSealIntactAlert(final AssignmentDataSet.WaypointDataTable dtWaypoint, final AssignmentDataSet.WaypointDataTable.WaypointDataRow drCurrentWaypoint, final AlertDialog.Builder altDepart) {
		final AssignmentDataSet.TrunkDataTable dtTrunk = new AssignmentDataSet.TrunkDataTable(mContext);
		dtTrunk.fillByAssignmentID(mintAssignmentID);
		return new AlertDialog.Builder(JobForm.this)
				.setMessage(getString(R.string.Seal_not_intact_Contine_question))
				.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						// OK accepts the broken seal: the POD is stored and marked sent. Then
						// either departure is offered from the waypoint tab, or the condition
						// dialog runs first with the departure dialog to follow.
						dtWaypoint.update();

						togglePODControlsEnabled(drCurrentWaypoint);
						mblnPODChanged = false;
						mblnPOD = true;

						mbytBlob = null;//clear the signature blob after the POD has been saved
						if (!isMandatoryConditionNotificationRequired(drCurrentWaypoint, dtTrunk)) {
							onBackPressed();
							altDepart.show();
						} else {
							showPODConditionDialog(altDepart);
						}
					}
				}).setNegativeButton(getString(R.string.Cancel), null);
	}

    /**
     * Subcontractors end with odometer 0 and no prompt. Others enter a reading: 0 or unparsable
     * text is refused, a value at or above the start reading ends the job, and a lower one asks
     * again. Example: a start of 120500 and an entry of 120480 show both numbers; Yes ends with
     * 120480 and No reopens this dialog. The form closes only when AssignmentDataSet reports
     * success.
     */
    private void setAssignmentEnded() {
        if (Global.getSubcontractor(mContext)) {
            if (AssignmentDataSet.setAssignmentEnded(this, mintAssignmentID, 0, mvfWaypoints.getDisplayedChild())) {
                finish();
            }
        } else {

            final EditText input = new EditText(this);
            input.setSelectAllOnFocus(true);

            input.setFilters(new InputFilter[]{maxOdoLength});
            input.setInputType(InputType.TYPE_CLASS_NUMBER);

            AlertDialog.Builder b = new AlertDialog.Builder(mContext);
            b.setTitle(getString(R.string.Odometer_Reading))
                    .setView(input)
                    .setPositiveButton(getString(R.string.Save),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    final int intOdo = General.tryParseInt(input.getText().toString(), 0);
                                    int assignmentStartOdometer = AssignmentDataSet.getAssignmentStartOdometer(mContext, mintAssignmentID);

                                    if (intOdo == 0) {
                                        shout(getString(R.string.Please_enter_a_valid_Odometer_reading));
                                    } else if (intOdo >= assignmentStartOdometer) {
                                        if (AssignmentDataSet.setAssignmentEnded(mContext, mintAssignmentID, intOdo, mvfWaypoints.getDisplayedChild())) {
                                            finish();
                                        }
                                    } else if (intOdo < assignmentStartOdometer) {
                                        String s = String.format(getString(R.string.The_Odometer_entered_is_less_than_it_was_at_the_beginning_of_the_Job), String.valueOf(intOdo), String.valueOf(assignmentStartOdometer));
                                        new AlertDialog.Builder(mContext)
                                                .setMessage(s)
                                                .setTitle(getString(R.string.Odometer_Error))
                                                .setPositiveButton(getString(R.string.Yes),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                                if (AssignmentDataSet.setAssignmentEnded(mContext, mintAssignmentID, intOdo, mvfWaypoints.getDisplayedChild())) {
                                                                    finish();
                                                                }
                                                            }
                                                        }
                                                )
                                                .setNegativeButton(getString(R.string.No),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                setAssignmentEnded();
                                                            }
                                                        }
                                                )
                                                .show();
                                    }
                                }
                            })
                    .setNegativeButton(getString(R.string.Cancel), null);


            AlertDialog a = b.create();
            a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            a.show();
        }

    }

    /**
     * Starts the assignment, then routes to the load stop and shows Arrived. Subcontractors start
     * with odometer 0; others enter a reading, which is stored through Global.setOdometer so the
     * confirmation listener can read it back later.
     */
    private void setAssignmentStarted() {
        if (Global.getSubcontractor(mContext)) {
            if (AssignmentDataSet.setAssignmentStarted(this, mintAssignmentID, 0)) {
                directToLoadAddress();
                mcmdArrived.setText(getString(R.string.Arrived));
                toggleWaypointButtonsEnabled();
                showJobDataByCurrentWaypoint();
            }

        } else {
            final EditText input = new EditText(this);
            input.setSelectAllOnFocus(true);
            input.setFilters(new InputFilter[]{maxOdoLength});
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            AlertDialog a = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.Odometer_Reading))
                    .setView(input)
                    .setPositiveButton(getString(R.string.Save),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    int intOdo = General.tryParseInt(input.getText().toString(), 0);
                                    Global.setOdometer(mContext, intOdo);
                                    int lastOdo = TruckDataTable.getLastOdo(mContext, Global.getTruckID(mContext));
                                    DialogInterface.OnClickListener odoConfirmedListener = new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                int intOdo = Global.getOdometer(mContext);

                                                if (AssignmentDataSet.setAssignmentStarted(mContext, mintAssignmentID, intOdo)) {
                                                    directToLoadAddress();
                                                    mcmdArrived.setText(getString(R.string.Arrived));
                                                    toggleWaypointButtonsEnabled();
                                                    showJobDataByCurrentWaypoint();
                                                }
                                            }
                                        }
                                    };
                                    // 0, from an empty or unparsable entry, is refused.
                                    if (intOdo != 0) {
                                        // When isOdoOK accepts the reading against the truck's
                                        // last one, the assignment starts at once; otherwise the
                                        // start only happens if odoConfirmedListener later
                                        // receives the positive button.
                                        if (General.isOdoOK(mContext, lastOdo, Global.getTruckID(mContext), odoConfirmedListener)) {
                                            if (AssignmentDataSet.setAssignmentStarted(mContext, mintAssignmentID, intOdo)) {
                                                directToLoadAddress();
                                                mcmdArrived.setText(getString(R.string.Arrived));
                                                toggleWaypointButtonsEnabled();
                                                showJobDataByCurrentWaypoint();
                                            }
                                        }
                                    } else {
                                        shout(getString(R.string.Please_enter_a_valid_Odometer_reading));
                                    }


                                }
                            })
                    .setNegativeButton(getString(R.string.Cancel), null)
                    .create();

            a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            a.show();

        }
    }

    /**
     * Changes the assignment's trailer to the named one. Unknown names, which give ID 0, and the
     * current trailer are ignored. A different trailer may first open a trailer-only defect
     * report, and the change is saved without waiting for it.
     */
    private void setAssignmentTrailer(String trailerName) {
        if (trailerName == null) {
            trailerName = "";
        }

        // Open the assignment
        AssignmentDataSet.AssignmentDataTable assignmentDataTable = new AssignmentDataSet.AssignmentDataTable(this, mintAssignmentID);

        AssignmentDataSet.AssignmentDataTable.AssignmentDataRow drAssignment = assignmentDataTable.getRowByAssignmentID(mintAssignmentID);

        // if the row is null, then we are in serious trouble
        if (drAssignment == null) {
            return;
        }

        // get the trailerID for the new trailer

        int newTrailerID = getTrailerIDByTrailerName(trailerName);

        // if the trailer has changed, update the assignment details
        if ((drAssignment.getTrailerID() != newTrailerID) && (newTrailerID != 0)) {

            // The report result returns as ACT_NEW_DEFECTREPORT, which repeats the start check in
            // onActivityResult.
            if (General.isDefectCheckRequiredOnTrailerChange(mContext)) {
                // call the saftycheck form with true to indicate trailer only inspection
                Intent defectReportFormTrailer = new Intent(mContext, DefectReportForm.class);
                defectReportFormTrailer.putExtra("DefectReportForm.TrailerOnly", true);
                defectReportFormTrailer.putExtra("DefectReportForm.TrailerId", newTrailerID);
                defectReportFormTrailer.putExtra("DefectReportForm.TrailerChanged", true);
                startActivityForResult(defectReportFormTrailer, Global.ACT_NEW_DEFECTREPORT);
            }

            drAssignment.setTrailerID(TrailerDataTable.getTrailerIDByTrailerName(this, trailerName));
            drAssignment.setSyncRequired(true);
            drAssignment.setEditMode(ecsEditMode.CHANGED);

            assignmentDataTable.update();
        }
    }

    private int getTrailerIDByTrailerName(String trailerName) {
        return TrailerDataTable.getTrailerIDByTrailerName(this, trailerName);
    }

    @Override
    public void setContentView() {
        // The layout must contain every view id looked up in this form.
        setContentView(R.layout.f_job);
    }

    /**
     * Must run before initialize and setupEventHandlers, which use these fields.
     */
    @Override
    public void setControlReferences() {
        mcmdIssueRight = (Button) findViewById(R.id.cmd_job_qa_right);
        mcmdIssueLeft = (Button) findViewById(R.id.cmd_job_qa_left);
        mcmdArrived = (Button) findViewById(R.id.cmd_job_waypoint_arrived);
        mcmdDeparted = (Button) findViewById(R.id.cmd_job_waypoint_departed);
        mcmdSavePOD = (Button) findViewById(R.id.cmd_job_pod_save);
        mcmdTerms = (Button) findViewById(R.id.cmd_job_pod_terms);
        mcmdShowPOD = (Button) findViewById(R.id.cmd_job_pod_signature);
        mcmdBack = (Button) findViewById(R.id.cmd_back);
        mcmdAttach = (Button) findViewById(R.id.cmd_job_pod_attach);
        mcmdGetPaperPOD = (Button) findViewById(R.id.cmd_job_pod_paper_pod);

        mlblArrivalTime = (TextView) findViewById(R.id.lbl_job_pod_arrived);
        mlblSealIntact = (TextView) findViewById(R.id.lbl_job_pod_seal_intact);
        mlblTimeNow = (TextView) findViewById(R.id.lbl_job_pod_now);
        mtxtName = (EditText) findViewById(R.id.txt_job_pod_name);
        mtxtObservations = (EditText) findViewById(R.id.txt_job_pod_observations);
        mtxtEmail = (AutoCompleteTextView) findViewById(R.id.txt_job_pod_email);
        mtxtPODContainerNumber = (EditText) findViewById(R.id.txt_job_pod_container_number);
        mtxtPODSealNumber = (EditText) findViewById(R.id.txt_job_pod_container_seal_number);
        mtrPODContainerNumber = (TableRow) findViewById(R.id.tr_container_number);
        mtrPODSealNumber = (TableRow) findViewById(R.id.tr_seal_number);
        mchkSealIntact = (CheckBox) findViewById(R.id.chk_job_pod_seal_intact);
        mclkNow = (DigitalClock) findViewById(R.id.clk_job_pod_now);

    }


    /**
     * Records arrival at the displayed stop. With blnNoSign, every earlier stop with no arrival,
     * no departure and no skip is first marked skipped across its consignments; for example,
     * arriving on page 3 with pages 1 and 2 untouched skips both. On the last page of a container
     * assignment with assignment times shown, the driver is asked to end once every stop has
     * arrived.
     */
    private void setCurrentWaypointArrived(boolean blnNoSign) {

        int i;
        int dispChild = mvfWaypoints.getDisplayedChild();

        AssignmentDataSet.WaypointDataTable.WaypointDataRow row;
        AssignmentDataSet.WaypointDataTable waypointDataTable = new AssignmentDataSet.WaypointDataTable(mContext);
        waypointDataTable.fillByAssignmentID(mintAssignmentID);

        if (blnNoSign) {

            for (i = 0; i <= dispChild - 1; i++) {
                row = waypointDataTable.getRowByPositionDistinct(i);

                if (row != null) {
                    if ((row.getActualDateTime().equals("")) &&
                            (row.getDepartedDateTime().equals("") &&
                                    (!row.isSkipped()))) {

                        for (AssignmentDataSet.WaypointDataTable.WaypointDataRow r : waypointDataTable.getRowsByActivityAndFullAddress(i, row.getWaypointActivityID(), row.getFullAddress())) {
                            r.setSkipped(true);
                            r.setEditMode(ecsEditMode.CHANGED);
                            r.setSyncRequired(true);

                            waypointDataTable.update();
                        }
                    }
                }
            }
        }

        row = waypointDataTable.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());

        if (row != null) {
            for (AssignmentDataSet.WaypointDataTable.WaypointDataRow r : waypointDataTable.getRowsByActivityAndFullAddress(mvfWaypoints.getDisplayedChild() - 1, row.getWaypointActivityID(), row.getFullAddress())) {
                // Arrival is stamped on all consignment rows sharing the stop.
                r.setActualDateTime(Global.dbDateFormat.format(new Date()));
                r.setSyncRequired(true);
                r.setEditMode(ecsEditMode.CHANGED);
            }

            waypointDataTable.update();
            showJobDataByCurrentWaypoint();
            toggleWaypointButtonsEnabled();
        }

        int intHaulageTypeID = AssignmentDataSet.getAssignmentHaulageTypeID(mContext, mintAssignmentID);

        if (mvfWaypoints.getDisplayedChild() == mvfWaypoints.getChildCount() - 1 & !mblnHideAssignmentTimes & (intHaulageTypeID == Global.HAULAGE_TYPE_CONTAINER)) {
            // The prompt appears only when every waypoint has an arrival and
            // isJobFinishedPromptEnabled() returns true.
            if ((AssignmentDataSet.WaypointDataTable.getNonArrivedCount(mContext, mintAssignmentID) == 0) && isJobFinishedPromptEnabled()) {
                queryEndAssignment(false);
            }
        }
    }

    /**
     * Informational only; the caller has already refused the departure.
     */
    private void displayMandatoryTrailerNotification() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.job_mandatory_trailer_check)
                .setTitle(R.string.job_depart_waypoint)
                .setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }

                );
        builder.show();
    }

    private void displayMandatoryContainerNotification() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.job_mandatory_container_check)
                .setTitle(R.string.job_depart_waypoint)
                .setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {


                            public void onClick(DialogInterface dialog, int whichButton) {
                                //Do nothing.
                            }
                        }

                );
        builder.show();
    }

    /**
     * OK moves to the cargo tab, where both numbers are entered.
     */
    private void displayMissingContainerSealNumberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getString(R.string.A_container_and_seal_number_are_required_before_you_enter_a_POD_Please_enter_these_and_then_return_here_to_save_the_signature))
                .setPositiveButton(this.getString(R.string.OK),
                        new DialogInterface.OnClickListener() {


                            public void onClick(DialogInterface dialog, int whichButton) {
                                mTabHost.setCurrentTab(TAB_CARGO);
                            }

                        }
                );


        AlertDialog a = builder.create();
        a.show();
    }

    private void displayMandatorySealNumberNotification() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.A_Seal_Number_needs_to_be_entered_before_you_depart_this_waypoint)
                .setTitle(R.string.job_depart_waypoint)
                .setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {


                            public void onClick(DialogInterface dialog, int whichButton) {
                                //Do nothing.
                            }


                        }

                );
        builder.show();
    }


    /**
     * Yes records the arrival with earlier stops marked skipped; No leaves everything unchanged.
     */
    private void displayWaypointSkipNotification() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.job_arrive_skip_waypoint)
                .setTitle(R.string.job_arrive_waypoint)
                .setPositiveButton(R.string.Yes,
                        new DialogInterface.OnClickListener() {


                            public void onClick(DialogInterface dialog, int whichButton) {
                                setCurrentWaypointArrived(true);
                            }


                        }

                )
                .setNegativeButton(R.string.No,
                        new DialogInterface.OnClickListener() {


                            public void onClick(DialogInterface dialog, int whichButton) {
                                //Do nothing.
                            }


                        });
        builder.show();
    }

    /**
     * Yes ends the assignment even though some stops have no arrival.
     */
    private void displayJobEndWaypointSkipNotification() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.job_end_skipped_waypoints)
                .setTitle(R.string.job_ending)
                .setPositiveButton(R.string.Yes,
                        new DialogInterface.OnClickListener() {


                            public void onClick(DialogInterface dialog, int whichButton) {
                                setAssignmentEnded();
                            }


                        }

                )
                .setNegativeButton(R.string.No,
                        new DialogInterface.OnClickListener() {


                            public void onClick(DialogInterface dialog, int whichButton) {
                                //Do nothing.
                            }


                        });
        builder.show();
    }

    /**
     * Records departure from the displayed stop. On the last page the assignment is ended, offered
     * for ending, or the button turns to End; on other pages routing to the next stop starts. The
     * departure is then stamped on the stop's rows and the flipper moves on.
     */
    private void setCurrentWaypointDeparted() {

        AssignmentDataSet.TrunkDataTable trunkDataTable = new AssignmentDataSet.TrunkDataTable(mContext);
        AssignmentDataSet.WaypointDataTable waypointDataTable = new AssignmentDataSet.WaypointDataTable(mContext);
        AssignmentDataSet.AssignmentDataTable assignmentDataTable = new AssignmentDataSet.AssignmentDataTable(mContext);

        trunkDataTable.fillByAssignmentID(mintAssignmentID);
        waypointDataTable.fillByAssignmentID(mintAssignmentID);
        assignmentDataTable.fillByAssignmentID(mintAssignmentID);

        AssignmentDataSet.AssignmentDataTable.AssignmentDataRow assignmentDataRow;
        AssignmentDataSet.WaypointDataTable.WaypointDataRow row;
        assignmentDataRow = assignmentDataTable.getRowByAssignmentID(mintAssignmentID);

        row = waypointDataTable.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());


        if (mvfWaypoints.getDisplayedChild() == mvfWaypoints.getChildCount() - 1) {

            // With assignment times hidden, the last departure ends the assignment directly, which
            // asks for the odometer.
            if (mblnHideAssignmentTimes) {
                setAssignmentEnded();
            } else if (assignmentDataRow != null) {

                if (assignmentDataRow.getEndDateTime().equals("")) {
                    if ((AssignmentDataSet.WaypointDataTable.getNonArrivedCount(mContext, mintAssignmentID) == 0) && isJobFinishedPromptEnabled()) {
                        queryEndAssignment(true);
                    } else {
                        // When stops are still not arrived or the prompt is disabled, the driver
                        // ends later with the End button.
                        mcmdDeparted.setText(getString(R.string.End));
                    }

                }
            }
        } else {
            directToNextWaypoint();
            coPilotDirectToNextWaypoint();
        }

        if (row != null) {
            for (AssignmentDataSet.WaypointDataTable.WaypointDataRow r : waypointDataTable.getRowsByActivityAndFullAddress(mvfWaypoints.getDisplayedChild() - 1, row.getWaypointActivityID(), row.getFullAddress())) {
                r.setDepartedDateTime(Global.dbDateFormat.format(new Date()));
                r.setSyncRequired(true);
                r.setEditMode(ecsEditMode.CHANGED);
            }

            waypointDataTable.update();
        }

        DisplayNextWaypoint(row);
    }

    /**
     * Routes to the page after the displayed one through TrimbleService. Nothing happens on the
     * last page or when the service is disabled, and launch failures are only logged.
     */
    private void coPilotDirectToNextWaypoint() {
        AssignmentDataSet.WaypointDataTable waypointDataTable = new AssignmentDataSet.WaypointDataTable(this);

        waypointDataTable.fillByAssignmentID(mintAssignmentID);

        AssignmentDataSet.WaypointDataTable.WaypointDataRow row;
        row = waypointDataTable.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());

        if (row == null) {
            return;
        }

        // check for the next waypoint

        row = waypointDataTable.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild() + 1);

        if (row == null) {
            return;
        }


        ITrimbleService trimbleService = new TrimbleService();
        if (!trimbleService.isEnabled(this)) {
            return;
        }

        CopilotDirectResult r = trimbleService.directToNextWaypoint(this, row);

        if (r.success) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(r.copilotString));

                this.startActivity(i);

            } catch (Exception e) {
                General.logError(mContext, e, "JobForm", "CoPilotDirectToNextWaypoint");
            }
        }
    }


    /**
     * Moves to the next page unless already on the last one. When the given row is marked skipped
     * the page stays, but the data and buttons are still refreshed.
     */
    private void DisplayNextWaypoint(AssignmentDataSet.WaypointDataTable.WaypointDataRow row) {

        if (row != null) {
            if (mvfWaypoints != null) {
                if (mvfWaypoints.getDisplayedChild() < mvfWaypoints.getChildCount() - 1) {
                    if (!row.isSkipped()) {
                        mvfWaypoints.showNext();
                    }

                    onSelectedWaypointChanged();
                }
            }
        }
    }

    /**
     * Stores the override choice, 1 or 2 from the mandatory POD menu, on the stop's rows; the sync
     * flag is set by the departure that follows.
     */
    private void setCurrentWaypointNoSign(int intNoSign) {
        AssignmentDataSet.WaypointDataTable waypointDataTable = new AssignmentDataSet.WaypointDataTable(mContext);
        AssignmentDataSet.WaypointDataTable.WaypointDataRow row;

        waypointDataTable.fillByAssignmentID(mintAssignmentID);
        row = waypointDataTable.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());

        if (row != null) {

            for (AssignmentDataSet.WaypointDataTable.WaypointDataRow r : waypointDataTable.getRowsByActivityAndFullAddress(mvfWaypoints.getDisplayedChild() - 1, row.getWaypointActivityID(), row.getFullAddress())) {
                r.setNoSign(intNoSign);
                r.setEditMode(ecsEditMode.CHANGED);

            }

            waypointDataTable.update();
        }
    }

    /**
     * Buttons report to onButtonClicked, the POD text fields to onTextChanged, and the seal
     * checkbox to onCheckboxChecked.
     */
    @Override
    public void setupEventHandlers() {
        setupButtonClickEventHandler(R.id.cmd_job_waypoint_arrived);
        setupButtonClickEventHandler(R.id.cmd_job_waypoint_departed);

        setupButtonClickEventHandler(R.id.cmd_job_pod_save);
        setupButtonClickEventHandler(R.id.cmd_job_pod_terms);
        setupButtonClickEventHandler(R.id.cmd_job_pod_signature);
        setupButtonClickEventHandler(R.id.cmd_job_pod_attach);
        setupButtonClickEventHandler(R.id.cmd_job_pod_paper_pod);
        setupButtonClickEventHandler(R.id.cmd_back);

        setupButtonClickEventHandler(R.id.cmd_job_add_attachment);
        setupButtonClickEventHandler(R.id.cmd_job_add_camera_image);
        setupButtonClickEventHandler(R.id.cmd_job_qa_right);
        setupButtonClickEventHandler(R.id.cmd_job_qa_left);

        setupTextChangedEventHandler(mtxtEmail);
        setupTextChangedEventHandler(mtxtName);
        setupTextChangedEventHandler(mtxtObservations);
        setupCheckboxCheckedEventHandler(mchkSealIntact);
    }

    /**
     * Waypoint pages are built first, since the job data is picked by the displayed page.
     */
    private void showData() {
        mvfWaypoints = (ViewFlipper) mTabHost.findViewById(R.id.vf_job_waypoints);

        showWaypointData();
        showJobDataByCurrentWaypoint();

    }


    /**
     * Rebuilds the job, cargo and POD tabs for the displayed stop between setRefreshInProgress
     * true and false; nothing is rebuilt when no stop matches the page.
     */
    private void showJobDataByCurrentWaypoint() {
        setRefreshInProgress(true);

        WaypointDataRow currentWaypoint = getDisplayedWaypoint();

        if (currentWaypoint != null)
        {
            showJobDataByWaypointActivityAndAddress(mvfWaypoints.getDisplayedChild(), currentWaypoint.getWaypointActivityID(), currentWaypoint.getFullAddress());
        }

        setRefreshInProgress(false);
    }

    /**
     * Uses a fresh table on each call, so the row reflects the latest stored state.
     */
    private WaypointDataRow getDisplayedWaypoint()
    {
        WaypointDataTable daWaypoint = new WaypointDataTable(mContext);
        daWaypoint.fillByAssignmentID(mintAssignmentID);

        return daWaypoint.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());
    }

    /**
     * Rebuilds the job and cargo tabs for every consignment at the stop. The first consignment
     * fills the POD tab and the form's POD state. Each consignment then adds a job view and cargo
     * views chosen by haulage type, and the tab labels show counts.
     */
    private void showJobDataByWaypointActivityAndAddress(int intWaypointPosition, int intWaypointActivityID, String strFullAddress) {
        AssignmentDataSet dsAssignment = new AssignmentDataSet(mContext);
        dsAssignment.fillByAssignmentID(mintAssignmentID);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout llJob = (LinearLayout) findViewById(R.id.ll_job_job);
        LinearLayout llCargo = (LinearLayout) findViewById(R.id.ll_job_cargo);

        llJob.removeAllViews();
        llCargo.removeAllViews();

        AssignmentDataRow daAssignment = dsAssignment.getAssignmentDataTable().getRowByAssignmentID(mintAssignmentID);

        Integer intTotalItems = 0;

        // Must be set before the cargo views below, whose editability depends on it.
        mblnJobFinished = !daAssignment.getEndDateTime().equals("");

        WaypointDataTable daConsignments = dsAssignment.getWaypointDataTable();
        Vector<WaypointDataRow> consignmentList;
        consignmentList = daConsignments.getRowsByActivityAndFullAddress(
                intWaypointPosition,
                intWaypointActivityID,
                strFullAddress
        );

        int intTotalConsignments = consignmentList.size();

        // The last child of the tab's view is its label; three consignments give Jobs (3), and one
        // gives Job.
        ViewGroup tabWidget = (ViewGroup) mTabHost.getTabWidget().getChildAt(TAB_JOB); // Second tab ("Job")
        TextView tvTab = (TextView) tabWidget.getChildAt(tabWidget.getChildCount() - 1);

        if (intTotalConsignments > 1) {
            tvTab.setText(getString(R.string.Jobs) + " (" + Integer.toString(intTotalConsignments) + ")");
        } else {
            tvTab.setText(getString(R.string.Job));
        }
        WaypointDataTable dtJob = dsAssignment.getWaypointDataTable();
        Vector<WaypointDataTable.WaypointDataRow> vdrJob;
        vdrJob = dtJob.getRowsByActivityAndFullAddress(intWaypointPosition, intWaypointActivityID, strFullAddress);
        String strWarnings = "";
        boolean blnFirst = false;

        int intJobItemCount = 0;

        for (WaypointDataRow drJob : vdrJob) {
            // Each consignment's cargo view shows its own warnings.
            strWarnings = "";
            // Only the first consignment's POD values are shown, since savePOD writes the same
            // values to all of them.
            if (!blnFirst) {
                mtxtEmail.setText(drJob.getPODEmail());
                mtxtName.setText(drJob.getPODName());
                mtxtObservations.setText(drJob.getPODObservations());
                mchkSealIntact.setChecked(drJob.getPODSealIntact());
                mbytBlob = drJob.getPODSignature();
                // A stored POD date means the POD was sent.
                mblnPOD = !drJob.getPODDateTime().equals("");
                mblnSignatureIsPOD = drJob.isSignaturePOD();
                mblnMandatoryPOD = drJob.getMandatoryPOD();

                togglePODControlsEnabled(drJob);

                if (mlblArrivalTime != null) {
                    String strTime = "";

                    try {
                        strTime = General.getTime(this, drJob.getActualDateTime());
                    } catch (ParseException e) {
                        // Do nothing
                    }

                    if (strTime != null && !strTime.equals("")) {
                        mlblArrivalTime.setText(String.format("%s:%s", getString(R.string.Arrived), strTime));
                    } else {
                        mlblArrivalTime.setText("");
                    }
                }
                if ((mlblTimeNow != null) && (mclkNow != null)) {
                    String strTime = "";

                    try {
                        strTime = General.getTime(this, drJob.getPODDateTime());
                    } catch (ParseException e) {
                        // Do nothing
                    }

                    if (strTime != null && !strTime.equals("")) {
                        mlblTimeNow.setText(String.format("%s:%s", getString(R.string.Signed), strTime));
                        mclkNow.setVisibility(View.GONE);
                    } else {
                        mlblTimeNow.setText(String.format("%s:", getString(R.string.Time_Now)));
                        mclkNow.setVisibility(View.VISIBLE);
                    }
                }
                if (drJob.getPODName().equals("")) {
                    mchkSealIntact.setChecked(true); // Default to seal intact when no POD name has been entered
                }

                // The attachment list is rebuilt from the blobs linked to the first consignment's
                // waypoint row.
                marrBlobs = new ArrayList<AttachmentManagerForm.BlobItem>();
                BlobDataTable daBlob = new BlobDataTable(this);
                daBlob.fillByWaypoint(drJob.getID());
                for (BlobDataTable.BlobDataRow drBlob : daBlob.getRows())
                    marrBlobs.add(new AttachmentManagerForm.BlobItem(drBlob.getFilename(), drBlob.getID()));

                setAttachButtonText();

                blnFirst = true;
            }

            ViewGroup viewJob = (ViewGroup) inflater.inflate(R.layout.f_job_job, null);
            llJob.addView(viewJob);

            TrunkDataRow dr = dsAssignment.getTrunkDataTable().getRowByTrunkID(drJob.getTrunkID());

            if (dr != null) {
                WaypointDataTable daWaypoint = dsAssignment.getWaypointDataTable();

                // Once any waypoint of this trunk has a POD, the container number and checked
                // values are locked.
                boolean blnPODsExist = daWaypoint.getAnyPODExists(dr.getTrunkID());

                // Import seals read Seal Intact and export seals read Sealed; reposition and
                // general haulage hide the checkbox.
                switch (daAssignment.getHaulageTypeID()) {
                    case Global.HAULAGE_TYPE_CONTAINER:
                        switch (dr.getJobTypeID()) {
                            case Global.JOB_TYPE_IMPORT:
                                mlblSealIntact.setText(getString(R.string.Seal_Intact));
                                toggleSealIntactControlsVisible(true);
                                break;
                            case Global.JOB_TYPE_EXPORT:
                                mlblSealIntact.setText(getString(R.string.Sealed));
                                toggleSealIntactControlsVisible(true);
                                break;
                            case Global.JOB_TYPE_REPOSITION:
                                toggleSealIntactControlsVisible(false);
                                break;
                        }
                        break;

                    case Global.HAULAGE_TYPE_GENERAL:
                        toggleSealIntactControlsVisible(false);
                        break;

                }

                // Container jobs other than container plus domestic count consignments; otherwise
                // the cargo rows of every consignment at the stop are counted. Example: general
                // haulage with two consignments of 2 and 3 rows gives Cargo (5), with rows
                // numbered 1/5 to 5/5.
                if (daAssignment.getHaulageTypeID() != Global.HAULAGE_TYPE_GENERAL && !isContainerPlusDomestic(dr, daAssignment)) {

                    intTotalItems = dsAssignment.getWaypointDataTable().getRowsByActivityAndFullAddress(
                            intWaypointPosition,
                            intWaypointActivityID,
                            strFullAddress
                    ).size();
                } else {
                    intTotalItems = 0;
                    for (WaypointDataRow drConsignment : dsAssignment.getWaypointDataTable().getRowsByActivityAndFullAddress(
                            intWaypointPosition,
                            intWaypointActivityID,
                            strFullAddress
                    )) {
                        CargoDataTable daCargo = dsAssignment.getCargoDataTable();
                        Vector<CargoDataTable.CargoDataRow> drCargoVector;

                        drCargoVector = daCargo.getRowsByTrunkID(drConsignment.getTrunkID());

                        intTotalItems += drCargoVector.size();
                    }
                }

                ViewGroup tabWidget2 = (ViewGroup) mTabHost.getTabWidget().getChildAt(TAB_CARGO); // Third tab ("Cargo")
                TextView tvTab2 = (TextView) tabWidget2.getChildAt(tabWidget2.getChildCount() - 1);

                if (intTotalItems > 1) {
                    tvTab2.setText(getString(R.string.Cargo) + " (" + Integer.toString(intTotalItems) + ")");
                } else {
                    tvTab2.setText(getString(R.string.Cargo));
                }

                // Same joining as in printPOD, but without trimming the parts.
                String strShipmentDetails = (dr.getVoyageVessel().equals("") ? "" : dr.getVoyageVessel() + "/") +
                        (dr.getVoyageNumber().equals("") ? "" : dr.getVoyageNumber() + "/") +
                        (dr.getVoyageReference().equals("") ? "" : dr.getVoyageReference() + "/") +
                        (dr.getLineBLNumber().equals("") ? "" : dr.getLineBLNumber() + "/") +
                        (dr.getDischargePortName().equals("") ? "" : dr.getDischargePortName() + "/") +
                        (dr.getFinalDestinationPortName().equals("") ? "" : dr.getFinalDestinationPortName() + "/");

                // Strip the trailing separator, if any detail was present
                int intLastSlash = strShipmentDetails.lastIndexOf("/");
                if (intLastSlash >= 0) {
                    strShipmentDetails = strShipmentDetails.substring(0, intLastSlash);
                }

                switch (dr.getJobTypeID()) {
                    case Global.JOB_TYPE_IMPORT:
                        ((TextView) viewJob.findViewById(R.id.txt_job_job_type)).setText(getString(R.string.Import));
                        break;
                    case Global.JOB_TYPE_EXPORT:
                        ((TextView) viewJob.findViewById(R.id.txt_job_job_type)).setText(getString(R.string.Export));
                        break;
                    case Global.JOB_TYPE_REPOSITION:
                        ((TextView) viewJob.findViewById(R.id.txt_job_job_type)).setText(getString(R.string.Reposition));
                        break;
                }
                ((TextView) viewJob.findViewById(R.id.txt_job_job_trunk_number)).setText(dr.getTrunkNumber());

                // Subcontractors are not shown the customer name or reference.
                if (!Global.getSubcontractor(mContext)) {
                    ((TextView) viewJob.findViewById(R.id.txt_job_job_customer)).setText(dr.getCustomerName());
                    ((TextView) viewJob.findViewById(R.id.txt_job_job_customer_ref)).setText(dr.getCustomerReference());
                }
                ((TextView) viewJob.findViewById(R.id.txt_job_job_instructions)).setText(dr.getDriversInstructions());
                ((TextView) viewJob.findViewById(R.id.txt_job_job_shipment_details)).setText(strShipmentDetails);

                if (daAssignment != null) {
                    switch (daAssignment.getHaulageTypeID()) {
                        case Global.HAULAGE_TYPE_CONTAINER: {
                            boolean blnFirstWarning = (strWarnings == "");

                            // strWarnings is reset for each consignment, so the warnings are
                            // composed from this consignment's own flags.
                            if ((dr.getNeedDocs() | dr.getHazardous() | dr.getGenSet() | dr.getOutOfGauge()) & blnFirstWarning) {
                                // Example: a hazardous reefer gives the HAZARDOUS line, the
                                // translated hazard details and the REEFER line, each marked with
                                // asterisks.
                                strWarnings = (dr.getNeedDocs() ? "***" + getString(R.string.ADDITIONAL_DOCS) + "***\n" : "") +
                                        (dr.getHazardous() ? "***" + getString(R.string.HAZARDOUS) + "***\n" +
                                                getTranslatedHazards(dr) : "") +
                                        (dr.getGenSet() ? "***" + getString(R.string.REEFER) + "***\n" : "") +
                                        (dr.getOutOfGauge() ? "***" + getString(R.string.OUT_OF_GAUGE) + "***" : "");
                            }

                            ViewGroup viewCargo = (ViewGroup) inflater.inflate(R.layout.f_job_cargo_container, null);
                            llCargo.addView(viewCargo);

                            // The trailer box is looked up in the whole form rather than in
                            // viewCargo.
                            AutoCompleteTextView sp = (AutoCompleteTextView) findViewById(R.id.cbo_job_cargo_container_trailer);
                            EditText txtContainerNumber = (EditText) viewCargo.findViewById(R.id.txt_job_cargo_container_number);
                            EditText txtSealNumber = (EditText) viewCargo.findViewById(R.id.txt_job_cargo_container_seal_number);

                            TrailerDataTable daTrailer = new TrailerDataTable(this);
                            daTrailer.fillSorted("TrailerName_tx ASC");

                            final General.SpinnerItem[] saTrailerNames = daTrailer.getTrailerNameSpinnerItemArray();
                            ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, saTrailerNames);
                            sp.setAdapter(arrayAdapter);

                            // Trailer editing is allowed only when Allow_Trailer_Update is "1".
                            String strTrailerEdit = SystemOptionDataTable.getOptionValue(this, "Allow_Trailer_Update");

                            if (strTrailerEdit != null && strTrailerEdit.equals("1")) {
                                sp.setEnabled(true);
                            } else {
                                sp.setEnabled(false);
                            }

                            txtContainerNumber.setText(dr.getContainerNumber().toUpperCase());
                            sp.setText(TrailerDataTable.getTrailerNameByTrailerID(this, daAssignment.getTrailerID()));

                            String strEditSeal = SystemOptionDataTable.getOptionValue(mContext, "Import_Seal_Number_Check");

                            // With Import_Seal_Number_Check on, an import seal that is not yet
                            // locked is left blank, so the driver enters it without seeing the one
                            // sent.
                            boolean blnSealNumber = strEditSeal != null && strEditSeal.equals("1");

                            if (!blnSealNumber || dr.getPackageSealNumbersLocked() || dr.getJobTypeID() != Global.JOB_TYPE_IMPORT) {
                                txtSealNumber.setText(dr.getPackageSealNumbers());
                            }

                            txtContainerNumber.setEnabled(CanEditContainerNumber(dr, daAssignment, blnPODsExist));

                            // && binds tighter than ||. The seal is editable when the check is on
                            // and the seal unlocked, or for any non-import trunk, unless it is a
                            // non-load stop with PODs or the job is finished. For example, an
                            // export trunk at a load stop on an open job is editable.
                            if (blnSealNumber && !dr.getPackageSealNumbersLocked() || dr.getJobTypeID() != Global.JOB_TYPE_IMPORT) {
                                if (drJob.getWaypointActivityID() != Global.WAYPOINT_ACTIVITY_LOAD && blnPODsExist || mblnJobFinished) {
                                    txtSealNumber.setEnabled(false);
                                } else {
                                    txtSealNumber.setEnabled(true);
                                }
                            } else {
                                txtSealNumber.setEnabled(false);
                            }

                            // The trunk ID wired here is the intRowID that onEditTextTouched uses
                            // to find the row.
                            setupEditTextOnTouchEventHandler(txtContainerNumber, dr.getTrunkID(), getString(R.string.Container_Number));
                            setupEditTextOnTouchEventHandler(txtSealNumber, dr.getTrunkID(), getString(R.string.Seal_Number));

                            setupItemSelectedEventHandler(sp);

                            ((TextView) viewCargo.findViewById(R.id.txt_job_cargo_container_type)).setText(dr.getContainerTypeName());
                            ((TextView) viewCargo.findViewById(R.id.txt_job_cargo_container_iso_code)).setText(dr.getContainerTypeISO());
                            ((TextView) viewCargo.findViewById(R.id.txt_job_cargo_container_gross_weight)).setText(Integer.toString(Float.valueOf(dr.getGrossWeight()).intValue()));
                            ((TextView) viewCargo.findViewById(R.id.txt_job_cargo_container_cargo_description)).setText(dr.getCargoDescription());

                            if (!strWarnings.equals("")) {
                                ((TextView) viewCargo.findViewById(R.id.txt_job_cargo_container_warnings)).setText(strWarnings);
                            } else {
                                ((TableRow) viewCargo.findViewById(R.id.tr_job_cargo_container_warnings)).setVisibility(View.GONE);
                                ((TableRow) viewCargo.findViewById(R.id.tr_job_cargo_container_warnings2)).setVisibility(View.GONE);
                            }

                            // display cargo information for just the container job items
                            if (General.isContainerJobCheckedValueEditable(mContext)) {
                                ViewGroup viewCargoItems = (ViewGroup) inflater.inflate(R.layout.f_checked_values, null);

                                llCargo.addView(viewCargoItems);

                                setupCheckedValueView(dr, viewCargoItems, blnPODsExist);
                            }

                            // if container + domestic then display only the local cargo items for the
                            // container waypoint consignment.
                            if (isContainerPlusDomestic(dr, daAssignment)) {
                                // The running item index is carried across consignments by
                                // returning it.
                                intJobItemCount = setupCargoItemsForDomestic(dsAssignment, inflater, intTotalItems, intJobItemCount, dr, viewCargo);
                            }

                            break;
                        }

                        // Any haulage other than container uses the general layout with checked
                        // values and a trailer box.
                        default: {
                            ViewGroup viewCargo = (ViewGroup) inflater.inflate(R.layout.f_job_cargo_general, null);
                            llCargo.addView(viewCargo);

                            ViewGroup viewCargoItems = (ViewGroup) inflater.inflate(R.layout.f_checked_values, null);
                            llCargo.addView(viewCargoItems);

                            setupCheckedValueView(dr, viewCargoItems, blnPODsExist);

                            LinearLayout llDynamicCargoRows = (LinearLayout) viewCargoItems.findViewById(R.id.ll_cargo_cargoitems);

                            //region trailer
                            {
                                AutoCompleteTextView sp = (AutoCompleteTextView) findViewById(R.id.cbo_job_cargo_general_trailer);

                                TrailerDataTable daTrailer = new TrailerDataTable(this);
                                daTrailer.fillSorted("TrailerName_tx ASC");

                                final General.SpinnerItem[] saTrailerNames = daTrailer.getTrailerNameSpinnerItemArray();

                                //A new ArrayAdapter to hold the SpinnerItems
                                ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, saTrailerNames);

                                sp.setAdapter(arrayAdapter); //Binds SpinnerItem[] to the trailer field

                                String strTrailerEdit = SystemOptionDataTable.getOptionValue(this, "Allow_Trailer_Update");

                                if (strTrailerEdit != null && strTrailerEdit.equals("1")) {
                                    sp.setEnabled(true);
                                } else {
                                    sp.setEnabled(false);
                                }

                                sp.setText(TrailerDataTable.getTrailerNameByTrailerID(this, daAssignment.getTrailerID()));
                                setupItemSelectedEventHandler(sp);
                            }
                            //endregion
                            {
                                CargoDataTable daCargo = dsAssignment.getCargoDataTable();

                                Vector<CargoDataTable.CargoDataRow> drCargoVector = daCargo.getRowsByTrunkID(dr.getTrunkID());

                                for (CargoDataTable.CargoDataRow drCargo : drCargoVector) {
                                    intJobItemCount++;
                                    ViewGroup gridRow = (ViewGroup) inflater.inflate(R.layout.layout_gridrow_cargo, null);

                                    llDynamicCargoRows.addView(gridRow);
                                    gridRow.setVisibility(View.VISIBLE);

                                    // The first hazardous cargo row supplies the warning, and
                                    // later rows keep it.
                                    if (drCargo.getHazardous() && strWarnings.equals("")) {
                                        strWarnings = drCargo.getHazardous() ? "***" + getString(R.string.HAZARDOUS) + "***\n" +
                                                getTranslatedHazards(drCargo) : "";
                                    }

                                    if (!strWarnings.equals("")) {
                                        ((TextView) viewCargo.findViewById(R.id.txt_job_cargo_general_warnings)).setText(strWarnings);
                                    } else {
                                        ((TableRow) viewCargo.findViewById(R.id.tr_job_cargo_general_warnings)).setVisibility(View.GONE);
                                        ((TableRow) viewCargo.findViewById(R.id.tr_job_cargo_general_warnings2)).setVisibility(View.GONE);
                                    }

                                    ((TextView) gridRow.findViewById(R.id.lbl_gridrow_cargo_package_index)).setText(Integer.toString(intJobItemCount) + "/" + intTotalItems);
                                    ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_description)).setText(drCargo.getDescription());
                                    ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_package_type)).setText(drCargo.getPackageTypeName());
                                    ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_booked_gross_weight)).setText(Integer.toString(Float.valueOf(drCargo.getGrossWeight()).intValue()));
                                    ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_booked_packages)).setText(Integer.toString(drCargo.getNumberOfPackages()));
                                    ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_booked_volume)).setText(Integer.toString(Float.valueOf(drCargo.getVolume()).intValue()));
                                    ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_location_from)).setText(drCargo.getLocationFrom());
                                    ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_location_to)).setText(drCargo.getLocationTo());
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a grid row for each cargo item of the trunk; intJobItemCount is the stop's total and
     * intJobItemIndex the running index.
     */
    private int setupCargoItemsForDomestic(
            final AssignmentDataSet dsAssignment,
            final LayoutInflater inflater,
            final Integer intJobItemCount,
            int intJobItemIndex,
            final TrunkDataRow trunk, ViewGroup parent) {
        LinearLayout llDynamicCargoRows = (LinearLayout) parent.findViewById(R.id.ll_container_cargo_cargoitems);
        CargoDataTable daCargo = dsAssignment.getCargoDataTable();
        Vector<CargoDataTable.CargoDataRow> drCargoVector = daCargo.getRowsByTrunkID(trunk.getTrunkID());
        for (CargoDataTable.CargoDataRow drCargo : drCargoVector) {
            // The index reached is returned, so numbering runs on across consignments; starting
            // from 0 with 3 rows and a total of 3 gives "1/3", "2/3", "3/3".
            intJobItemIndex++;
            ViewGroup gridRow = (ViewGroup) inflater.inflate(R.layout.layout_gridrow_cargo, null);

            llDynamicCargoRows.addView(gridRow);
            gridRow.setVisibility(View.VISIBLE);

            ((TextView) gridRow.findViewById(R.id.lbl_gridrow_cargo_package_index)).setText(Integer.toString(intJobItemIndex) + "/" + intJobItemCount);
            ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_description)).setText(drCargo.getDescription());
            ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_package_type)).setText(drCargo.getPackageTypeName());
            ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_booked_gross_weight)).setText(Integer.toString(Float.valueOf(drCargo.getGrossWeight()).intValue()));
            ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_booked_packages)).setText(Integer.toString(drCargo.getNumberOfPackages()));
            ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_booked_volume)).setText(Integer.toString(Float.valueOf(drCargo.getVolume()).intValue()));
            ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_location_from)).setText(drCargo.getLocationFrom());
            ((TextView) gridRow.findViewById(R.id.txt_gridrow_cargo_location_to)).setText(drCargo.getLocationTo());
        }
        return intJobItemIndex;
    }

    /**
     * Domestic jobs carried on a container assignment list their own cargo items.
     */
    private boolean isContainerPlusDomestic(TrunkDataRow drTrunk, AssignmentDataRow drAssignment) {
        return drAssignment.getHaulageTypeID() == Global.HAULAGE_TYPE_CONTAINER && drTrunk.getJobTypeID() == Global.JOB_TYPE_DOMESTIC;
    }

    /**
     * The container number is editable only for non-import trunks on assignments that are not
     * reloads, before any POD exists and while the job is open.
     */
    private boolean CanEditContainerNumber(TrunkDataRow drTrunk, AssignmentDataRow drAssignment, boolean anyPODsExist) {
        return drTrunk.getJobTypeID() != Global.JOB_TYPE_IMPORT &&
                !isAssignmentReload(drAssignment) &&
                !anyPODsExist &&
                !mblnJobFinished;
    }

    private boolean isAssignmentReload(AssignmentDataRow daAssignment) {
        // A combine type code of RLD marks a reload.
        return daAssignment != null && daAssignment.getCombineTypeCode().equals("RLD");
    }

    /**
     * A missing row or missing details give an empty string; otherwise HazardTranslator turns the
     * stored details into readable text.
     */
    private String getTranslatedHazards(CargoDataRow daCargo) {
        if (daCargo == null) return "";

        return getTranslatedHazards(daCargo.getHazardousDetails());
    }
		
	private String getTranslatedHazards(TrunkDataTable.TrunkDataRow trunkRow) {
        if (trunkRow == null)
            return "";

        return getTranslatedHazards(trunkRow.getHazardousDetails());
    }

    private String getTranslatedHazards(String hazards) {
        if (hazards == null) {
            return "";
        }

        return HazardTranslator.translate(mContext, hazards);
    }

	/**
	 * Shows the POD_Terms option text; an empty or missing option shows nothing.
	 */
	private void onShowPODTermsClicked() {

		String strPODTerms = SystemOptionDataTable.getOptionValue(this, "POD_Terms");

		if(strPODTerms != null && !strPODTerms.equals(""))
			(new AlertDialog.Builder(this))
			    .setTitle(getString(R.string.Terms))
			    .setMessage(SystemOptionDataTable.getOptionValue(this, "POD_Terms"))
			    .setPositiveButton(getString(R.string.OK), null)
			    .show();
	}

	/**
	 * A contact name is required first. A held drawn signature is passed to SignatureForm but a
	 * paper photo is not, and ENABLED tells the form whether signing is allowed; the result
	 * returns as RES_SIGNATURE_TAKEN.
	 */
	private void onShowPODSignatureClicked() {
		//check if the name is filled first
		if(!mtxtName.getText().toString().equals("")) {

			Intent SignatureForm = new Intent(this,com.lanvovel.forms.SignatureForm.class);
			if(mbytBlob != null && !mblnSignatureIsPOD) {
				SignatureForm.putExtra("BLOB", mbytBlob);
			}

			SignatureForm
					.putExtra("ENABLED", mblnPODEnabled);

			startActivityForResult(SignatureForm, Global.ACT_SIGNATURE_FORM);
		}
		else {
			shout(getString(R.string.Enter_name_before_pod_signature));
		}
	}

	/**
	 * False when no stop matches the displayed page.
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

	/**
	 * A name is required first. A held paper photo is opened for viewing; otherwise the camera
	 * opens under ACT_CAMERA, the only request whose picture becomes the POD.
	 */
	public void onGetPaperPODClicked() {
		//check if POD name has been typed first
		if(!mtxtName.getText().toString().equals("")) {

			if(mbytBlob != null && mblnSignatureIsPOD) {

				Intent viewPaperPOD = new Intent(this, ImageViewerForm.class);

				viewPaperPOD.putExtra("ImageBlob",mbytBlob);
				startActivity(viewPaperPOD);
			}
			else {
				startActivityForResult(new Intent(this, CameraForm.class), Global.ACT_CAMERA);
			}
		}
		else {
			shout(getString(R.string.Enter_name_before_pod_paper));
		}
	}

	/**
	 * Each field shows the checked value when above zero and the booked value otherwise; for
	 * example, a checked weight of 0 and a gross weight of 1500 show 1500.0. Touching a field
	 * opens the edit dialog for the trunk.
	 */
	public void setupCheckedValueView(TrunkDataRow trunkRow, ViewGroup trunkWaypointView, boolean anyPODsExist){
        EditText txtCheckedGrossWeight = (EditText)trunkWaypointView.findViewById(R.id.txt_job_cargo_general_gross_weight_actual);
        EditText txtCheckedNoPackages = (EditText)trunkWaypointView.findViewById(R.id.txt_job_cargo_general_packages_actual);
        EditText txtCheckedVolume = (EditText)trunkWaypointView.findViewById(R.id.txt_job_cargo_general_volume_actual);

            if (Float.valueOf(trunkRow.getCheckedWeight()) > 0) {
                //set checked weight value
                txtCheckedGrossWeight.setText(Float.valueOf(trunkRow.getCheckedWeight()).toString());
            } else {
                //set main weight value
                txtCheckedGrossWeight.setText(Float.valueOf(trunkRow.getGrossWeight()).toString());
            }
            if (trunkRow.getCheckedNumberOfPackages() > 0) {
                txtCheckedNoPackages.setText(Integer.toString(trunkRow.getCheckedNumberOfPackages()));
            } else {
                txtCheckedNoPackages.setText(Integer.toString(trunkRow.getNumberOfPackages()));
            }
            if (Float.valueOf(trunkRow.getCheckedVolume()) > 0) {
                txtCheckedVolume.setText(Float.valueOf(trunkRow.getCheckedVolume()).toString());
            } else {
                txtCheckedVolume.setText(Float.valueOf(trunkRow.getVolume()).toString());
            }

					// Fields stay read-only once a POD exists or the job is finished.
					txtCheckedGrossWeight.setEnabled(!(anyPODsExist) & !mblnJobFinished);
					txtCheckedNoPackages.setEnabled(!(anyPODsExist) & !mblnJobFinished);
					txtCheckedVolume.setEnabled(!(anyPODsExist) & !mblnJobFinished);
            		
					this.setupEditTextOnTouchEventHandler(txtCheckedGrossWeight, trunkRow.getTrunkID(), getString(R.string.Gross_Weight));
					this.setupEditTextOnTouchEventHandler(txtCheckedNoPackages, trunkRow.getTrunkID(), getString(R.string.Number_of_Packages));
					this.setupEditTextOnTouchEventHandler(txtCheckedVolume, trunkRow.getTrunkID(), getString(R.string.Volume));
    }

	public void goBack(){
		onBackPressed();
	}
	
		
	/**
	 * Builds the flipper pages, one per run of consecutive rows sharing address and activity, and
	 * opens on the first stop that is neither departed nor skipped. Each row may add a trunk
	 * section with its reference and instructions to its page.
	 */
	private void showWaypointData() {
		
		setRefreshInProgress(true);
		
		AssignmentDataSet dtsAssignment = new AssignmentDataSet(mContext);
				
		//Ensure the data for this assignment is loaded, and find the assignment row
		dtsAssignment.fillByAssignmentID(mintAssignmentID);
		AssignmentDataRow assignmentRow = dtsAssignment.getAssignmentDataTable().getRowByAssignmentID(mintAssignmentID);	
		
		// The form is closed but building continues; the later steps test for a null row.
		if(assignmentRow == null) {
			shout(getString(R.string.Job_not_found));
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
	
				// Only consecutive duplicates merge: rows A load T1, A load T2 and B unload T1
				// make two pages, the first listing both trunks.
				if (!waypointRow.getFullAddress().equals(strFullAddressPrevious) | waypointRow.getWaypointActivityID() != intWaypointActivityIDPrevious) {
					
					waypointView = (ViewGroup) inflater.inflate(R.layout.f_job_waypoint, null);
	
					mvfWaypoints.addView(waypointView);
					
					// Until the active stop is found, each new page is shown as it is added, so
					// the flipper ends on the active page, or on the last page when every stop is
					// departed or skipped. Example: with the second stop active, the first
					// showNext stays on page 0 and the second moves to page 1.
					if(activeWaypointHasBeenFound == false) {
						mvfWaypoints.showNext(); // move on until the active waypoint is displayed
						
						//update the displayed controls
						onSelectedWaypointChanged();
					}
					
					
					if(waypointRow.getDepartedDateTime().equals("") && waypointRow.isSkipped() == false && activeWaypointHasBeenFound == false) {
						// This is the first waypoint that hasn't got a departure date, so this must be the current waypoint
						activeWaypointHasBeenFound = true;
					}
					
					intWaypointIndex++;

                    // Timesheet buttons appear only for drivers who are not subcontractors and
                    // have a current status; the button for that status is disabled.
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
					
					// Booked dates stored at midnight show as dates only.
					if(!waypointRow.getBookedDateTime().equals("")) { 
						try {
							String bookedDate = General.getShortDate(this, waypointRow.getBookedDateTime());
							if(waypointRow.getBookedDateTime().endsWith("00:00:00") == false) {
								bookedDate = bookedDate + " " + General.getTime(this, waypointRow.getBookedDateTime());
							}
							
							((TextView)waypointView.findViewById(R.id.txt_job_waypoint_booked_date_time)).setText(bookedDate);
						} catch (ParseException e) {							
							e.printStackTrace();
						}
	
					}
				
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


				// Every row, first or merged, adds its trunk section to the page of its run.
				if(waypointView != null) {

					TrunkDataRow trunkRow = dtsAssignment.getTrunkDataTable().getRowByTrunkID(waypointRow.getTrunkID());

					// A section is added only when the row has a reference or instructions.
					if (trunkRow != null && (waypointRow.getReference().equals("") != true | waypointRow.getInstructions().equals("") != true)) {

						ViewGroup trunkWaypointView = (ViewGroup) inflater.inflate(R.layout.f_job_waypoint_trunk, null);

						waypointView.addView(trunkWaypointView);

						String strReference = waypointRow.getReference();
						String strInstructions = waypointRow.getInstructions();

						// Carriage returns become line feeds, so the text wraps as lines.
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
						AssignmentDataRow trunkAssignmentRow = dtsAssignment.getAssignmentDataTable().getRowByAssignmentID(trunkRow.getAssignmentID());

						// The earliest-time rows are hidden for container assignments or when no
						// earliest time was shown.
						if(trunkAssignmentRow != null && (trunkAssignmentRow.getHaulageTypeID() == Global.HAULAGE_TYPE_CONTAINER
								| ((TextView) waypointView.findViewById(R.id.txt_job_waypoint_earliest_date_time)).getText().toString().equals(""))) {
							waypointView.findViewById(R.id.tr_lbl_job_waypoint_earliest_date_time).setVisibility(View.GONE);
							waypointView.findViewById(R.id.tr_txt_job_waypoint_earliest_date_time).setVisibility(View.GONE);
						}



						// A stop at the trunk's VGM or customs location is labelled as such
						// instead of by activity; customs is checked last, so it wins if both
						// match.
						int inVGMId = trunkRow.getVGMLocationId();
						int inIGMId = trunkRow.getCustomsplaceId();
						if( inVGMId > 0 && waypointRow.getLocationId() == inVGMId) {
							((TextView)waypointView.findViewById(R.id.txt_job_waypoint_activity)).setText(getString(R.string.VGM));
						}
						if( inIGMId > 0 && waypointRow.getLocationId() == inIGMId) {
							((TextView)waypointView.findViewById(R.id.txt_job_waypoint_activity)).setText(getString(R.string.Customs));
						}
						
					}
				}
				
			}
			
		}

		setRefreshInProgress(false);
	}
	
	/**
	 * POD text edits count as unsaved changes only while the Save POD button is enabled, so values
	 * filled in while the POD is locked are not treated as edits.
	 */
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
			// The same rule applies to this id: it counts only while Save POD is enabled.
			case R.id.txt_job_waypoint_instructions:
			
			//if it is a POD control and there are unsaved changes
      		if(mcmdSavePOD.isEnabled()){
      			mblnPODChanged = true;
      		}
			
	        break;
	      }
	}
	
	/**
	 * Enables POD editing only for a stop that is arrived and not departed, whose POD is unsent,
	 * on an open job. With waypoint times hidden there is no arrival to record, so editing is
	 * always allowed. The paper and signature buttons exclude each other: once one kind is held,
	 * the other is disabled and the held one switches to View.
	 */
	private void togglePODControlsEnabled(WaypointDataRow waypointRow){
		boolean blnPODSent = this.isWaypointPODSent(waypointRow);
		boolean blnPaperPODPresent = this.isWaypointPaperPODPresent(waypointRow);
		boolean blnSignedPODPresent = this.isWaypointSignedPODPresent(waypointRow);
		boolean isWaypointPODPresent = blnPaperPODPresent || blnSignedPODPresent;
		boolean waypointArrived = this.isWaypointArrived(waypointRow);
		boolean JobFinished = this.isJobFinished();
		
		boolean blnPODEnabled = !blnPODSent && waypointArrived && !JobFinished;
		boolean blnPaperPODEnabled = !isWaypointPODPresent || (blnPaperPODPresent && !blnSignedPODPresent);
		boolean blnSignPODEnabled = !isWaypointPODPresent || (blnSignedPODPresent &&  !blnPaperPODPresent);

		if(mblnHideWaypointTimes){
			mblnPODEnabled = true;
		}else{
			mblnPODEnabled = blnPODEnabled;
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
		
		mcmdGetPaperPOD.setEnabled(blnPaperPODEnabled);
		
		mcmdGetPaperPOD.setText(blnPaperPODPresent? R.string.View_Paper_POD : R.string.Get_Paper_POD);
		
		
		mcmdShowPOD.setEnabled(blnSignPODEnabled);
		mcmdShowPOD.setText(blnSignedPODPresent ? R.string.View_Signature : R.string.Sign_POD);
	}

	/**
	 * Container assignments show the trunk's container and seal numbers read-only on the POD tab;
	 * other assignments hide both rows.
	 */
	private void ShowContainerInfoOnPod(WaypointDataRow waypointRow) {

		AssignmentDataSet dtsAssignment = new AssignmentDataSet(mContext);

		//Ensure the data for this assignment is loaded, and find the assignment row
		dtsAssignment.fillByAssignmentID(mintAssignmentID);
		AssignmentDataRow assignmentRow = dtsAssignment.getAssignmentDataTable().getRowByAssignmentID(mintAssignmentID);
		TrunkDataRow trunkRow = dtsAssignment.getTrunkDataTable().getRowByTrunkID(waypointRow.getTrunkID());

		if (assignmentRow != null && assignmentRow.getHaulageTypeID() == Global.HAULAGE_TYPE_CONTAINER && trunkRow != null) {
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
		if(waypointRow != null && !waypointRow.getActualDateTime().equals("") 
									&& waypointRow.getDepartedDateTime().equals("")){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * The same stored blob is a signature when isSignaturePOD is false and a paper photo when it
	 * is true.
	 */
	private boolean isWaypointSignedPODPresent(WaypointDataRow waypointRow){
		if(waypointRow != null){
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
			return !waypointRow.getPODDateTime().equals("");
		}
		else{
			return false;
		}
	}
	
	/**
	 * A missing assignment counts as finished, which disables POD editing.
	 */
	private boolean isJobFinished(){
		AssignmentDataTable dttAssignments = new AssignmentDataTable(mContext);
		//Ensure the data for this assignment is loaded, and find the assignment row
		dttAssignments.fillByAssignmentID(mintAssignmentID);
		AssignmentDataRow assignmentRow = dttAssignments.getRowByAssignmentID(mintAssignmentID);	
		
		return assignmentRow == null || !assignmentRow.getEndDateTime().equals("");
	}
	
	private void toggleSealIntactControlsVisible(boolean blnVisible){
		mchkSealIntact.setVisibility(blnVisible ? View.VISIBLE : View.GONE);
		mlblSealIntact.setVisibility(blnVisible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Resets the waypoint buttons and recomputes them for the displayed page. Start and End
	 * override the arrive and depart states, a disabled button is replaced by an issue button when
	 * QA codes exist, and a pending defect report is opened last.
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
		
    	final Boolean defectReportRequired = General.isDefectJobStartCheckRequired(this);
    	
    	if(assignment_row != null) {	    		
    		if(isStartButtonVisible(assignment_row)) {    			
    			mcmdDeparted.setEnabled(false);    							
    			mcmdArrived.setEnabled(!defectReportRequired);
    			mcmdArrived.setVisibility(View.VISIBLE);
    			// Start is set as literal text; onWaypointArrivedClicked treats any caption other
    			// than Arrived as Start.
    			mcmdArrived.setText("Start");
    		} 
    		
    		if(isEndButtonVisible(assignment_row, rpt_wp, current_wp_row)) {    			
    			mcmdDeparted.setEnabled(true);
    			mcmdDeparted.setVisibility(View.VISIBLE);    			
    			mcmdDeparted.setText(getString(R.string.End));    		
    		} 
    		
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

	/**
	 * True when any QA exception code is stored.
	 */
	private boolean hasQAExceptionCodes() {
		QAExceptionCodeDataTable dt = new QAExceptionCodeDataTable(this);
		
		return dt.retrieveRecordCount() > 0;
	}

	private void navigateToNewDefectReport() {
		Intent intent = new Intent(this, DefectReportForm.class);
		
		startActivityForResult(intent, Global.ACT_NEW_DEFECTREPORT);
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
	
	/**
	 * Start appears only on the first page of an assignment with no start time, and never when
	 * assignment times are hidden.
	 */
	private boolean isStartButtonVisible(AssignmentDataTable.AssignmentDataRow assignmentRow) {
		if(mblnHideAssignmentTimes) {
			return false;
		}
		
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
		
		// && binds tighter than |, so End shows on the last page once it is departed, or on any
		// page of a started assignment when waypoint times are hidden.
		return isDisplayedWaypointLast(rpt_wp) && isWaypointDeparted(current_wp_row) | mblnHideWaypointTimes;
	}

	private boolean isAssignmentStarted(AssignmentDataTable.AssignmentDataRow assignmentRow) {
		return assignmentRow != null && !assignmentRow.getStartDateTime().equals("") && assignmentRow.getEndDateTime().equals("");
	}
	
	private boolean isWaypointDeparted(WaypointDataTable.WaypointDataRow current_wp_row) {
		return current_wp_row != null && !current_wp_row.getDepartedDateTime().equals("");
	}

	/**
	 * The distinct row count equals the number of flipper pages.
	 */
	private boolean isDisplayedWaypointLast(WaypointDataTable rpt_wp) {
		return mvfWaypoints.getDisplayedChild() == (rpt_wp.getRowCountDistinct() - 1);
	}

	/**
	 * With optional times the driver may arrive at stops in any order; otherwise only at the stop
	 * that isSelectedWaypointEditable allows.
	 */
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
	
	/**
	 * No stop may be arrived and not departed; when that holds, any stop never arrived at or
	 * departed from can be arrived at.
	 */
	private boolean isOptionalArriveButtonEnabled(WaypointDataTable rpt_wp, WaypointDataRow current_wp_row) {
		if(rpt_wp.containsArrivedAndNotDeparted()) {
			return false;
		}
		
		boolean currentWaypointIsNotArrived = current_wp_row.getActualDateTime().equals("");
		boolean currentWaypointIsNotDeparted = current_wp_row.getDepartedDateTime().equals("");
		
		return currentWaypointIsNotArrived & currentWaypointIsNotDeparted;
	}


	/**
	 * Departure needs an open arrival somewhere, and an arrival at this stop without a departure.
	 */
	private boolean isOptionalDepartButtonEnabled(WaypointDataTable rpt_wp, WaypointDataRow current_wp_row) {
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
	 * Without any stamped stop only the first page is editable. Otherwise the latest stamped stop,
	 * any stop with its journey order, or the page right after it once it is departed. Example: if
	 * the latest stamped stop is page 3 and departed, page 4 is editable and page 5 is not.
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
	
	/**
	 * The builder and tab host are passed on to DialogService.showCondition; sendPOD passes its
	 * departure dialog, while onWaypointDepartedClicked passes null.
	 */
	private void displayConditionDialog(final AlertDialog.Builder builder, TabHost tbh) {
		DialogService dialogService = DialogService.getInstance(mContext);
		
		dialogService.showCondition(this, mintAssignmentID, getDisplayedTrunkIds(), builder, tbh);
	}
	
	/**
	 * Distinct trunk IDs at the displayed stop in row order; for example, rows for trunks 5, 5 and
	 * 7 give [5, 7].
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
	
	
	
	/**
	 * TomTom planning needs both a client and the Use_TOM_TOM_INTEGRATION option; CoPilot routing
	 * is decided separately, so both may run.
	 */
	private void directToLoadAddress() {
		
		if(getTomTomClient() != null && useTomTomPlanTrip()) {
			showProgressDialog(getString(R.string.Loading), getString(R.string.Calculating_route));
			calculateRoute(getLoadAddress());	
		}
		
		if(useCoPilot()) {
			shout(getString(R.string.Calculating_route));
			coPilotDirectToLoadWaypoint();	
		}	
	}
	
	/**
	 * Only the exact value "1" turns the integration on; a missing option counts as off.
	 */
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

	/**
	 * TomTom routing here needs only a client, not the TomTom option.
	 */
	private void directToNextWaypoint() {
		if(getTomTomClient() != null) {	
			showProgressDialog(getString(R.string.Loading), getString(R.string.Calculating_route));
			calculateRoute(getNextWaypointAddress());
		}
		
		if(useCoPilot()) {
			shout(getString(R.string.Calculating_route));
			coPilotDirectToNextWaypoint();
		}	
		
	}
	
	/**
	 * Starts the trip chain: if an active trip is found it is cancelled and the new one planned;
	 * if none is active, planning starts directly.
	 */
	private void getActiveTrip()  {
		mTripManager.getActiveTrip(mActiveTripListener);
	}
	
	private void clearActiveTrip()  {
		mTripManager.cancelTrip(mTrip, mCancelListener);
	}
	
	/**
	 * Plans to the geocoded destination; a missing destination or client ends with a message and
	 * closes the progress dialog.
	 */
	private void planTrip()  {
		if(mdeslonglat != null && mdeslonglat.length > 0) {	
			if(getTomTomClient() != null) {
				Routeable destination = getTomTomClient().makeRouteable(mdeslonglat[0], mdeslonglat[1]);							
				mTripManager.planTrip(destination, mPlanListener);
			} else {
				shout(getString(R.string.No_NavClient_Found));
				killProgressDialog();
			}
		} else {
			shout(getString(R.string.Invalid_lat_long));
			killProgressDialog();
		}
	}



	/**
	 * Both requests are asynchronous and are answered through the listeners.
	 */
	private void calculateRoute(String destination) {
		
		mLocationManager.getCurrentLocation(mCurrentLocationListener);
		geoCodeDestinationLocation(destination);
		
	}
	
	/**
	 * Without a TomTom client the managers stay null; the routing paths check getTomTomClient
	 * before using them.
	 */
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
	
	/**
	 * Drops the address's first line and joins the rest with commas, so the lines Depot / 1 Dock
	 * Rd / Portown give 1 Dock Rd, Portown. An address without a line separator is kept whole,
	 * because indexOf gives -1 and the substring starts at 0.
	 */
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
		
		fullAddress = fullAddress.substring(fullAddress.indexOf(System.getProperty("line.separator")) + 1);
		fullAddress = fullAddress.replaceAll("[\\n]+", ", ");
		
		return fullAddress;
	}
	
	/**
	 * Same treatment for the stop on the page after the displayed one; returns null on the last
	 * page.
	 */
	private String getNextWaypointAddress() {
		WaypointDataTable wp_dt = new WaypointDataTable(this);
		
		wp_dt.fillByAssignmentID(mintAssignmentID);
		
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
	
	/**
	 * Asks one question at a time whether demurrage is likely. The dialog cannot be dismissed
	 * without an answer, so the guard flag is always cleared, and Yes flags the given waypoints.
	 */
	private void notifyDemurrageExpected(final ArrayList<Integer> intWaypointIDs) {
		if(intWaypointIDs == null || intWaypointIDs.size() == 0) {
			return;
		}
		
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
		        mblnDemurrageWarning = false;
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
			.setMessage(getString(R.string.Is_Demurrage_Detention_likely_))
			.setPositiveButton(getString(R.string.Yes), dialogClickListener).setCancelable(false)
		    .setNegativeButton(getString(R.string.No), dialogClickListener);
		builder.show();
	}

	/**
	 * Each waypoint is loaded, marked for sync and written on its own.
	 */
	private void setWaypointDemurrageExpected(ArrayList<Integer> list) {
		for(int intWaypointID : list) {
			WaypointDataTable wp = new WaypointDataTable(mContext);
			
			wp.fillByWaypointID(intWaypointID);
			
			for(WaypointDataRow row : wp.getRows()) {
				row.setDemurrageExpected(true);
				row.setSyncRequired(true);
				row.setEditMode(ecsEditMode.CHANGED);
			}
			
			wp.update();
		}
	}
	
	// True unless the option disabling the job finished prompt is set
	private boolean isJobFinishedPromptEnabled() {
		String option = SystemOptionDataTable.getOptionValue(mContext, "Disable_Job_Finished_Prompt_When_Arrived_At_Unload");
		
		return !Objects.equals(option, "1");
	}

	/**
	 * Receives IRestClient results and switches the attachments views; every callback first clears
	 * the loading wheel.
	 */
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
			
			// Without a token nothing is fetched, and the attachment views stay hidden.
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
				 // The result's URL is handed to whichever app can view it, and the list is then
				 // shown again.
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
			
			// Results are appended, so each load adds to the list already held.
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
				// The list may not have been loaded yet.
				if(mAttachments == null) {
					mAttachments = new ArrayList<GetAttachmentResult>();
				}
				mAttachments.add(result);
			}
			
			displayAttachments();
		}
	}

	/**
	 * Turns waypoint pages on a horizontal fling while the waypoint tab is shown. Example: a start
	 * x of 400, an end x of 250 and a speed of 900 give 150 pixels of right-to-left travel, above
	 * both thresholds, so the next page shows unless it is already the last.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener 
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		{
			boolean flipped = false;

			AssignmentDataSet.WaypointDataTable waypoints = new AssignmentDataSet.WaypointDataTable(mContext);
			waypoints.fillByAssignmentID(mintAssignmentID);

			if (mTabHost.getCurrentTab() == TAB_WAYPOINT)
			{
				// detect left or right flip
				if((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX)>SWIPE_THRESHOLD_VELOCITY)
				{
					// left flip.
					// animate
					if (waypoints.getRowCountDistinct() - 1 != mvfWaypoints.getDisplayedChild())
					{
						mvfWaypoints.setInAnimation(maniLeftIn);
						mvfWaypoints.setOutAnimation(maniLeftOut);
						mvfWaypoints.showNext();
						flipped = true;
					}
				}
				else if((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					// right flip.
					// animate
					if (mvfWaypoints.getDisplayedChild() != 0)
					{
						mvfWaypoints.setInAnimation(maniRightIn);
						mvfWaypoints.setOutAnimation(maniRightOut);
						mvfWaypoints.showPrevious();
						flipped = true;
					}
				}
				
				if (flipped)
				{	
					onSelectedWaypointChanged();
				}
			}
			
			return flipped;
		}
	}

	/**
	 * Records a timesheet status change and updates the status buttons on every page.
	 */
	private class TimesheetButtonHandler implements View.OnClickListener
	{
		/**
		 * The entry is unconfirmed and stamped with the driver, truck and current time; the status
		 * also becomes the current one used to enable the buttons.
		 */
		private void addTimeSheetEntry(String status)
		{
			TimeSheetDataTable tsheet = new TimeSheetDataTable(mContext);

			TimeSheetDataTable.TimeSheetDataRow row = tsheet.newRow();

			row.setDriver(Global.getUserID(mContext));
			row.setTruck(Global.getTruckID(mContext));
			row.setDateTime(Global.dbDateFormat.format(Calendar.getInstance().getTime()));
			row.setStatus(status);
			row.setConfirmed(false);

			tsheet.addRow(row);
			tsheet.update();
			
			Global.setCurrentStatus(mContext, status);
		}

		@Override
		public void onClick(View v)
		{
			// add new timesheet entry.
			switch (v.getId())
			{
				case R.id.btn_job_waypoint_work:
				{
					addTimeSheetEntry(getString(R.string.Work));
					break;
				} 
				case R.id.btn_job_waypoint_poa:
				{
					addTimeSheetEntry(getString(R.string.POA));
					break;
				} 
				case R.id.btn_job_waypoint_rest:
				{
					addTimeSheetEntry(getString(R.string.Rest));
					break;
				}
			}

			// disable the button for the current status and enable the others.
			for (int i = 0; i < mvfWaypoints.getChildCount(); i++)
			{
				// Each page carries its own copies of the buttons, so every page is updated to
				// keep them in agreement.
				View page = mvfWaypoints.getChildAt(i);
				((Button)page.findViewById(R.id.btn_job_waypoint_work)).setEnabled(!Global.getCurrentStatus(mContext).equals(getString(R.string.Work)));
				((Button)page.findViewById(R.id.btn_job_waypoint_poa)).setEnabled(!Global.getCurrentStatus(mContext).equals(getString(R.string.POA)));
				((Button)page.findViewById(R.id.btn_job_waypoint_rest)).setEnabled(!Global.getCurrentStatus(mContext).equals(getString(R.string.Rest)));
			}
		}		
	}
}
