/*
 * Tests the app's start: a launch through Main with the background-location prompt, the welcome
 * screen's Agree, Cancel and back, and exiting on logout. It also covers the welcome menu's clear
 * data, clear all data and sync info, and reaching the legal screen and the privacy policy. launch
 * replays the steps of a launch in order: it declines the battery screen, answers the prompt with
 * the given button, and grants every permission asked. It keeps those permissions in asked for the
 * assertions. The other tests start from AppTest's welcome, loggedIn and register.
 */
package com.lanvovel.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.lanvovel.AppTest;
import com.lanvovel.General;
import com.lanvovel.Host;
import com.lanvovel.Main;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.DriverDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Map;

import fargosystems.otg.R;

public class StartFormTest extends AppTest {

    /**
     * The permissions Main last requested, set by launch.
     */
    private String[] asked;

    /** A launch as a host does it: the battery screen declined, the prompt answered, the permissions asked. */
    private Main launch(int promptButton) {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Main's first started screen is the battery settings, answered as cancelled.
        shadowOf(main).receiveResult(Host.next(main), Activity.RESULT_CANCELED, null);
        Intent intent = Host.next(main);
        // The next started screen is the background-location prompt; the chosen button's result is
        // handed back to Main.
        Activity prompt = Host.open(intent);
        Host.click(prompt, promptButton);
        Host.returnResult(main, intent, prompt);
        asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // PERMISSION_GRANTED is 0, so an int array left at zeros grants every permission asked.
        main.onRequestPermissionsResult(1, asked, new int[asked.length]);
        return main;
    }

    @Test
    public void permittingBackgroundLocationAsksForItBeforeRegistration() {
        Main main = launch(R.id.cmdPermitBackgroundLocation);
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        // With the permissions settled and the device not registered, Main starts the registration
        // screen.
        assertEquals(CCCIDForm.class.getName(), Host.next(main).getComponent().getClassName());
    }

    @Test
    public void agreeOpensLoginAndItsReturnDownloadsOptionsAndFleetAgain() {
        StartForm start = welcome();
        assertEquals(app.getString(R.string.Device_ID) + ":" + General.getDeviceUniqueID(app) + "  "
                + app.getString(R.string.CCCID) + ":ABCDE",
                ((TextView) start.findViewById(R.id.lbl_start_deviceid)).getText().toString());
        Host.click(start, R.id.cmd_start_agree);
        Intent toLogin = Host.next(start);
        LoginForm login = Host.open(toLogin);

        // The server's data changes before login is cancelled, so the stored password and option
        // show whether the return downloaded again.
        server.putRow("drivers", Map.of("ID", "4", "BranchID", "1", "DeviceLogin", "pdavis",
                "DevicePassword", "4444", "BranchCode", "LON"));
        server.putRow("options", Map.of("Name", "Disclaimer", "Value", "Changed"));
        Host.click(login, R.id.cmd_login_cancel);
        Host.returnResult(start, toLogin, login);

        // Coming back from login leaves the welcome screen open.
        assertFalse(start.isFinishing());
        assertEquals("4444", DriverDataTable.getDriverPassword(app, 4));
        assertEquals("Changed", SystemOptionDataTable.getOptionValue(app, "Disclaimer"));
        assertEquals(app.getString(R.string.Fleet_and_System_Options_downloaded), toast());
    }

    @Test
    public void cancelBackAndExitOnLogoutCloseTheApp() {
        Main main = register();
        Intent toStart = new Intent(main, StartForm.class);
        StartForm start = Host.open(toStart);
        // Back asks for confirmation; the negative button keeps the screen, and the positive one
        // finishes it.
        start.onBackPressed();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(start.isFinishing());
        start.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(start.isFinishing());

        start = Host.open(toStart);
        // Cancel finishes the welcome screen, and its result makes Main finish too.
        Host.click(start, R.id.cmd_start_cancel);
        assertTrue(start.isFinishing());
        Host.returnResult(main, toStart, start);
        assertTrue(main.isFinishing());

        // With Exit_App_On_Logout set to "1", coming back from login finishes the welcome screen
        // before any download, so driver 4's password stays empty.
        option("Exit_App_On_Logout", "1");
        start = Host.open(toStart);
        Host.click(start, R.id.cmd_start_agree);
        Intent toLogin = Host.next(start);
        LoginForm login = Host.open(toLogin);
        server.putRow("drivers", Map.of("ID", "4", "DeviceLogin", "pdavis", "DevicePassword", "4444"));
        Host.click(login, R.id.cmd_login_cancel);
        Host.returnResult(start, toLogin, login);
        assertTrue(start.isFinishing());
        assertEquals("", DriverDataTable.getDriverPassword(app, 4));
    }

