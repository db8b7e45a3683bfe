/*
 * Tests the background services Main starts: DataPushService's push chain, TickerService's
 * demurrage and GPS-stall checks, and ForegroundService's notification. It also tests the log sent
 * when the app closes. service() builds a service from the start intent Main queued. Timer work is
 * driven by reflection: tick() waits for the push timer's own first tick, then calls the private
 * startPush; checkGPS is likewise invoked directly. Results are read from history table
 * descriptions, broadcast actions, toasts and server records. Global.lastSync, lastGPS and
 * pushingLog are static, so the tests set them directly, and the last two are reset after each
 * test.
 */
package com.lanvovel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;

import com.lanvovel.AppTest;
import com.lanvovel.Global;
import com.lanvovel.Host;
import com.lanvovel.Main;
import com.lanvovel.dataexchange.MasterDatabase;
import com.lanvovel.dataobjects.GPSDataTable;
import com.lanvovel.dataobjects.HistoryDataTable;
import com.lanvovel.dataobjects.LogDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.forms.MenuForm;
import com.lanvovel.forms.StartForm;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import fargosystems.otg.R;

public class BackgroundServicesTest extends AppTest {

    @After
    public void clearGlobals() {
        // Static fields outlive the test instance; resetting them keeps one test's fix or busy
        // flag from changing the next test's push or stall check.
        Global.lastGPS = null;
        Global.pushingLog = false;
    }

