package com.lanvovel.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowManager;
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
import com.lanvovel.Global;
import com.lanvovel.core.services.CopilotDirectResult;
import com.lanvovel.core.services.ITrimbleService;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.TrailerDataTable;
import com.lanvovel.dataobjects.TruckDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.services.TrimbleService;

import fargosystems.otg.R;
import java.util.Date;

public class JobForm extends Form {
    private int mintAssignmentID;
    private Button mcmdIssueRight;
    private Button mcmdIssueLeft;
    private Button mcmdArrived;
    private Button mcmdDeparted;
    private Button mcmdSavePOD;
    private Button mcmdTerms;
    private Button mcmdShowPOD;
    private Button mcmdAttach;
    private Button mcmdBack;
    private Button mcmdGetPaperPOD;
    private CheckBox mchkSealIntact;
    private TextView mlblArrivalTime;
    private TextView mlblSealIntact;
    private TextView mlblTimeNow;
    private EditText mtxtObservations;
    private EditText mtxtName;
    private DigitalClock mclkNow;
    private ViewFlipper mvfWaypoints;
    private TabHost mTabHost;
    private TextView mtxtPODContainerNumber;
    private TextView mtxtPODSealNumber;
    private AutoCompleteTextView mtxtEmail;
    private TableRow mtrPODContainerNumber;
    private TableRow mtrPODSealNumber;
    private Context mContext;
    private boolean mblnHideAssignmentTimes;

    private InputFilter maxOdoLength;

    /**
     * Subcontractors end the job without an odometer prompt and 0 is stored as the reading.
     * Everyone else must enter a reading before the assignment is ended.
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
                                    // Empty or non-numeric input parses to 0, which the next check
                                    // rejects. The value is final because the confirmation
                                    // listener below captures it.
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
                                                                // No reopens the odometer prompt from the start so
                                                                // the driver can re-enter the reading.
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
            // The window exists once create() has run, so the keyboard mode is set here, before
            // show(). This opens the numeric keyboard straight away.
            a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            a.show();
        }

    }

    /**
     * Both branches run the same steps in the same order once the start is saved: route to the
     * load address, relabel the button to Arrived, refresh button states, then redraw the current
     * waypoint.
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
                                    // The reading is stored in Global before it is validated. The
                                    // deferred listener below reads it back from there instead of
                                    // using this local.
                                    Global.setOdometer(mContext, intOdo);
                                    int lastOdo = TruckDataTable.getLastOdo(mContext, Global.getTruckID(mContext));
                                    // These steps run only if this listener is invoked with the
                                    // positive button. It is handed to General.isOdoOK for when
                                    // the reading is not accepted straight away.
                                    DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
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
                                    // A reading of 0, from empty or unparseable input, never
                                    // starts the assignment.
                                    if (intOdo != 0) {
                                        if (General.isOdoOK(mContext, lastOdo, Global.getTruckID(mContext), o)) {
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
     * A null name is treated as an empty name before the lookup.
     */
    private void setAssignmentTrailer(String trailerName) {
        if (trailerName == null) {
            trailerName = "";
        }

        // Open the assignment
        AssignmentDataSet.AssignmentDataTable assignmentDataTable = new AssignmentDataSet.AssignmentDataTable(this, mintAssignmentID);

        AssignmentDataSet.AssignmentDataTable.AssignmentDataRow a = assignmentDataTable.getRowByAssignmentID(mintAssignmentID);

        // if the row is null, then we are in serious trouble
        if (a == null) {
            return;
        }

        // get the trailerID for the new trailer

        int newTrailerID = getTrailerIDByTrailerName(trailerName);

        // if the trailer has changed, update the assignment details
        if ((a.getTrailerID() != newTrailerID) && (newTrailerID != 0)) {

            if (General.isDefectCheckRequiredOnTrailerChange(mContext)) {
                // call the saftycheck form with true to indicate trailer only inspection
                Intent defectReportFormTrailer = new Intent(mContext, DefectReportForm.class);
                defectReportFormTrailer.putExtra("DefectReportForm.TrailerOnly", true);
                defectReportFormTrailer.putExtra("DefectReportForm.TrailerId", newTrailerID);
                defectReportFormTrailer.putExtra("DefectReportForm.TrailerChanged", true);
                // The defect check starts asynchronously with request code 1007. The assignment
                // below is updated straight away, without waiting for that result.
                startActivityForResult(defectReportFormTrailer, 1007);
            }

            a.setTrailerID(TrailerDataTable.getTrailerIDByTrailerName(this, trailerName));
            // Sync flag and CHANGED mode are both set so the new trailer is picked up for upload.
            a.setSyncRequired(true);
            a.setEditMode(ecsEditMode.CHANGED);

            assignmentDataTable.update();
        }
    }

