/*
 * Robolectric tests that drive JobForm the way a driver reaches it: log in, sync jobs with Push
 * data's button, open the jobs list and tap a job. Each test then works buttons, swipes, tabs and
 * dialogs. It checks the result in the local assignment tables (read fresh each time), in toasts
 * and dialog messages, or in server rows after a later sync. The open helpers store the MenuForm
 * and JobsForm in fields, so tap and later syncs need open to have run first. The dialog helpers
 * act on the latest dialog Robolectric recorded.
 */
package com.lanvovel.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvovel.AppTest;
import com.lanvovel.Global;
import com.lanvovel.Host;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.AssignmentDataSet.AssignmentDataTable.AssignmentDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.TrunkDataTable.TrunkDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.WaypointDataTable.WaypointDataRow;
import com.lanvovel.dataobjects.JobSummaryDataTable.JobSummaryDataRow;
import com.lanvovel.dataobjects.MessageDataTable;
import com.lanvovel.dataobjects.TimeSheetDataTable;
import com.lanvovel.dataobjects.ecsEditMode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fargosystems.otg.R;

/** JobForm as JobsForm opens it, on the jobs the job sync brings from the stand-in server. */
public class JobFormTest extends AppTest {

    /**
     * Kept from open so a test can reach Push data again for a second sync.
     */
    private MenuForm menu;
    /**
     * Kept so a test can go back and tap another job, or the same one again, on the same list.
     */
    private JobsForm jobs;

    @Before
    public void noTimedSync() { // the tests sync with Push data's button; no timer sync meanwhile
        // Being @Before, the row is on the server before each test logs in, so the first sync
        // already brings the 0 interval.
        server.putRow("options", Map.of("Name", "Sync_Interval_Minutes", "Value", "0"));
    }

    /** Jobs synced with Push data's Sync jobs button, then the job tapped in the jobs list. */
    private JobForm open(int assignmentId) {
        // Logs in afresh; the overload below lets a test reuse a session it has already set up.
        return open(loggedIn(), assignmentId);
    }

    private JobForm open(MenuForm loggedIn, int assignmentId) {
        menu = loggedIn;
        // Syncing before the list opens is what brings the server's jobs into the local tables the
        // list reads.
        syncJobs(menu);
        Host.click(menu, R.id.cmd_menu_jobs);
        // The intent the jobs button started is opened as the jobs list.
        jobs = Host.open(Host.next(menu));
        return tap(assignmentId);
    }

