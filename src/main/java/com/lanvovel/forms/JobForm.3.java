package com.lanvovel.forms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvovel.General;
import com.lanvovel.core.services.CopilotDirectResult;
import com.lanvovel.core.services.ITrimbleService;
import com.lanvovel.core.tops.GetAttachmentResult;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.listitemadapters.AttachmentListItemAdapter;
import com.lanvovel.services.TrimbleService;

import fargosystems.otg.R;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobForm extends Form {

    private Button mcmdArrived;
    private Button mcmdDeparted;
    private ViewFlipper mvfWaypoints;

    private ProgressDialog mProgressDialog;

    private class AttachmentItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long itemID) {
            // The position indexes mAttachments directly. This holds only while the list matches
            // the array the adapter was built from.
            GetAttachmentResult attachment = mAttachments.get(position);

            if (attachment == null) return;

            if (restClient != null) {

                showAttachmentsLoadingWheel();

                restClient.GetAttachmentDownloadPath(attachment);
            }
        }
    }
    private void showAttachmentsListView(){

        hideAllAttachmentsViews();

        findViewById(R.id.job_attachments_list).setVisibility(View.VISIBLE);
        findViewById(R.id.cmd_job_add_attachment).setVisibility(View.VISIBLE);
        findViewById(R.id.cmd_job_add_camera_image).setVisibility(View.VISIBLE);
    }
    private void showAttachmentsAuthError(){

        hideAllAttachmentsViews();

        findViewById(R.id.job_attachments_tops_web_auth_error).setVisibility(View.VISIBLE);
    }
    private void showAttachmentsAccessError(){
        hideAllAttachmentsViews();

        findViewById(R.id.job_attachments_tops_web_access_error).setVisibility(View.VISIBLE);

    }
    private boolean displayingAttachments = false;
    private boolean pendingDisplayAttachments = false;
    public void displayAttachments() {

        // Re-entrancy guard: a call made while a pass is running only sets the pending flag.
        // However many such calls arrive, they collapse into a single rerun after the current
        // pass.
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

    private void bindAttachmentsToListView() {

        GetAttachmentResult[] arrAttachments = new GetAttachmentResult[mAttachments.size()];

        arrAttachments = mAttachments.toArray(arrAttachments);



        ListView listView = (ListView)findViewById(R.id.job_attachments_list);

        AttachmentListItemAdapter adapter = new AttachmentListItemAdapter(this
                , arrAttachments);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AttachmentItemClickListener());

        // Assumes the attachments tab is the fifth tab and its indicator's second child is a
        // TextView. Reordering the tabs or changing the indicator layout breaks the cast.
        ViewGroup viewGroup = (ViewGroup)mTabHost.getTabWidget().getChildTabViewAt(4);

        TextView textView = (TextView)viewGroup.getChildAt(1);

        textView.setText(getAttachmentsTabIndicator());
    }

    private ArrayList<GetAttachmentResult> mAttachments;

    private Context mContext;
    private TabHost mTabHost;
    private int mintAssignmentID;
    private boolean mblnPOD;
    private boolean mblnMandatoryPOD;
    private boolean mblnHideAssignmentTimes;

    private void onSavePODClicked() {

        savePOD();
        sendPOD();

        // refresh job behind
        showJobDataByCurrentWaypoint();

    }

    private void onSelectedWaypointChanged() {
        // scroll view to top on waypoint change
        final ScrollView scrJob = (ScrollView)findViewById(R.id.sv_job_waypoints);
        // Posted so the scroll runs after the view has laid out the new waypoint's content;
        // scrolling immediately would use the old height.
        scrJob.post(new Runnable() {
            public void run() {
                scrJob.fullScroll(View.FOCUS_UP);
            }
        });
        showJobDataByCurrentWaypoint();
        toggleWaypointButtonsEnabled();
    }

    private void onWaypointArrivedClicked() {

        boolean blnSkip = false;


        AssignmentDataSet.WaypointDataTable drWaypoint = new AssignmentDataSet.WaypointDataTable(mContext);
        AssignmentDataSet.AssignmentDataTable table = new AssignmentDataSet.AssignmentDataTable(mContext);
        table.fillByAssignmentID(mintAssignmentID);

        AssignmentDataSet.AssignmentDataTable.AssignmentDataRow drAssignment = table.getRowByAssignmentID(mintAssignmentID);

        if ( mblnHideAssignmentTimes){
            if ( drAssignment != null){
                if (drAssignment.getStartDateTime().equals("")){
                    setAssignmentStarted();
                }
            }
        }

        // The same button either arrives at the waypoint or, before that caption applies, starts
        // the assignment.
        if (mcmdArrived.getText().toString().equals(getString(R.string.Arrived))) {
            blnSkip = General.allowOptionalTimes(mContext)
                    && AssignmentDataSet.WaypointDataTable.waypointArrivalWillCauseSkip(mContext
                    , mintAssignmentID
                    , mvfWaypoints.getDisplayedChild());

            // When the arrival would skip earlier waypoints, nothing is recorded here. The
            // notification's response decides what happens.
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

    private boolean isMandatoryTrailerNotificationRequired(AssignmentDataSet.WaypointDataTable.WaypointDataRow currentWaypointRow, AssignmentDataSet.AssignmentDataTable.AssignmentDataRow currentAssignmentRow) {
        return (General.isTrailerMandatory(mContext)
                && isCurrentWaypointLoad(currentWaypointRow)
                && currentAssignmentRow.getTrailerID() == 0);
    }
    private boolean isMandatoryContainerNumberNotificationRequired(
            AssignmentDataSet.WaypointDataTable.WaypointDataRow currentWaypointRow
            , AssignmentDataSet.AssignmentDataTable.AssignmentDataRow currentAssignmentRow
            , String txtContainerNumberText) {
        return (isCurrentWaypointLoad(currentWaypointRow)
                && isAssignmentContainer(currentAssignmentRow)
                && isStringEmpty(txtContainerNumberText));
    }

    private boolean isStringEmpty(String txtContainerNumberText) {
        // Null or whitespace-only input counts as empty. A missing container field therefore still
        // triggers the container notification on a container load.
        return txtContainerNumberText == null || txtContainerNumberText.trim().length() == 0;
    }

    private boolean isAssignmentContainer(AssignmentDataSet.AssignmentDataTable.AssignmentDataRow currentAssignmentRow) {
        // haulage type 7 is container haulage
        return currentAssignmentRow != null
                && currentAssignmentRow.getHaulageTypeID() == 7;
    }

    private boolean isCurrentWaypointLoad(AssignmentDataSet.WaypointDataTable.WaypointDataRow currentWaypointRow) {
        // waypoint activity 1 is a load
        return currentWaypointRow != null
                && currentWaypointRow.getWaypointActivityID() == 1;
    }

    private void onWaypointDepartedClicked() {
        AssignmentDataSet.AssignmentDataTable table = new AssignmentDataSet.AssignmentDataTable(mContext);
        EditText txtContainerNumber =  (EditText)findViewById(R.id.txt_job_cargo_container_number);

        String strContainer = null;
        if ( txtContainerNumber != null)
            strContainer = txtContainerNumber.getText().toString();

        AssignmentDataSet.WaypointDataTable table1 = new AssignmentDataSet.WaypointDataTable(mContext);
        table.fillByAssignmentID(mintAssignmentID);
        table1.fillByAssignmentID(mintAssignmentID);
        AssignmentDataSet.TrunkDataTable drTrunk = new AssignmentDataSet.TrunkDataTable(mContext);
        drTrunk.fillByAssignmentID(mintAssignmentID);

        AssignmentDataSet.AssignmentDataTable.AssignmentDataRow currentAssignmentRow = table.getRowByAssignmentID(mintAssignmentID);
        AssignmentDataSet.WaypointDataTable.WaypointDataRow currentWaypointRow = table1.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());
        boolean blnAlmostDone = true;

        // All four checks run before returning, so the driver sees every missing item in one pass
        // rather than one per tap.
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
                , drTrunk
                ,table1))
        {
            displayMandatorySealNumberNotification();
            blnAlmostDone = false;
        }

        if (isMandatoryConditionNotificationRequired(currentWaypointRow, drTrunk)) {
            //container condition has to be recorded before departing
            displayConditionDialog(null,mTabHost);
            blnAlmostDone = false;
        }
        if (!blnAlmostDone)
            return;

        // With times hidden there is no separate start action, so the first departure or arrival
        // starts the assignment implicitly.
        if (mblnHideAssignmentTimes ) {
            if ( currentAssignmentRow != null){
                if (currentAssignmentRow.getStartDateTime().equals("")){
                    setAssignmentStarted();
                }
            }
        }
        // The button caption chooses the action: departing the waypoint, or otherwise ending the
        // whole job.
        if (mcmdDeparted.getText().toString().equals(getString(R.string.Departed))) {

            if (mblnMandatoryPOD && !mblnPOD) {
                if (General.getSystemOptionBoolean(mContext, "Allow_Mandatory_POD_Override", false)) {
                    // Choice 0 ("No") does nothing. Choices 1 and 2 both record the no-sign choice
                    // index and then depart.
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
                    // Without the override option, a mandatory POD blocks departure entirely.
                    shoutLoud(getString(R.string.This_Waypoint_requires_a_POD_before_you_can_depart));
                }
            } else {
                setCurrentWaypointDeparted();
            }

         }
         else {
            // Check to see if all drops have arrived and if not, then give the driver a warning message
            if (currentAssignmentRow != null) {
                // An empty end time means the job is still open. It is ended only when every
                // waypoint has arrived; otherwise the driver is warned instead.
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

    private boolean isMandatorySealNumberNotificationRequired(
            AssignmentDataSet.AssignmentDataTable.AssignmentDataRow currentAssignmentRow
            , AssignmentDataSet.WaypointDataTable.WaypointDataRow currentWaypointRow
            , AssignmentDataSet.TrunkDataTable drTrunk, AssignmentDataSet.WaypointDataTable drAssignmentWaypointTable) {

        if (isAssignmentContainer(currentAssignmentRow) && General.isImportJobSealNumberRequired(mContext)) {
            mvfWaypoints.getDisplayedChild();
            // Looks through waypoints sharing the current activity and full address. The first
            // trunk found that is an import, has unlocked seal numbers and is loaded here requires
            // seals.
            for (AssignmentDataSet.WaypointDataTable.WaypointDataRow drWaypoint : drAssignmentWaypointTable.getRowsByActivityAndFullAddress(
                    mvfWaypoints.getDisplayedChild() - 1
                    , currentWaypointRow.getWaypointActivityID()
                    , currentWaypointRow.getFullAddress())) {
                AssignmentDataSet.TrunkDataTable.TrunkDataRow drTrunkRow;
                drTrunkRow = drTrunk.getRowByTrunkID(drWaypoint.getTrunkID());

                // job type 1 is an import, waypoint activity 1 is a load
                if (drTrunkRow != null && drTrunkRow.getJobTypeID() == 1
                        && !drTrunkRow.getPackageSealNumbersLocked()
                        && currentWaypointRow.getWaypointActivityID() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isMandatoryConditionNotificationRequired(
            AssignmentDataSet.WaypointDataTable.WaypointDataRow currentWaypointRow
            , AssignmentDataSet.TrunkDataTable drTrunk) {
        if (checkReloadOrExport(currentWaypointRow)) {
            AssignmentDataSet.TrunkDataTable.TrunkDataRow drTrunkRow;

            drTrunkRow = drTrunk.getRowByTrunkID(currentWaypointRow.getTrunkID());

            // A missing trunk row never triggers the dialog; only a recorded condition of 0 does.
            if (drTrunkRow != null && drTrunkRow.getContainerCondition() == 0) {
                return true;
            }
        }


        return false;
    }

    public void showProgressDialog(String title, String message) {
        // Any earlier dialog is dismissed first so only one is ever showing. It cannot be
        // cancelled by the user and stays until killProgressDialog runs.
        killProgressDialog();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setOwnerActivity(this);
        mProgressDialog.setMessage(message);
        mProgressDialog.setTitle(title);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Can be called when no dialog is showing; the field always ends up null.
     */
    public void killProgressDialog() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        mProgressDialog = null;
    }

    /**
     * Returns null when there is no current waypoint or it has no address, and an empty string
     * when no pattern matches. Lower-case postcodes are never found.
     */
    private String getCurrentPostcode() {
        String resultPostcode = "";
        String originalAddress;
        String pattern = null;

        AssignmentDataSet.WaypointDataTable table = new AssignmentDataSet.WaypointDataTable(this);
        table.fillByAssignmentID(mintAssignmentID);
        AssignmentDataSet.WaypointDataTable.WaypointDataRow drCurrentWaypoint = table.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());
        if (drCurrentWaypoint == null) return null;

        originalAddress = drCurrentWaypoint.getFullAddress();
        if (originalAddress == null) return null;

        String[] PostcodeMatch = new String[8];
        //upper case required so [A-Z] only, not [A-z]
        PostcodeMatch[0] = "[A-Z][A-Z]\\d[A-Z]\\s\\d[A-Z][A-Z]";
        PostcodeMatch[1] = "[A-Z][A-Z]\\d\\d\\s\\d[A-Z][A-Z]";
        PostcodeMatch[2] = "[A-Z][A-Z]\\d\\s\\s\\d[A-Z][A-Z]";
        PostcodeMatch[3] = "[A-Z][A-Z]\\d\\s\\d[A-Z][A-Z]";
        PostcodeMatch[4] = "[A-Z][A-Z]\\d\\s\\d[A-Z][A-Z]";
        PostcodeMatch[5] = "[A-Z]\\d\\d\\s\\s\\d[A-Z][A-Z]";
        PostcodeMatch[6] = "[A-Z]\\d\\d\\s\\d[A-Z][A-Z]";
        PostcodeMatch[7] = "[A-Z]\\d\\s\\d[A-Z][A-Z]";

        // Patterns are tried in list order and the first one that matches anywhere wins, so longer
        // forms come first; a shorter form like "[A-Z]\d\s\d[A-Z][A-Z]" would otherwise grab only
        // the tail of a longer code. For "10 HIGH ST, AB12 3CD", pattern 0 fails and pattern 1
        // returns "AB12 3CD".
        for (int intCounter = 0; intCounter < PostcodeMatch.length; intCounter++) {

            if (!resultPostcode.equals("")) break; // stops looking once found

            String patternString = PostcodeMatch[intCounter];
            pattern = Pattern.compile(patternString).toString();
            Pattern r = Pattern.compile(pattern);
            Matcher matcher = r.matcher(originalAddress);
            // keeps the last match in the address
            while (matcher.find()) {
                resultPostcode = matcher.group();
            }
        }
        return resultPostcode;
    }

    @Override
    protected void onViewMapClicked() {

        // The postcode is only used when CoPilot is not in use; a null or empty result shows a
        // message instead of opening a map.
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
    private static final String BING_MAPS_KEY = "YOUR_BING_MAPS_KEY";

    private void coPilotMapping()
    {
        AssignmentDataSet.WaypointDataTable table = new AssignmentDataSet.WaypointDataTable(this);
        table.fillByAssignmentID(mintAssignmentID);
        AssignmentDataSet.WaypointDataTable.WaypointDataRow waypoint  = table.getRowByPositionDistinct(mvfWaypoints.getDisplayedChild());
        // Returns without feedback when there is no current waypoint or the CoPilot service is
        // disabled.
        if (waypoint == null) return;

        ITrimbleService svcTrimble = new TrimbleService();

        // check that enabled and set
        if (svcTrimble.isEnabled(this) == false)
            return;

        CopilotDirectResult objResult = null;

        objResult = svcTrimble.directToNextWaypoint(this, waypoint);
        killProgressDialog();
        if (objResult.success) {
            // A launch failure is logged and reported to the user; it does not propagate.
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

    private void onReverseGeocodeComplete(Double[] addressLocation) {
        // The dialog is dismissed before any early return so it never stays on screen.
        killProgressDialog();

        // Only a malformed array is dropped silently. The background task always returns two
        // entries, with nulls on failure, so failures reach the message below.
        if (addressLocation == null || addressLocation.length != 2 )
            return;

        Double latitude = addressLocation[0];
        Double longitude = addressLocation[1];

        if (latitude == null || longitude == null) {
            shout(getString(R.string.Unable_to_find_Postcode));
            return;
        }
        // %s formats each Double with toString, so the decimal separator is always a dot whatever
        // the locale, e.g. "loc:51.5,-0.12".
        String url = String.format("https://maps.google.com/maps?q=loc:%s,%s", latitude, longitude);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    private void reverseGeocode(String postCode) {


        showProgressDialog(getString(R.string.Map), getString(R.string.Searching_for_Postcode));

        new ReverseGeocodeAsync().execute(postCode);

    }

    private class ReverseGeocodeAsync extends AsyncTask<String, Void, Double[]> {

        @Override
        protected Double[] doInBackground(String... postCode) {


            // Every failure path returns a two-element array of nulls, which the completion
            // handler reports as an unfound postcode.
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

    private String httpGetBingLocation(String postCode) {

        // Only spaces are escaped; the regex result holds just letters, digits and whitespace.
        // maxResults=1 matches the parser, which reads only the first resource.
        String url = "https://dev.virtualearth.net/REST/v1/Locations/UK/"
                + postCode.replace(" ", "%20")
                + "?includeNeighborhood=0&maxResults=1&key="
                + BING_MAPS_KEY;

        String result = General.getResultFromURL(mContext,url);

        return result;
    }

    private JSONObject httpGetBingLocationJSON(String postCode) {
        String result = httpGetBingLocation(postCode);

        // Returns null both when the request yields nothing and when the body is not valid JSON;
        // parse errors are logged.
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

    private Double[] extractCoordinatesFromBingResult(JSONObject jobj) {

        Double[] result = new Double[2];

        if (jobj == null)
            return result;

        // Any missing key throws JSONException and leaves both entries null. Both values are read
        // before either is stored, so the result is never half filled.
        try {
            JSONObject json = jobj;
            JSONArray arr = json.getJSONArray("resourceSets");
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
}