    private int getTrailerIDByTrailerName(String trailerName) {
        return TrailerDataTable.getTrailerIDByTrailerName(this, trailerName);
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.f_job);
    }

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
     * When blnNoSign is true, every earlier waypoint with no arrival, no departure and no skip
     * flag is marked skipped before the current one is arrived.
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

                        // Rows sharing the waypoint's activity and full address are treated as one
                        // waypoint, so all of them are flagged together.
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

        // The arrival time is written to every row in the current waypoint's activity/address
        // group.
        row = waypointDataTable.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());

        if (row != null) {
            for (AssignmentDataSet.WaypointDataTable.WaypointDataRow r : waypointDataTable.getRowsByActivityAndFullAddress(mvfWaypoints.getDisplayedChild() - 1, row.getWaypointActivityID(), row.getFullAddress())) {
                r.setActualDateTime(Global.dbDateFormat.format(new Date()));
                r.setSyncRequired(true);
                r.setEditMode(ecsEditMode.CHANGED);
            }

            waypointDataTable.update();
            showJobDataByCurrentWaypoint();
            toggleWaypointButtonsEnabled();
        }

        int intHaulageTypeID = AssignmentDataSet.getAssignmentHaulageTypeID(mContext, mintAssignmentID);

        // The end-of-job prompt is considered only on the last waypoint, with assignment times
        // shown and haulage type 7. The non-short-circuit & evaluates all three operands, which is
        // harmless because none has side effects.
        if (mvfWaypoints.getDisplayedChild() == mvfWaypoints.getChildCount() - 1 & !mblnHideAssignmentTimes & (intHaulageTypeID == 7)) {
            // The prompt appears only when every waypoint has an arrival and
            // DisableJobFinishedPrompt() returns true.
            if ((AssignmentDataSet.WaypointDataTable.getNonArrivedCount(mContext, mintAssignmentID) == 0) && DisableJobFinishedPrompt()) {
                queryEndAssignment(false);
            }
        }
    }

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

    private void displayMissingContainerSealNumberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getString(R.string.A_container_and_seal_number_are_required_before_you_enter_a_POD_Please_enter_these_and_then_return_here_to_save_the_signature))
                .setPositiveButton(this.getString(R.string.OK),
                        new DialogInterface.OnClickListener() {


                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK moves the driver to tab index 2 so the container and seal
                                // numbers can be entered.
                                mTabHost.setCurrentTab(2);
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
     * Yes arrives at the current waypoint with blnNoSign set, which marks the unvisited earlier
     * waypoints as skipped. No leaves everything unchanged.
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
     * Yes ends the job despite the skipped waypoints, going through the odometer prompt for
     * non-subcontractors.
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
     * The row is read before any navigation, while the flipper still shows the waypoint being
     * left.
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


        // Leaving the last waypoint either ends the job or, if it is not yet ended, offers to. Any
        // other waypoint routes on to the next one instead.
        if (mvfWaypoints.getDisplayedChild() == mvfWaypoints.getChildCount() - 1) {

            // With assignment times hidden, departing the last waypoint ends the job directly.
            if (mblnHideAssignmentTimes) {
                setAssignmentEnded();
            } else if (assignmentDataRow != null) {

                // An empty end time means the job has not been ended yet. If it has, nothing is
                // offered.
                if (assignmentDataRow.getEndDateTime().equals("")) {
                    if ((AssignmentDataSet.WaypointDataTable.getNonArrivedCount(mContext, mintAssignmentID) == 0) && DisableJobFinishedPrompt()) {
                        queryEndAssignment(true);
                    } else {
                        // If the prompt is not shown, the Departed button becomes End so the
                        // driver can finish manually.
                        mcmdDeparted.setText(getString(R.string.End));
                    }

                }
            }
        } else {
            directToNextWaypoint();
            coPilotDirectToNextWaypoint();
        }

        if (row != null) {
            // The departure time is written to every row in the waypoint's activity/address group.
            for (AssignmentDataSet.WaypointDataTable.WaypointDataRow r : waypointDataTable.getRowsByActivityAndFullAddress(mvfWaypoints.getDisplayedChild() - 1, row.getWaypointActivityID(), row.getFullAddress())) {
                r.setDepartedDateTime(Global.dbDateFormat.format(new Date()));
                r.setSyncRequired(true);
                r.setEditMode(ecsEditMode.CHANGED);
            }

            waypointDataTable.update();
        }

        // Receives the waypoint just departed, so a skipped one does not move the flipper.
        DisplayNextWaypoint(row);
    }

    /**
     * This returns silently when there is no current or next waypoint, or when the Trimble service
     * is disabled.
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
                // The route is handed to whichever app handles the CoPilot URI. Any failure,
                // including no app to open it, is logged rather than thrown so departing still
                // completes.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(r.copilotString));

                this.startActivity(i);

            } catch (Exception e) {
                General.logError(mContext, e, "JobForm", "CoPilotDirectToNextWaypoint");
            }
        }
    }


    private void DisplayNextWaypoint(AssignmentDataSet.WaypointDataTable.WaypointDataRow row) {

        if (row != null) {
            if (mvfWaypoints != null) {
                // The flipper advances only while a later waypoint exists. On the last one nothing
                // changes.
                if (mvfWaypoints.getDisplayedChild() < mvfWaypoints.getChildCount() - 1) {
                    if (!row.isSkipped()) {
                        // A skipped waypoint keeps the current view, but the selection-changed
                        // handler still runs.
                        mvfWaypoints.showNext();
                    }

                    onSelectedWaypointChanged();
                }
            }
        }
    }

    private void setCurrentWaypointNoSign(int intNoSign) {
        AssignmentDataSet.WaypointDataTable waypointDataTable = new AssignmentDataSet.WaypointDataTable(mContext);
        AssignmentDataSet.WaypointDataTable.WaypointDataRow row;

        waypointDataTable.fillByAssignmentID(mintAssignmentID);
        row = waypointDataTable.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());

        if (row != null) {

            // The no-sign value is applied to the whole activity/address group of the current
            // waypoint.
            for (AssignmentDataSet.WaypointDataTable.WaypointDataRow r : waypointDataTable.getRowsByActivityAndFullAddress(mvfWaypoints.getDisplayedChild() - 1, row.getWaypointActivityID(), row.getFullAddress())) {
                r.setNoSign(intNoSign);
                r.setEditMode(ecsEditMode.CHANGED);

            }

            waypointDataTable.update();
        }
    }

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
    }

    private void showData() {
        // The flipper is looked up inside the tab host first because both calls below read its
        // displayed child.
        mvfWaypoints = (ViewFlipper) mTabHost.findViewById(R.id.vf_job_waypoints);

        showWaypointData();
        showJobDataByCurrentWaypoint();

    }
}
