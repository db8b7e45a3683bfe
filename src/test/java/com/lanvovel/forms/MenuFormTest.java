/*
 * Tests the main menu: the counts in its button captions, the GPS and sync status lights, the
 * toasts raised by no-data broadcasts, the start of the push service, the dashboard timer thread,
 * and logout, including when a mandatory timesheet must be ended first. The static Global.lastGPS
 * and Global.lastSync are set directly to shape the lights and messages, and the lights test puts
 * lastGPS back to null when it ends.
 */
package com.lanvovel.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import com.lanvovel.AppTest;
import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.Host;
import com.lanvovel.dataobjects.GPSDataTable;
import com.lanvovel.dataobjects.LogDataTable;
import com.lanvovel.dataobjects.MessageDataTable;
import com.lanvovel.dataobjects.TimeSheetDataTable;
import com.lanvovel.services.ApplicationContext;
import com.lanvovel.services.DataPushService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fargosystems.otg.R;

public class MenuFormTest extends AppTest {

    private static int light(MenuForm menu, int id) {
        // Returns the resource ID the light's drawable was created from, for comparison with
        // R.drawable values.
        return shadowOf(((ImageView) menu.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The lights of a menu opened when the last fix and the last sync were that many minutes ago. */
    private List<Integer> lights(int gpsAgo, int syncAgo) {
        long now = System.currentTimeMillis();
        Global.lastGPS = new GPSDataTable.GPSDataRow();
        // Both times are derived from one clock read. lastSync holds the compare format's digits
        // as a number, like the 202601021530 parsed in the broadcast test.
        Global.lastGPS.setDateTime(Global.dbDateFormat.format(new Date(now - gpsAgo * 60000L)));
        Global.lastSync = Long.parseLong(Global.compareDateFormat.format(new Date(now - syncAgo * 60000L)));
        // A new menu is opened each time, so the lights are worked out from the values just set.
        MenuForm menu = Host.open(MenuForm.class);
        return List.of(light(menu, R.id.img_menu_lastGPS), light(menu, R.id.img_menu_lastSync));
    }

    @Test
    public void menuCountsNewJobsAndUnreadMessagesAndStartsThePushLoop() throws Exception {
        Global.lastGPS = null;
        MenuForm menu = loggedIn();
        assertEquals(app.getString(R.string.Jobs), text(menu, R.id.cmd_menu_jobs));
        assertEquals(app.getString(R.string.Messages), text(menu, R.id.cmd_menu_messages));
        assertEquals(R.drawable.red_circle, light(menu, R.id.img_menu_lastGPS));
        assertEquals(R.drawable.green_circle, light(menu, R.id.img_menu_lastSync));
        // Reads the private serviceStarted flag of the app's push service through reflection to
        // show that the menu started the push loop.
        Field started = DataPushService.class.getDeclaredField("serviceStarted");
        started.setAccessible(true);
        assertTrue(started.getBoolean(ApplicationContext.getInstance().getDataPushService()));

        // the downloads broadcast JOB_UPDATE and NEW_MESSAGE_RECEIVED
        menu(menu, R.id.cmd_m_main_pushdata);
        PushDataForm push = Host.open(Host.next(menu));
        Host.click(push, R.id.cmd_push_and_clear_sendJobs);
        Host.click(push, R.id.cmd_push_and_clear_sendMessages);
        // Counts are added in brackets: two jobs came with the download, and one unread message.
        assertEquals(app.getString(R.string.Jobs) + "(2)", text(menu, R.id.cmd_menu_jobs));
        assertEquals(app.getString(R.string.Messages) + "(1)", text(menu, R.id.cmd_menu_messages));

        // The toast for a lost connection quotes this time, formatted with the app's date and time
        // formats.
        Global.lastSync = 202601021530L;
        app.sendBroadcast(new Intent("com.lanvovel.NO_DATA_CONNECTION"));
        // Runs the broadcast receiver on the main looper before the toast is read.
        ShadowLooper.idleMainLooper();
        Date since = Global.compareDateFormat.parse("202601021530");
        assertEquals(app.getString(R.string.Unable_to_communicate_with_server_since_)
                + General.dateFormat(app).format(since) + " " + General.timeFormat(app).format(since) + " "
                + app.getString(R.string.Please_check_your_data_connection), toast());
        app.sendBroadcast(new Intent("com.lanvovel.NO_GPS_DATA"));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.Please_check_the_GPS_is_enabled_or_reposition_the_device), toast());
    }

    @Test
    public void lightsTurnYellowAtThreeAndRedAtTenIntervals() {
        loggedIn();
        // With a 5-minute fix interval and a 10-minute sync interval, GPS turns yellow at 15 and
        // red at 50 minutes, and sync turns yellow at 30 and red at 100. The cases at exactly 15,
        // 30, 50 and 100 show that each limit counts as reached.
        option("GPS_Collect_Interval", "5");
        option("Sync_Interval_Minutes", "10");
        int green = R.drawable.green_circle, yellow = R.drawable.yellow_circle, red = R.drawable.red_circle;
        assertEquals(List.of(green, green), lights(13, 28));
        assertEquals(List.of(yellow, yellow), lights(15, 30));
        // 61 minutes always span an hour boundary
        assertEquals(List.of(yellow, yellow), lights(48, 61));
        assertEquals(List.of(red, red), lights(50, 100));
        // Clears the static fix so later tests do not inherit it.
        Global.lastGPS = null;
    }

    @Test
    public void aMessageWaitingToGoOutIsNotCountedAsUnread() {
        MessageDataTable outbox = new MessageDataTable(app);
        // The message is stored only locally, so it must not add to the unread count shown on a
        // freshly opened menu.
        outbox.addRow(new MessageDataTable.MessageDataRow(Global.dbDateFormat.format(new Date()), 2,
                "depot@demo-haulage.example", "Running late", "", 1, ""));
        outbox.update();
        assertEquals(app.getString(R.string.Messages), text(Host.open(MenuForm.class), R.id.cmd_menu_messages));
    }

    @Test
    public void loginCheckNoLongerMandatoryOnReturnStartsThePushLoop() throws Exception {
        // With the check mandatory, the menu opened by loggedIn starts the defect report first.
        server.putRow("options", Map.of("Name", "Mandatory_Defect_Check_On_Login", "Value", "1"));
        MenuForm menu = loggedIn();
        Intent check = Host.next(menu);
        DefectReportForm form = Host.open(check);
        // as an options download taken meanwhile would leave it
        option("Mandatory_Defect_Check_On_Login", "0");
        // Leaving the form unfinished and returning its result to the menu, now that the option is
        // 0, keeps the menu open and starts the push loop.
        form.onBackPressed();
        Host.returnResult(menu, check, form);

        assertFalse(menu.isFinishing());
        Field started = DataPushService.class.getDeclaredField("serviceStarted");
        started.setAccessible(true);
        assertTrue(started.getBoolean(ApplicationContext.getInstance().getDataPushService()));
    }

    @Test
    public void dashboardRefreshEndsWithTheMenu() throws InterruptedException {
        loggedIn();
        // Threads are snapshotted so that only the "Timer-" threads created by this menu's setup
        // are counted; java.util.Timer names its threads this way by default.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MenuForm> menu = Robolectric.buildActivity(MenuForm.class).setup();
        List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).toList();
        assertEquals(1, timers.size());
        menu.destroy();
        // After destroy, the timer thread must end within two seconds.
        timers.get(0).join(2000);
        assertFalse(timers.get(0).isAlive());
    }