    /** Runs the service Main started, as Android would: created, then started with Main's intent. */
    private <T extends Service> ServiceController<T> service(Class<T> type) {
        // Each getNextStartedService call takes an intent off Robolectric's queue, so intents for
        // other services met on the way are consumed and can't be found by a later call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(type.getName()))
                return Robolectric.buildService(type, intent).create().startCommand(0, 1);
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Lets the main looper run until the condition holds (work posted by a timer's thread). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // round so work posted by a timer thread runs; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    /**
     * One tick of the push timer. Its first tick comes at once from the timer's thread; the next
     * ones, a minute apart, run here: the code the timer task posts to the main thread.
     */
    private static void tick(DataPushService push) throws Exception {
        // A counter above zero shows the timer's first tick has run; calling startPush only after
        // that keeps the later ticks from overlapping it.
        Field ticks = DataPushService.class.getDeclaredField("mintSyncCounter");
        ticks.setAccessible(true);
        await(() -> ticks.getInt(push) > 0);
        Method startPush = DataPushService.class.getDeclaredMethod("startPush");
        startPush.setAccessible(true);
        startPush.invoke(push);
        ShadowLooper.idleMainLooper();
    }

    private void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile report DISCONNECTED, so the app sees no data connection at all.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    private static long minutesAgo(int minutes) {
        // Formats the past time with compareDateFormat and parses it as a long, the form
        // Global.lastSync holds. For example, 10 gives now minus 600000 ms; the L suffix keeps the
        // multiplication in long arithmetic.
        return Long.parseLong(Global.compareDateFormat.format(new Date(System.currentTimeMillis() - minutes * 60000L)));
    }

    private List<String> history() {
        HistoryDataTable table = new HistoryDataTable(app);
        table.fill();
        List<String> out = new ArrayList<>();
        for (HistoryDataTable.HistoryDataRow row : table.getRows()) out.add(row.getDescription());
        return out;
    }

    private List<String> broadcasts() {
        List<String> out = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) out.add(intent.getAction());
        return out;
    }

    private static GPSDataTable.GPSDataRow fixAt(Date time) {
        // A stored-fix row at fixed coordinates, stamped with the given time in the database
        // format.
        GPSDataTable.GPSDataRow fix = new GPSDataTable.GPSDataRow(51.5, -0.1, 30f, 90f);
        fix.setDateTime(Global.dbDateFormat.format(time));
        return fix;
    }

    @Test
    public void pushLoopOfTheInstanceMainHoldsSendsWhatWaitsAndWarnsWhenOffline() throws Exception {
        // welcome() comes before login so the DataPushService instance held by the application
        // context can be taken; its ticks then drive the menu's counts.
        StartForm start = welcome();
        DataPushService push = ApplicationContext.getInstance().getDataPushService();
        MenuForm menu = Host.open(Host.next(logIn(start)));

        tick(push); // a minute on: jobs, messages, the app's log...
        assertEquals(app.getString(R.string.Jobs) + "(2)", ((Button) menu.findViewById(R.id.cmd_menu_jobs)).getText().toString());
        assertEquals(app.getString(R.string.Messages) + "(1)", ((Button) menu.findViewById(R.id.cmd_menu_messages)).getText().toString());
        // One tick after login sends the jobs, the messages and the app's log, two device log
        // rows.
        assertEquals(2, server.records("device_log").size());

        offline();
        // With no connection and the last sync ten minutes back, the next tick shows the
        // unable-to-communicate toast.
        Global.lastSync = minutesAgo(10);
        tick(push);
        assertTrue(toast().startsWith(app.getString(R.string.Unable_to_communicate_with_server_since_)));
    }

    @Test
    public void pushChainRunsInOrderStopsAtABusyStepSendsGPSEveryPushIntervalAndWarnsOnlyAfterFiveIntervals() throws Exception {
        StartForm start = welcome();
        DataPushService push = ApplicationContext.getInstance().getDataPushService();
        Host.open(Host.next(logIn(start)));
        GPSDataTable gps = new GPSDataTable(app);
        GPSDataTable.GPSDataRow fix = fixAt(new Date());
        // Marked ADDED so update() inserts it as a fix waiting to be sent.
        fix.setEditMode(ecsEditMode.ADDED);
        gps.addRow(fix);
        gps.update();

        int before = history().size();
        // While a log send is marked as running, the chain stops at that step, so only the two
        // sync steps before it are logged.
        Global.pushingLog = true; // a log send still running
        tick(push);
        assertEquals(List.of("Sync Assignments", "Sync Messages"), history().subList(before, history().size()));
        Global.pushingLog = false;

        before = history().size();
        tick(push);
        // With the flag cleared, the whole chain runs in this order; each step adds one history
        // description.
        assertEquals(List.of("Sync Assignments", "Sync Messages", "Send Log", "Send Defect Report", "Sent 0 timesheet rows",
                "Send Fuel and Expenses", "Send Night Out"), history().subList(before, history().size()));
        tick(push);
        // The waiting fix is not sent on ticks before the GPS push interval comes round.
        assertEquals(0, server.records("gps").size());
        tick(push); // the fifth tick: GPS_Push_Interval 5
        assertEquals("Send GPS", history().get(history().size() - 1));
        assertEquals(1, server.records("gps").size());

        offline();
        // Five minutes without a sync is not yet enough for the no-data-connection broadcast.
        Global.lastSync = minutesAgo(5);
        tick(push);
        assertFalse(broadcasts().contains(Global.BROADCAST_NO_DATA_CONNECTION));
    }

    @Test
    public void tickerWarnsOfDemurrage() throws Exception {
        MenuForm menu = loggedIn();
        menu(menu, R.id.cmd_m_main_pushdata);
        Host.click(Host.open(Host.next(menu)), R.id.cmd_push_and_clear_sendJobs); // the jobs arrive
        // waypoint 3001 (a collection) reached, booked an hour ago: past its 30-minute prompt
        String hourAgo = Global.dbDateFormat.format(new Date(System.currentTimeMillis() - 3600000L));
        SQLiteDatabase db = new MasterDatabase(app).getWritableDatabase();
        db.execSQL("UPDATE t_Waypoint SET BookedDateTime_tx = ?, ActualDateTime_tx = ? WHERE pk_Waypoint_in = 3001",
                new Object[] {hourAgo, hourAgo});
        db.close();

        // The ticker starts only after the jobs and times are in place, so its immediate first
        // tick sees the overdue waypoint.
        service(TickerService.class); // its first tick comes at once
        await(() -> broadcasts().contains(Global.BROADCAST_DEMURRAGE_EXPECTED));
        Intent demurrage = shadowOf(app).getBroadcastIntents().get(broadcasts().indexOf(Global.BROADCAST_DEMURRAGE_EXPECTED));
        // The broadcast carries the overdue waypoint ids as a serializable collection, here only
        // 3001.
        assertEquals(List.of(3001), new ArrayList<>((Collection<?>) demurrage.getSerializableExtra("intWaypointIDs")));
    }

    @Test
    public void gpsStallIsAnnouncedAtTenTimesTheCollectIntervalAndEachMultipleOfIt() throws Exception {
        register();
        TickerService ticker = service(TickerService.class).get();
        Method checkGPS = TickerService.class.getDeclaredMethod("checkGPS");
        checkGPS.setAccessible(true);
        // Each case is collect interval, minutes since the last fix, and whether the stall is
        // announced. With interval 1, 10 and 20 minutes announce but 9 and 15 don't; interval 2 at
        // 10 minutes doesn't; interval 0 never does.
        Object[][] cases = {{"1", 9, false}, {"1", 10, true}, {"1", 15, false}, {"1", 20, true}, {"2", 10, false},
                {"0", 10, false}};
        for (Object[] c : cases) {
            option("GPS_Collect_Interval", (String) c[0]);
            Global.lastGPS = fixAt(new Date(System.currentTimeMillis() - (int) c[1] * 60000L));
            // Broadcasts are cleared before each case so one case's announcement can't satisfy the
            // next.
            shadowOf(app).clearBroadcastIntents();
            checkGPS.invoke(ticker);
            // The failure message names the case as interval / minutes.
            assertEquals(c[0] + " / " + c[1], c[2], broadcasts().contains(Global.BROADCAST_NO_GPS_DATA));
        }
    }

    @Test
    public void foregroundServiceKeepsANotificationThatOpensTheApp() {
        register();
        ServiceController<ForegroundService> foreground = service(ForegroundService.class);
        // The service runs in the foreground under Main's notification id on the app's foreground
        // channel, and that channel is registered with the system.
        Notification notification = shadowOf(foreground.get()).getLastForegroundNotification();
        assertEquals(Main.NOTIFICATION_ID, shadowOf(foreground.get()).getLastForegroundNotificationId());
        assertEquals(Global.FOREGROUND_NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(Global.FOREGROUND_NOTIFICATION_CHANNEL_ID));
        // Tapping the notification opens Main.
        assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        foreground.destroy();
        // Destroying the service takes it out of the foreground.
        assertTrue(shadowOf(foreground.get()).isForegroundStopped());
    }

    @Test
    public void closingTheAppLogsItAndSendsTheLog() {
        Main main = register();
        Intent intent = new Intent(main, StartForm.class);
        StartForm start = Host.open(intent);
        // Cancelling the start form and returning its result to Main makes Main finish.
        Host.click(start, R.id.cmd_start_cancel);
        Host.returnResult(main, intent, start);

        assertTrue(main.isFinishing());
        List<String> types = new ArrayList<>();
        for (Map<String, String> row : server.records("device_log")) types.add(row.get("LogType"));
        assertEquals(List.of("3", "4"), types); // opened, closed
        LogDataTable log = new LogDataTable(app);
        log.fill();
        // Both log rows were confirmed by the server, so the local log table is empty.
        assertEquals(0, log.getRowCount());
    }
}