    @Test
    public void clearDataDropsTheJobsAndAsksForThemAllAgain() {
        StartForm start = welcome();
        LoginForm login = logIn(start);
        Intent toMenu = Host.next(login);
        MenuForm menuForm = Host.open(toMenu);
        // Jobs are synced, then the menu is left with a confirmed back, and its result is passed
        // back through login to the welcome screen.
        menu(menuForm, R.id.cmd_m_main_pushdata);
        Host.click(Host.open(Host.next(menuForm)), R.id.cmd_push_and_clear_sendJobs);
        menuForm.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        Host.returnResult(login, toMenu, menuForm);
        Host.returnResult(start, login.getIntent(), login);
        AssignmentDataSet jobs = new AssignmentDataSet(app);
        jobs.fill();
        // The sync stored two assignments.
        assertEquals(2, jobs.getAssignmentDataTable().getRowCount());

        // Clear data asks for confirmation, then empties the assignment, trunk, waypoint and cargo
        // tables and blanks the last-update option so the next sync asks for every job.
        menu(start, R.id.cmd_m_welcome_clear_data);
        assertEquals(app.getString(R.string.Are_you_sure_you_want_to_clear_all_job_data),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(app.getString(R.string.Database_successfully_cleared), toast());
        jobs = new AssignmentDataSet(app);
        jobs.fill();
        assertEquals(0, jobs.getAssignmentDataTable().getRowCount());
        assertEquals(0, jobs.getTrunkDataTable().getRowCount());
        assertEquals(0, jobs.getWaypointDataTable().getRowCount());
        assertEquals(0, jobs.getCargoDataTable().getRowCount());
        assertEquals("", SystemOptionDataTable.getOptionValue(app, "Assignment_Last_Update"));
    }

    @Test
    public void clearAllDataMakesTheNextStartAskForRegistration() {
        StartForm start = welcome();
        // Clear all data finishes the welcome screen, and the next launch goes to registration.
        menu(start, R.id.cmd_m_welcome_clear_all_data);
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(start.isFinishing());
        Main main = launch(R.id.cmdDenyBackgroundLocation);
        assertEquals(CCCIDForm.class.getName(), Host.next(main).getComponent().getClassName());
    }

    @Test
    public void syncInfoShowsWhenOptionsAndFleetWereLastDownloaded() throws Exception {
        StartForm start = welcome();
        menu(start, R.id.cmd_m_welcome_show_sync_data_info);

        // The toast shows each stored last-update stamp as a short date and a time, options first
        // and then fleet.
        String options = SystemOptionDataTable.getOptionValue(app, "System_Option_Last_Update");
        String fleet = SystemOptionDataTable.getOptionValue(app, "Fleet_Last_Update");
        assertEquals(app.getString(R.string.System_Options) + ": " + General.getShortDate(app, options) + " "
                + General.getTime(app, options) + "\n" + app.getString(R.string.Fleet) + ": "
                + General.getShortDate(app, fleet) + " " + General.getTime(app, fleet), toast());
    }

    @Test
    public void legalScreenFromRegistrationAndMenuAndThePrivacyPolicyInTheBrowser() {
        Main main = launch(R.id.cmdDenyBackgroundLocation);
        Activity registration = Host.open(Host.next(main));
        // The registration screen's legal button starts the legal screen.
        Host.click(registration, R.id.cmd_cccid_legal);
        Intent legal = Host.next(registration);
        assertEquals(LegalForm.class.getName(), legal.getComponent().getClassName());
        Host.open(legal);

        MenuForm menuForm = loggedIn();
        menu(menuForm, R.id.cmd_m_main_legal);
        assertEquals(LegalForm.class.getName(), Host.next(menuForm).getComponent().getClassName());
        // the browser is asked for the page; it is not fetched here
        menu(menuForm, R.id.cmd_m_main_privacy_policy);
        Intent browser = Host.next(menuForm);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.vendor.example/privacy-policy", browser.getDataString());
    }
}