    @Test
    public void logoutRecordsItAndClosesMenuAndLogin() {
        LoginForm login = logIn(welcome());
        Intent toMenu = Host.next(login);
        MenuForm menu = Host.open(toMenu);

        menu.onBackPressed();
        // Answering no to the logout question keeps the menu; answering yes logs out.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(menu.isFinishing());
        // Logout clears the user ID to 0 and logs type 2 for driver 1.
        assertEquals(0, Global.getUserID(app));
        LogDataTable log = new LogDataTable(app);
        log.fill();
        assertEquals(2, log.getRows().lastElement().getLogType());
        assertEquals(1, log.getRows().lastElement().getDriverID());
        // Handing the menu's result back to the login form closes it as well.
        Host.returnResult(login, toMenu, menu);
        assertTrue(login.isFinishing());
    }

    @Test
    public void mandatoryTimesheetIsStartedAtLoginAndMustEndBeforeLogout() {
        server.putRow("options", Map.of("Name", "Mandatory_Timesheet", "Value", "1"));
        MenuForm menu = loggedIn();
        TimeSheetDataTable sheet = new TimeSheetDataTable(app);
        sheet.fill();
        // The login opened a timesheet: two rows, the first with Start status and odometer 1000,
        // and the current status is Work.
        assertEquals(2, sheet.getRowCount());
        assertEquals(app.getString(R.string.Start), sheet.getRows().get(0).getStatus());
        assertEquals(1000, sheet.getRows().get(0).getODO());
        assertEquals(app.getString(R.string.Work), Global.getCurrentStatus(app));

        // Pressing back while the sheet is open refuses the logout with a toast, opens the
        // timesheet, and keeps the user logged in.
        menu.onBackPressed();
        assertEquals(app.getString(R.string.Timesheet_End_Required_prompt), toast());
        Intent toSheet = Host.next(menu);
        assertFalse(menu.isFinishing());
        assertEquals(1, Global.getUserID(app));

        TimeSheetForm form = Host.open(toSheet);
        // Ending the sheet at 1050 with end-and-logout and returning its result closes the menu
        // and clears the user.
        type(form, R.id.txt_timesheet_odometer, "1050");
        Host.click(form, R.id.btn_timesheet_end_logout);
        Host.returnResult(menu, toSheet, form);
        assertTrue(menu.isFinishing());
        assertEquals(0, Global.getUserID(app));
    }
}
