/*
 * Drives the time sheet screen from the logged-in menu through Robolectric. It checks which
 * buttons are enabled after each step, which rows reach the server and what global and local state
 * is left. sent() turns the server's timesheet records into "Status Odometer" strings, so each
 * test can compare the whole send history in order. The tests rely on AppTest's loggedIn(),
 * type(), toast() and sign(), and on Host to open activities and hand their results back. The
 * odometer value of 1000 shown after login is the baseline the end-of-day checks compare against.
 */
package com.lanvovel.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.lanvovel.AppTest;
import com.lanvovel.Global;
import com.lanvovel.Host;
import com.lanvovel.dataobjects.TimeSheetDataTable;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fargosystems.otg.R;

public class TimeSheetFormTest extends AppTest {

    /**
     * Builds one string per timesheet record on the server, in the order the server returns them:
     * the status, a space, then the odometer. An entry sent without a reading gives a trailing
     * space, as in "Work ".
     */
    private List<String> sent() {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> r : server.records("timesheet"))
            rows.add(r.get("Status") + " " + r.get("Odometer"));
        return rows;
    }

    /**
     * Reads the enabled flag of the view with the given id on the form; an id missing from the
     * layout would throw here instead of failing the assertion.
     */
    private static boolean enabled(TimeSheetForm form, int id) {
        return form.findViewById(id).isEnabled();
    }

    @Test
    public void aDayIsStartedWorkedAndEndedWithLogoutEachEntrySentAtOnce() {
        MenuForm menu = loggedIn();
        Host.click(menu, R.id.cmd_menu_timesheet);
        // The request intent is kept so the form's result can be handed back to the menu at the
        // end, which is what triggers the logout.
        Intent request = Host.next(menu);
        TimeSheetForm form = Host.open(request);
        assertEquals("1000", ((EditText) form.findViewById(R.id.txt_timesheet_odometer)).getText().toString());
        // Before Start, neither Work nor End can be pressed.
        assertFalse(enabled(form, R.id.btn_timesheet_work) || enabled(form, R.id.btn_timesheet_end));

        Host.click(form, R.id.btn_timesheet_start);
        // Once started, the Start button shows the start reading as its caption and can't be
        // pressed again.
        assertEquals("1000", ((Button) form.findViewById(R.id.btn_timesheet_start)).getText().toString());
        assertFalse(enabled(form, R.id.btn_timesheet_start));
        Host.click(form, R.id.btn_timesheet_work);
        assertFalse(enabled(form, R.id.btn_timesheet_work));
        // Work unlocks POA and Rest and is itself disabled.
        assertTrue(enabled(form, R.id.btn_timesheet_poa) && enabled(form, R.id.btn_timesheet_rest));
        Host.click(form, R.id.btn_timesheet_poa);
        Host.click(form, R.id.btn_timesheet_rest);
        // Each click has already been sent by this point, in click order, and only Start carries
        // an odometer value.
        assertEquals(List.of("Start 1000", "Work ", "POA ", "Rest "), sent());

        type(form, R.id.txt_timesheet_odometer, "1180");
        Host.click(form, R.id.btn_timesheet_end_logout);
        assertTrue(form.isFinishing());
        // The form finishes with result code 1008; handing it back makes the menu finish, clear
        // the user id to 0 and clear the started flag.
        assertEquals(1008, shadowOf(form).getResultCode());
        Host.returnResult(menu, request, form);

        assertEquals(List.of("Start 1000", "Work ", "POA ", "Rest ", "End 1180"), sent());
        assertTrue(menu.isFinishing());
        assertEquals(0, Global.getUserID(app));
        assertFalse(Global.getTimesheetStarted(app));
        // confirmed and sent: nothing is left on the device
        TimeSheetDataTable rows = new TimeSheetDataTable(app);
        // Once the rows are confirmed by the server, none are kept in the local time sheet table.
        rows.fill();
        assertEquals(0, rows.getRowCount());
    }

    @Test
    public void odometerRulesOfStartAndEnd() {
        MenuForm menu = loggedIn();
        Host.click(menu, R.id.cmd_menu_timesheet);
        TimeSheetForm form = Host.open(Host.next(menu));

        // An empty field and "0" both count as no reading: each gives the same required-reading
        // toast, and the time sheet stays unstarted.
        for (String reading : new String[] {"", "0"}) {
            type(form, R.id.txt_timesheet_odometer, reading);
            Host.click(form, R.id.btn_timesheet_start);
            assertEquals(app.getString(R.string.Odometer_Reading_Required_To_Start_Time_Sheet), toast());
        }
        assertFalse(Global.getTimesheetStarted(app));
        // a start below the reading given at login is taken
        type(form, R.id.txt_timesheet_odometer, "950");
        Host.click(form, R.id.btn_timesheet_start);
        // 950 is below the 1000 known from login, yet it is accepted as the start reading.
        assertEquals(950, Global.getStartOdometer(app));

        // Pressing End without typing a new reading is refused with the end-reading-required
        // toast.
        Host.click(form, R.id.btn_timesheet_end);
        assertEquals(app.getString(R.string.Odometer_Reading_Required_To_End_Time_Sheet), toast());
        type(form, R.id.txt_timesheet_odometer, "900");
        Host.click(form, R.id.btn_timesheet_end);
        // 900 is below the start reading of 950.
        assertEquals(app.getString(R.string.End_odometer_reading_must_not_be_less_than_start), toast());
        // not below the start, but below the last reading the app knows (login 1000)
        type(form, R.id.txt_timesheet_odometer, "990");
        Host.click(form, R.id.btn_timesheet_end);
        // 990 passes the start check (990 ≥ 950) but is below the last known reading of 1000, so
        // the toast names 1000 and the form stays open.
        assertEquals("The odometer reading is too small. The last recorded reading is 1000.", toast());
        assertFalse(form.isFinishing());

        type(form, R.id.txt_timesheet_odometer, "1000");
        Host.click(form, R.id.btn_timesheet_end);
        // A reading equal to the last known one is accepted. Plain End finishes the form but,
        // unlike End & logout, leaves user id 1 logged in.
        assertTrue(form.isFinishing());
        assertEquals(List.of("Start 950", "End 1000"), sent());
        assertFalse(Global.getTimesheetStarted(app));
        assertEquals(1, Global.getUserID(app));
    }

    @Test
    public void startWaitsForTheDefectCheckAndIsRecordedOnceItIsSaved() {
        // This server option makes Start wait for a defect check before anything is recorded.
        server.putRow("options", Map.of("Name", "Mandatory_Defect_Check_On_Job_Start", "Value", "1"));
        MenuForm menu = loggedIn();
        Host.click(menu, R.id.cmd_menu_timesheet);
        TimeSheetForm form = Host.open(Host.next(menu));

        // the check left without saving: no start
        type(form, R.id.txt_timesheet_odometer, "1200");
        Host.click(form, R.id.btn_timesheet_start);
        // Start launches DefectReportForm instead of recording the start.
        Intent check = Host.next(form);
        assertEquals(DefectReportForm.class.getName(), check.getComponent().getClassName());
        DefectReportForm report = Host.open(check);
        // Leaving the report with Back and returning its result records nothing and sends nothing.
        report.onBackPressed();
        Host.returnResult(form, check, report);
        assertFalse(Global.getTimesheetStarted(app));
        assertEquals(List.of(), sent());

        // The reading is typed again before the second attempt.
        type(form, R.id.txt_timesheet_odometer, "1200");
        Host.click(form, R.id.btn_timesheet_start);
        check = Host.next(form);
        report = Host.open(check);
        // Only a signed and saved report lets the start go through: the flag is set, 1200 is
        // stored and sent, and one defect report reaches the server.
        sign(report, R.id.btn_defectreport_signature);
        Host.click(report, R.id.btn_defectreport_save);
        Host.returnResult(form, check, report);

        assertTrue(Global.getTimesheetStarted(app));
        assertEquals(1200, Global.getStartOdometer(app));
        assertEquals(List.of("Start 1200"), sent());
        assertEquals(1, server.records("defect_reports").size());
    }
}