    /** Taps the job's row in the jobs list. */
    private JobForm tap(int assignmentId) {
        ListView list = jobs.getListView();
        // Measured and laid out over a 4000-pixel height so every row gets a child view; with no
        // scrolling, child index and list position agree, which getChildAt relies on.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getCount(); i++)
            if (((JobSummaryDataRow) list.getItemAtPosition(i)).getID() == assignmentId)
                list.performItemClick(list.getChildAt(i), i, i);
        // The click on the matching row starts JobForm, which is opened from the jobs list's next
        // intent.
        return Host.open(Host.next(jobs));
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        // String.valueOf turns a null message into "null" instead of throwing, so a dialog without
        // a message fails the assertion rather than the helper.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Types into the text box of the latest dialog and saves it. */
    private static void enter(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        // The latest dialog must hold a single EditText as its view; the positive button then
        // saves what was typed.
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private static String shown(JobForm job, int id) {
        ViewFlipper pages = job.findViewById(R.id.vf_job_waypoints);
        // Reads from the flipper's current page, so the result follows swipes.
        return ((TextView) pages.getCurrentView().findViewById(id)).getText().toString();
    }

    private static void fling(JobForm job, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // A down, a move and an up, 10 milliseconds apart, all at height 300; a right-to-left drag
        // such as 400 to 100 is expected to show the next page, and left-to-right the previous
        // one.
        job.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        job.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        job.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
        // Idling runs the work the gesture queued, so the page change is done before the test
        // reads it.
        ShadowLooper.idleMainLooper();
    }

    private AssignmentDataSet data(int assignmentId) {
        // A new set is filled from the database on each call, so assertions see what the form
        // saved rather than its in-memory rows.
        AssignmentDataSet set = new AssignmentDataSet(app);
        set.fillByAssignmentID(assignmentId);
        return set;
    }

    private AssignmentDataRow assignment(int id) {
        return data(id).getAssignmentDataTable().getRowByAssignmentID(id);
    }

    private TrunkDataRow trunk(int assignmentId, int trunkId) {
        return data(assignmentId).getTrunkDataTable().getRowByTrunkID(trunkId);
    }

    private WaypointDataRow waypoint(int assignmentId, int waypointId) {
        for (WaypointDataRow row : data(assignmentId).getWaypointDataTable().getRows())
            if (row.getWaypointID() == waypointId) return row;
        // Null when the assignment has no such waypoint.
        return null;
    }

    private static void start(JobForm job, String odometer) {
        Host.click(job, R.id.cmd_job_waypoint_arrived);
        enter(odometer);
    }

    @Test
    public void swipingFlipsBetweenTheWaypoints() {
        JobForm job = open(1001);
        // Job 1001 has two stops, shown as index/count.
        assertEquals("1/2", shown(job, R.id.txt_job_waypoint_index));
        assertTrue(shown(job, R.id.txt_job_waypoint_address).startsWith("Port of Felixstowe"));
        fling(job, 400, 100);
        assertEquals("2/2", shown(job, R.id.txt_job_waypoint_index));
        assertTrue(shown(job, R.id.txt_job_waypoint_address).startsWith("Acme Foods Ltd"));
        // A further swipe past the last stop stays on 2/2.
        fling(job, 400, 100);
        assertEquals("2/2", shown(job, R.id.txt_job_waypoint_index));
        fling(job, 100, 400);
        assertEquals("1/2", shown(job, R.id.txt_job_waypoint_index));
    }

    @Test
    public void startAsksTheOdometerAndStartsTheJob() {
        JobForm job = open(1001);
        assertEquals("Start", text(job, R.id.cmd_job_waypoint_arrived));
        start(job, "");
        // An empty reading gives a toast and leaves the start time empty.
        assertEquals(app.getString(R.string.Please_enter_a_valid_Odometer_reading), toast());
        assertEquals("", assignment(1001).getStartDateTime());

        // below the truck's last reading (1000 at login): confirmed first
        start(job, "900");
        // Yes on that confirmation is what stores the start time and the 900 reading.
        answer(DialogInterface.BUTTON_POSITIVE);
        AssignmentDataRow row = assignment(1001);
        assertFalse(row.getStartDateTime().isEmpty());
        assertEquals(900, row.getStartOdometer());
        assertTrue(row.getSyncRequired());
        // Once the job is started, the same button reads Arrived.
        assertEquals(app.getString(R.string.Arrived), text(job, R.id.cmd_job_waypoint_arrived));
    }

    private static boolean shows(Activity screen, int id) {
        android.view.View view = screen.findViewById(id);
        // Both visible and enabled are needed, so a visible but disabled button counts as not
        // shown.
        return view.getVisibility() == android.view.View.VISIBLE && view.isEnabled();
    }

    @Test
    public void arrivingAndDepartingStampTheStopAndMoveToTheNext() {
        JobForm job = open(1001);
        start(job, "1200");
        assertTrue(shows(job, R.id.cmd_job_waypoint_arrived));
        // Before arriving at the stop, departing is not on offer.
        assertFalse(shows(job, R.id.cmd_job_waypoint_departed));

        // Arrival stamps the stop's actual time and marks it for sync; the two buttons then swap.
        Host.click(job, R.id.cmd_job_waypoint_arrived);
        WaypointDataRow collect = waypoint(1001, 3001);
        assertFalse(collect.getActualDateTime().isEmpty());
        assertTrue(collect.getSyncRequired());
        assertFalse(shows(job, R.id.cmd_job_waypoint_arrived));
        assertTrue(shows(job, R.id.cmd_job_waypoint_departed));

        Host.click(job, R.id.cmd_job_waypoint_departed);
        assertFalse(waypoint(1001, 3001).getDepartedDateTime().isEmpty());
        // Departing the first stop leaves the second not yet arrived, but flips the page to it.
        assertEquals("", waypoint(1001, 3002).getActualDateTime());
        assertEquals("2/2", shown(job, R.id.txt_job_waypoint_index));
        assertTrue(shows(job, R.id.cmd_job_waypoint_arrived));
    }

    @Test
    public void aMandatoryPodStopIsLeftWithoutPodOnlyByTheOverride() {
        JobForm job = open(1001);
        start(job, "1200");
        // Arrives at and departs the first stop, then arrives at the second, 3002, which needs a
        // POD here.
        Host.click(job, R.id.cmd_job_waypoint_arrived);
        Host.click(job, R.id.cmd_job_waypoint_departed);
        Host.click(job, R.id.cmd_job_waypoint_arrived);

        option("Allow_Mandatory_POD_Override", "0");
        Host.click(job, R.id.cmd_job_waypoint_departed);
        assertEquals(app.getString(R.string.This_Waypoint_requires_a_POD_before_you_can_depart), toast());
        assertEquals("", waypoint(1001, 3002).getDepartedDateTime());

        option("Allow_Mandatory_POD_Override", "1");
        Host.click(job, R.id.cmd_job_waypoint_departed);
        // With the override allowed, departing offers a list; item 0 leaves the stop not departed.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("", waypoint(1001, 3002).getDepartedDateTime());
        Host.click(job, R.id.cmd_job_waypoint_departed);
        // Item 2 is stored as NoSign 2 and departs the stop; idling lets the queued work finish
        // before the row is read.
        shadowOf(dialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        WaypointDataRow deliver = waypoint(1001, 3002);
        assertEquals(2, deliver.getNoSign());
        assertFalse(deliver.getDepartedDateTime().isEmpty());
    }

    @Test
    public void endingTheJobAsksTheOdometerAndClosesIt() {
        // MandatoryPOD 0 lets the last stop be departed without a POD.
        server.putRow("waypoints", Map.of("WaypointID", "3002", "MandatoryPOD", "0"));
        JobForm job = open(1001);
        start(job, "1200");
        Host.click(job, R.id.cmd_job_waypoint_arrived);
        Host.click(job, R.id.cmd_job_waypoint_departed);
        // last stop of a container job arrived: asked to end now; No leaves it open
        Host.click(job, R.id.cmd_job_waypoint_arrived);
        assertEquals(app.getString(R.string.Do_you_want_to_end_this_Assignment_now_), message());
        answer(DialogInterface.BUTTON_NEGATIVE);
        Host.click(job, R.id.cmd_job_waypoint_departed);
        // The second No, after departing, leaves the job open, with the Departed button relabelled
        // End.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.End), text(job, R.id.cmd_job_waypoint_departed));

        Host.click(job, R.id.cmd_job_waypoint_departed);
        enter("1100");
        answer(DialogInterface.BUTTON_NEGATIVE); // below the start reading: asked again
        // 1350 is above the 1200 start reading, so the job ends and the form finishes.
        enter("1350");
        assertTrue(job.isFinishing());
        AssignmentDataRow row = assignment(1001);
        assertFalse(row.getEndDateTime().isEmpty());
        assertEquals(1350, row.getEndOdometer());
        assertTrue(row.getSyncRequired());
    }

    @Test
    public void arriveAndDepartFollowTheJourneyOrderUnlessTimesAreOptional() {
        JobForm job = open(1001);
        // Before the job starts, departing is off while the issue button is on.
        assertFalse(shows(job, R.id.cmd_job_waypoint_departed));
        assertTrue(shows(job, R.id.cmd_job_qa_right));
        fling(job, 400, 100);
        // The second stop can be neither arrived at nor departed while the first is still open.
        assertFalse(shows(job, R.id.cmd_job_waypoint_arrived));
        assertFalse(shows(job, R.id.cmd_job_waypoint_departed));

        option("Optional_Times", "1");
        // Tapped again from the list, so the form opens with the new option.
        job = tap(1001);
        fling(job, 400, 100);
        Host.click(job, R.id.cmd_job_waypoint_arrived);
        // Arriving out of order with optional times asks whether to skip the earlier stop; Yes
        // marks 3001 skipped and arrives at 3002.
        assertEquals(app.getString(R.string.job_arrive_skip_waypoint), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waypoint(1001, 3001).isSkipped());
        assertFalse(waypoint(1001, 3002).getActualDateTime().isEmpty());
        assertTrue(shows(job, R.id.cmd_job_waypoint_departed));
    }

    @Test
    public void departingIsHeldUntilEveryPreCheckPasses() {
        // The rows set up here fail the trailer, container and condition checks; the seal message
        // is expected among the prompts as well.
        server.putRow("options", Map.of("Name", "Mandatory_Trailer", "Value", "1"));
        server.putRow("assignments", Map.of("AssignmentID", "1001", "TrailerID", "0"));
        server.putRow("trunks", Map.of("TrunkID", "2001", "ContainerNumber", ""));
        server.putRow("waypoints", Map.of("WaypointID", "3001", "WaypointActivityID", "1", "ContainerConditionCheckReload", "1"));
        JobForm job = open(1001);
        start(job, "1200");
        Host.click(job, R.id.cmd_job_waypoint_arrived);
        // Clears the recorded dialogs, so only those from the departure click are listed.
        ShadowDialog.reset();
        Host.click(job, R.id.cmd_job_waypoint_departed);

        List<String> shown = new ArrayList<>();
        // Alerts are named by their message and the condition dialog by its spinner, giving the
        // order in which the checks showed them.
        for (Dialog d : ShadowDialog.getShownDialogs())
            shown.add(d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage())
                    : d.findViewById(R.id.cmb_condition) != null ? "condition" : "?");
        assertEquals(List.of(app.getString(R.string.job_mandatory_trailer_check),
                app.getString(R.string.job_mandatory_container_check),
                app.getString(R.string.A_Seal_Number_needs_to_be_entered_before_you_depart_this_waypoint), "condition"), shown);
        // No check passed, so no departure time was stamped.
        assertEquals("", waypoint(1001, 3001).getDepartedDateTime());
    }

    private static void touch(Activity screen, int id) {
        long t = SystemClock.uptimeMillis();
        // Sends a single ACTION_UP to the view's own touch handling, then idles so any dialog it
        // opens is shown.
        screen.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Index 3 is where the POD fields used by the tests below are found.
     */
    private static void tab(JobForm job, int index) {
        ((TabHost) job.findViewById(R.id.th_job)).getTabWidget().getChildTabViewAt(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void pick(Dialog dialog, int spinnerId, String item) {
        Spinner spinner = dialog.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(item)) spinner.setSelection(i);
        // The last matching item is selected; idling lets the spinner's selection callback run,
        // which the platform posts rather than calls at once.
        ShadowLooper.idleMainLooper();
    }

    private static void press(Dialog dialog, int buttonId) {
        // Clicks a button in a custom dialog layout, found by its view id.
        dialog.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Button onPage(JobForm job, int page, int id) {
        // Reads a page by index, whether or not it is the one shown.
        return ((ViewFlipper) job.findViewById(R.id.vf_job_waypoints)).getChildAt(page).findViewById(id);
    }

    @Test
    public void timesheetButtonsOnAWaypointRecordTheDriversStatus() {
        MenuForm menu = loggedIn();
        Host.click(menu, R.id.cmd_menu_timesheet);
        Activity sheet = Host.open(Host.next(menu));
        type(sheet, R.id.txt_timesheet_odometer, "1000");
        // Starts a timesheet first, in the same session the job is then opened from.
        Host.click(sheet, R.id.btn_timesheet_start);
        JobForm job = open(menu, 1001);
        assertTrue(onPage(job, 0, R.id.btn_job_waypoint_work).isEnabled());

        onPage(job, 0, R.id.btn_job_waypoint_poa).performClick();
        TimeSheetDataTable sheetRows = new TimeSheetDataTable(app);
        // Rows are filtered by status and ordered by time.
        sheetRows.fill("Status_tx = 'POA'", "DateTime_tx");
        assertEquals(1, sheetRows.getRowCount());
        // The new POA row is stored unconfirmed and becomes the current status.
        assertFalse(sheetRows.getRows().get(0).getConfirmed());
        assertEquals("POA", Global.getCurrentStatus(app));
        // The change reaches both pages: POA off, work on.
        for (int page = 0; page < 2; page++) {
            assertFalse(onPage(job, page, R.id.btn_job_waypoint_poa).isEnabled());
            assertTrue(onPage(job, page, R.id.btn_job_waypoint_work).isEnabled());
        }
    }

    @Test
    public void jobAndCargoTabsShowTheJobsDetails() {
        JobForm job = open(1001);
        // Opening job 1001 first shows an alert about additional instructions.
        assertEquals(app.getString(R.string.Please_be_aware_this_job_has_additional_instructions), message());
        assertEquals("Import", text(job, R.id.txt_job_job_type));
        assertEquals("T-2001", text(job, R.id.txt_job_job_trunk_number));
        assertEquals("Acme Foods Ltd", text(job, R.id.txt_job_job_customer));
        assertEquals("ACME-4471", text(job, R.id.txt_job_job_customer_ref));
        assertEquals("Call the gate 30 minutes before arrival.", text(job, R.id.txt_job_job_instructions));
        assertEquals("MSC Oscar/V123/BL-778899/Felixstowe", text(job, R.id.txt_job_job_shipment_details));
        assertEquals("40ft reefer high cube", text(job, R.id.txt_job_cargo_container_type));
        assertEquals("45R1", text(job, R.id.txt_job_cargo_container_iso_code));
        assertEquals("18500", text(job, R.id.txt_job_cargo_container_gross_weight));
        assertEquals("CSQU3054383", text(job, R.id.txt_job_cargo_container_number));
        assertEquals("", text(job, R.id.txt_job_cargo_container_seal_number)); // import seal still to be checked
        assertEquals("TRL020", text(job, R.id.cbo_job_cargo_container_trailer));

        // Back returns to the jobs list, still open, to tap job 1002, which shows a package grid
        // instead of container details.
        job.onBackPressed();
        job = tap(1002);
        assertEquals("Paperworks plc", text(job, R.id.txt_job_job_customer));
        assertEquals("1/1", text(job, R.id.lbl_gridrow_cargo_package_index));
        assertEquals("A4 paper", text(job, R.id.txt_gridrow_cargo_description));
        assertEquals("8000", text(job, R.id.txt_gridrow_cargo_booked_gross_weight));
        assertEquals("16", text(job, R.id.txt_gridrow_cargo_booked_packages));
        assertEquals("Reading", text(job, R.id.txt_gridrow_cargo_location_to));
    }

    @Test
    public void cargoEditsGoToTheTrunkAndTheNextSyncPushesThem() {
        JobForm job = open(1001);
        // The touch opens a dialog for the actual gross weight; 18250.5 checks that the decimal
        // part is kept.
        touch(job, R.id.txt_job_cargo_general_gross_weight_actual);
        enter("18250.5");
        ((AutoCompleteTextView) job.findViewById(R.id.cbo_job_cargo_container_trailer)).setText("TRL021");
        // an import seal differing from the booked one: confirmed, locked, and the office alerted
        touch(job, R.id.txt_job_cargo_container_seal_number);
        enter("SEAL-999");
        assertTrue(message().contains(app.getString(R.string.The_Seal_Number_entered_is_different_to_that_sent_by_TOPS_Are_you_sure_this_is_correct)));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The seal number differs from the booked one.\nPlease tell the traffic office.", toast());

        TrunkDataRow trunk = trunk(1001, 2001);
        assertEquals(18250.5f, trunk.getCheckedWeight(), 0.001);
        assertEquals("SEAL-999", trunk.getPackageSealNumbers());
        assertTrue(trunk.getPackageSealNumbersLocked() && trunk.getSyncRequired());
        // The trailer typed as TRL021 is stored as trailer id 21.
        assertEquals(21, assignment(1001).getTrailerID());
        // The seal note goes into the POD observations of 3002, the job's other stop.
        assertEquals(app.getString(R.string.Driver_entered_seal_number) + " = SEAL-999", waypoint(1001, 3002).getPODObservations());
        MessageDataTable messages = new MessageDataTable(app);
        // One Direction_in 2 row naming the trunk is expected.
        messages.fill("SELECT * FROM t_Message WHERE Direction_in = 2");
        assertEquals(1, messages.getRowCount());
        assertTrue(messages.getRows().get(0).getMessage().contains("T-2001"));

        // Push data's send-jobs button sends the edits, which the server rows then hold.
        shadowOf(menu).clickMenuItem(R.id.cmd_m_main_pushdata);
        Host.click(Host.open(Host.next(menu)), R.id.cmd_push_and_clear_sendJobs);
        assertEquals("SEAL-999", server.row("trunks", "2001").get("PackageSealNumbers"));
        assertEquals(18250.5, Double.parseDouble(server.row("trunks", "2001").get("CheckedWeight")), 0.001);
        assertEquals("21", server.row("assignments", "1001").get("TrailerID"));
    }

    @Test
    public void containerNumberIsCheckedAgainstIso6346() {
        server.putRow("trunks", Map.of("TrunkID", "2001", "JobTypeID", "2")); // export: number editable
        JobForm job = open(1001);
        touch(job, R.id.txt_job_cargo_container_number);
        // By the ISO 6346 check digit, CSQU305438 weighs to 6185, and 6185 mod 11 is 3, so the
        // valid number ends in 3; ending in 4 brings the warning, and Yes still saves it.
        enter("CSQU3054384");
        assertTrue(message().contains(app.getString(R.string.This_is_not_a_valid_ISO_number_Are_you_sure_this_is_correct_)));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("CSQU3054384", trunk(1001, 2001).getContainerNumber());
        assertTrue(trunk(1001, 2001).getSyncRequired());

        option("Disallow_non_ISO_Container", "1");
        touch(job, R.id.txt_job_cargo_container_number);
        // With non-ISO numbers disallowed the entry is refused outright: ABCU123456 weighs to
        // 5478, which gives check digit 0, not 7, so the stored number is unchanged.
        enter("ABCU1234567");
        assertEquals(app.getString(R.string.A_valid_container_number_must_be_entered_Call_the_office), message());
        assertEquals("CSQU3054384", trunk(1001, 2001).getContainerNumber());
        touch(job, R.id.txt_job_cargo_container_number);
        // Lower-case input passes once upper-cased, and is stored in capitals.
        enter("csqu3054383");
        assertEquals("CSQU3054383", trunk(1001, 2001).getContainerNumber());
    }

    @Test
    public void eachContainerAtAStopShowsItsOwnWarnings() {
        server.putRow("trunks", Map.of("TrunkID", "2001", "Hazardous", "1"));
        // A second trunk, 2009, is added to job 1001, with a stop 3009 that copies 3001's address
        // and booked time.
        server.putRow("trunks", Map.of("TrunkID", "2009", "AssignmentID", "1001", "TrunkNumber", "T-2009", "JobTypeID", "1"));
        Map<String, String> first = server.row("waypoints", "3001"); // a second container collected there
        server.putRow("waypoints", Map.of("WaypointID", "3009", "TrunkID", "2009", "JourneyOrder", "1", "FullAddress",
                first.get("FullAddress"), "BookedDateTime", first.get("BookedDateTime"), "WaypointActivityID", "3"));
        ViewGroup cargo = open(1001).findViewById(R.id.ll_job_cargo);
        List<Integer> warnings = new ArrayList<>();
        for (int i = 0; i < cargo.getChildCount(); i++) {
            // Container rows without the warnings row are skipped.
            View row = cargo.getChildAt(i).findViewById(R.id.tr_job_cargo_container_warnings);
            if (row != null) warnings.add(row.getVisibility());
        }
        // Only the hazardous trunk's row shows warnings.
        assertEquals(List.of(View.VISIBLE, View.GONE), warnings);
    }

    @Test
    public void departingACheckStopRecordsTheContainerConditionFirst() {
        server.putRow("waypoints", Map.of("WaypointID", "3001", "ContainerConditionCheckReload", "1"));
        JobForm job = open(1001);
        start(job, "1200");
        Host.click(job, R.id.cmd_job_waypoint_arrived);
        Host.click(job, R.id.cmd_job_waypoint_departed);
        // Departing a stop that needs the condition check shows the condition dialog instead of
        // departing.
        Dialog condition = ShadowDialog.getLatestDialog();
        pick(condition, R.id.cmb_condition, "Damaged");
        press(condition, R.id.btn_condition_confirm);
        // Damaged without a comment is refused, and the trunk keeps condition 0.
        assertEquals(app.getString(R.string.Please_provide_a_condition_and_comments), toast());
        assertEquals(0, trunk(1001, 2001).getContainerCondition());
        ((EditText) condition.findViewById(R.id.txt_condition_comment)).setText("Dent in left side");
        press(condition, R.id.btn_condition_confirm);
        TrunkDataRow trunk = trunk(1001, 2001);
        // With a comment, Damaged is stored as condition 2 and marked for sync.
        assertEquals(2, trunk.getContainerCondition());
        assertEquals("Dent in left side", trunk.getContainerConditionComment());
        assertTrue(trunk.getSyncRequired());

        // Once the condition is recorded, the next departure goes through.
        Host.click(job, R.id.cmd_job_waypoint_departed);
        assertFalse(waypoint(1001, 3001).getDepartedDateTime().isEmpty());
    }

    @Test
    public void conditionDialogShowsAndKeepsTheTrunksStoredComment() {
        server.putRow("waypoints", Map.of("WaypointID", "3001", "ContainerConditionCheckReload", "1"));
        JobForm job = open(1001);
        AssignmentDataSet set = data(1001);
        // The comment is written straight into the local trunk row, marked CHANGED and saved with
        // update before the job is worked, as if stored earlier.
        TrunkDataRow stored = set.getTrunkDataTable().getRowByTrunkID(2001);
        stored.setContainerConditionComment("Scratch on door");
        stored.setEditMode(ecsEditMode.CHANGED);
        set.update();
        start(job, "1200");
        Host.click(job, R.id.cmd_job_waypoint_arrived);
        Host.click(job, R.id.cmd_job_waypoint_departed);
        Dialog condition = ShadowDialog.getLatestDialog();
        assertEquals("Scratch on door", ((EditText) condition.findViewById(R.id.txt_condition_comment)).getText().toString());
        pick(condition, R.id.cmb_condition, "Sound"); // suitable for reload: no comment asked
        press(condition, R.id.btn_condition_confirm);
        // Sound is stored as condition 1, and the stored comment is kept.
        assertEquals(1, trunk(1001, 2001).getContainerCondition());
        assertEquals("Scratch on door", trunk(1001, 2001).getContainerConditionComment());
    }

    @Test
    public void issueButtonRecordsAQaException() {
        JobForm job = open(1001);
        Host.click(job, R.id.cmd_job_qa_right);
        Dialog qa = ShadowDialog.getLatestDialog();
        // An empty QA dialog is refused with a toast.
        press(qa, R.id.btn_qa_confirm);
        assertEquals(app.getString(R.string.Please_provide_a_code_and_description), toast());
        pick(qa, R.id.cmb_qa_exception_code, "Seal missing");
        ((EditText) qa.findViewById(R.id.txt_qa_description)).setText("No seal at the gate");
        press(qa, R.id.btn_qa_confirm);
        // Stored on the trunk as the code, a colon and the description.
        assertEquals("Seal missing:No seal at the gate", trunk(1001, 2001).getExceptionComments());
        assertTrue(trunk(1001, 2001).getSyncRequired());
    }

    @Test
    public void sealIntactChangeIsSavedOnBack() {
        JobForm job = open(1001);
        start(job, "1200");
        Host.click(job, R.id.cmd_job_waypoint_arrived);
        tab(job, 3);
        type(job, R.id.txt_job_pod_name, "J Bloggs");
        job.onBackPressed(); // saves the changed POD and goes back to the waypoint
        // The first back saves the POD with the seal box as it opened, ticked.
        assertTrue(waypoint(1001, 3001).getPODSealIntact());
        tab(job, 3);
        ((CheckBox) job.findViewById(R.id.chk_job_pod_seal_intact)).performClick();
        job.onBackPressed();
        // After unticking, the second back stores false.
        assertFalse(waypoint(1001, 3001).getPODSealIntact());
    }

    @Test
    public void savingThePodOfAConditionCheckStopAsksTheContainerCondition() {
        server.putRow("waypoints", Map.of("WaypointID", "3001", "ContainerConditionCheckReload", "1"));
        // Both 3001 and 3003 need the check; the loop works job 1001 and then job 1002.
        server.putRow("waypoints", Map.of("WaypointID", "3003", "ContainerConditionCheckReload", "1"));
        JobForm job = open(1001);
        // Each job is started, arrived at, given a POD name and signature, then saved; the
        // condition dialog must follow.
        for (int assignmentId : new int[] {1001, 1002}) {
            if (assignmentId == 1002) {
                job.onBackPressed();
                job = tap(1002);
            }
            start(job, "1200");
            Host.click(job, R.id.cmd_job_waypoint_arrived);
            tab(job, 3);
            type(job, R.id.txt_job_pod_name, "J Bloggs");
            sign(job, R.id.cmd_job_pod_signature);
            if (assignmentId == 1001) { // seal not intact: confirmed first
                ((CheckBox) job.findViewById(R.id.chk_job_pod_seal_intact)).performClick();
                // With the seal unticked, saving first asks for confirmation; other dialogs show
                // with it, so the confirmation is found among all shown dialogs rather than taken
                // as the latest.
                Host.click(job, R.id.cmd_job_pod_save);
                for (Dialog d : ShadowDialog.getShownDialogs()) // shown with the route's progress
                    if (d instanceof AlertDialog && app.getString(R.string.Seal_not_intact_Contine_question).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
            } else {
                Host.click(job, R.id.cmd_job_pod_save);
            }
            // Whatever came before, the condition dialog must be the latest and still showing.
            Dialog condition = ShadowDialog.getLatestDialog();
            assertTrue(condition.isShowing() && condition.findViewById(R.id.cmb_condition) != null);
            // Cancelled, so the next pass starts without it.
            press(condition, R.id.btn_condition_cancel);
        }
    }
}
