/*
 * Tests the jobs list form. Jobs reach the device only when the Push data screen's send-jobs
 * button is pressed, and the list is then opened from the menu and read row by row through its
 * adapter. Each test logs in, syncs, and then checks labels, hazard classes, purging of ended jobs
 * or allocation by trunk search. syncJobs and jobs both work from the menu field, so every test
 * assigns it first.
 */
package com.lanvovel.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovel.AppTest;
import com.lanvovel.Host;
import com.lanvovel.dataobjects.AssignmentDataSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fargosystems.otg.R;

public class JobsFormTest extends AppTest {

    /**
     * Set by each test from loggedIn; syncJobs and jobs dereference it, so they fail if called
     * before it is assigned.
     */
    private MenuForm menu;

    @Before
    public void noTimedSync() { // the tests sync with Push data's button; no timer sync meanwhile
        server.putRow("options", Map.of("Name", "Sync_Interval_Minutes", "Value", "0"));
    }

    private void syncJobs() {
        // The menu item has to be clicked before Host.next, because Host.next returns the intent
        // that this click started, which is then opened so its send-jobs button can be clicked.
        shadowOf(menu).clickMenuItem(R.id.cmd_m_main_pushdata);
        Host.click(Host.open(Host.next(menu)), R.id.cmd_push_and_clear_sendJobs);
    }

    private JobsForm jobs() {
        // Each call opens a new JobsForm, so a second call shows how the list looks on a later
        // opening, not a refresh of the earlier instance.
        Host.click(menu, R.id.cmd_menu_jobs);
        return Host.open(Host.next(menu));
    }

    /** Each row as "ID = n label", the label (New / Update / Ended) left out when hidden. */
    private static List<String> rows(JobsForm jobs) {
        ListView list = jobs.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row view for each position.
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row.findViewById(R.id.lbl_gridrow_job_update);
            // For example, an ID text of "ID = 1001" and a visible label "New" give "ID = 1001
            // New"; a hidden label adds nothing.
            rows.add(((TextView) row.findViewById(R.id.lbl_gridrow_job_id)).getText()
                    + (label.getVisibility() == View.VISIBLE ? " " + label.getText() : ""));
        }
        return rows;
    }

    private static String daysAgo(int days) {
        // Gives a local timestamp such as now minus 8 days, written as 14 digits, for use as an
        // EndDateTime value.
        return LocalDateTime.now().minusDays(days).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    @Test
    public void listShowsTheSyncedJobsAndMarksThemSeen() {
        menu = loggedIn();
        syncJobs();
        JobsForm jobs = jobs();
        // On the first opening both synced jobs still carry the New label.
        assertEquals(List.of("ID = 1001 New", "ID = 1002 New"), rows(jobs));
        View first = jobs.getListView().getAdapter().getView(0, null, jobs.getListView());
        assertEquals(app.getString(R.string.Import), ((TextView) first.findViewById(R.id.lbl_gridrow_job_jobtype)).getText());
        // seen once: the haulier is informed (and that is synced), the update label stays
        assertEquals(2, AssignmentDataSet.getSyncRequiredCount(app));
        assertEquals(List.of("ID = 1001 Update", "ID = 1002 Update"), rows(jobs()));

        // no job left and no allocation: the list closes at once
        server.deleteRow("assignments", "1001");
        server.deleteRow("assignments", "1002");
        syncJobs();
        option("Allocate_Trunk_URL", "");
        JobsForm empty = jobs();
        assertEquals(app.getString(R.string.No_job_data_available), toast());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void hazardClassesOfEveryTrunkOfAJobAreShown() {
        // Trunk 2001 gets no AssignmentID here, while 2004 is tied to job 1001. Only the
        // "Class(es)" parts of the two details appear in the expected text, and the UN line does
        // not.
        server.putRow("trunks", Map.of("TrunkID", "2001", "Hazardous", "1", "HazardousDetails", "UN1203 Petrol\nClass(es) 3"));
        server.putRow("trunks", Map.of("TrunkID", "2004", "AssignmentID", "1001", "Hazardous", "1", "HazardousDetails", "Class(es) 8"));
        menu = loggedIn();
        syncJobs();
        JobsForm jobs = jobs();
        View first = jobs.getListView().getAdapter().getView(0, null, jobs.getListView());
        assertEquals("Classes:3, 8", text(first, R.id.lbl_gridrow_job_hazards_class));
    }

    @Test
    public void endedJobsArePurgedOnlyOnceThePurgeIntervalHasPassed() {
        menu = loggedIn();
        syncJobs();
        // With the 7-day purge interval, the job that ended 8 days ago is past it and must go,
        // while the one that ended 3 days ago stays and is labelled Ended.
        server.putRow("assignments", Map.of("AssignmentID", "1001", "EndDateTime", daysAgo(8)));
        server.putRow("assignments", Map.of("AssignmentID", "1002", "EndDateTime", daysAgo(3)));
        syncJobs();

        assertEquals(List.of("ID = 1002 Ended"), rows(jobs())); // Job_Purge_Interval_Days 7
        // A fresh data set loaded by the purged ID checks that the job's trunks, waypoints and
        // cargo rows are gone too, so the three counts add up to 0.
        AssignmentDataSet gone = new AssignmentDataSet(app);
        gone.fillByAssignmentID(1001);
        assertEquals(0, gone.getTrunkDataTable().getRowCount() + gone.getWaypointDataTable().getRowCount()
                + gone.getCargoDataTable().getRowCount());
    }

    @Test
    public void allocatingATrunkBySearchBringsItsJobWithTheNextSync() {
        menu = loggedIn();
        syncJobs();
        JobsForm jobs = jobs();
        Host.click(jobs, R.id.cmd_jobs_allocate_trunk);
        Activity search = Host.open(Host.next(jobs));

        // An unknown trunk gets the not-found dialog, and its OK button leaves the search open so
        // another value can be typed.
        type(search, R.id.txt_job_search_criteria, "T-9999");
        Host.click(search, R.id.cmd_job_search_submit);
        assertEquals(app.getString(R.string.job_search_job_not_found), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(search.isFinishing());

        // The lower-case entry still finds trunk T-2003, and confirming the dialog closes the
        // search and sends an allocation to the server.
        type(search, R.id.txt_job_search_criteria, "t-2003");
        Host.click(search, R.id.cmd_job_search_submit);
        assertEquals(app.getString(R.string.job_search_job_found), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the dialog's button run before the finish state and the server's
        // allocations are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(search.isFinishing());
        Map<String, String> allocation = server.records("allocations").get(0);
        assertEquals(List.of("1003", "1", "10"), List.of(allocation.get("AssignmentID"), allocation.get("DriverID"), allocation.get("TruckID")));

        syncJobs(); // the list reloads on the sync's job update
        // The same jobs instance is checked here, so the third row can only come from the reload
        // that the sync triggers.
        assertEquals(3, rows(jobs).size());
        assertEquals("ID = 1003 New", rows(jobs).get(2));
    }
}
