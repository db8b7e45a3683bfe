/*
 * Tests the tools reached through the main menu's options menu: the logs viewer, the options
 * viewer, changing the service address, mapping setup, database backup and the push console. They
 * also check the refresh timers of the GPS and push screens and the CAN bus and GPS uploaders.
 * Each test logs in through helpers inherited from AppTest and drives screens with Host, which
 * opens the intent a screen started and clicks its views. Results are then checked in the app's
 * tables or in the records the fake server kept. The private helpers pick menu items, answer the
 * latest dialog, and build saved tables whose first row is left marked as edited, which is the
 * state the upload tests need.
 */
package com.lanvovel.forms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvovel.AppTest;
import com.lanvovel.Global;
import com.lanvovel.Host;
import com.lanvovel.dataobjects.CANBusDataTable;
import com.lanvovel.dataobjects.ErrorLogDataTable;
import com.lanvovel.dataobjects.GPSDataTable;
import com.lanvovel.dataobjects.HistoryDataTable;
import com.lanvovel.dataobjects.JobSummaryDataTable;
import com.lanvovel.dataobjects.MessageDataTable;
import com.lanvovel.dataobjects.NightOutDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.TimeSheetDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.server.CANBus;
import com.lanvovel.server.GPS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import fargosystems.otg.R;

public class MenuToolsTest extends AppTest {

    /**
     * A service address on port 1 of the local host, where no server listens, so every request
     * sent through it fails with a refused connection.
     */
    private static final String DEAD = "http://127.0.0.1:1/services/deviceservice.asmx";

    /** Picks an item of the screen's options menu; returns the screen it starts, if any. */
    private static Intent menuScreen(Activity screen, int item) {
        // The item must start its screen synchronously, because Host.next is read straight after
        // the click.
        menu(screen, item);
        return Host.next(screen);
    }

    /** Types into the latest dialog's text box and presses its OK button. */
    private static void answer(String text) {
        // The text box is taken to be the first child of the dialog's custom view, so this helper
        // fits only dialogs built that way.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View box = shadowOf(dialog).getView();
        ((EditText) ((ViewGroup) box).getChildAt(0)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the OK handler posted, so the caller can check the
        // effect at once.
        ShadowLooper.idleMainLooper();
    }

    /** The row the options list shows for an option. */
    private static View optionRow(SystemOptionForm form, String name) {
        ListView list = form.findViewById(R.id.lvSystemOption);
        // Rows are matched on the option's stored name, not on its caption, and getView builds a
        // fresh row view for each check; an unknown name fails the test with that name.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((SystemOptionDataTable.SystemOptionDataRow) list.getAdapter().getItem(i)).getName().equals(name))
                return list.getAdapter().getView(i, null, list);
        throw new AssertionError(name);
    }

    @Test
    public void logsViewerListsTheHistoryAndTheErrorsAndShowsAnEntryInFull() {
        MenuForm menu = loggedIn();
        // The push console's Send Log button then posts to the dead address, leaving one history
        // entry for the send and one error row behind.
        option("Service_Address", DEAD);
        Host.click(Host.open(menuScreen(menu, R.id.cmd_m_main_pushdata)), R.id.cmd_push_and_clear_sendLog); // no server answers
        LogForm logs = Host.open(menuScreen(menu, R.id.cmd_m_main_logs));

        ListView history = logs.findViewById(R.id.lv_histories);
        // A table filled straight from the database must match the list row for row, so the viewer
        // hides no history entry.
        HistoryDataTable historyRows = new HistoryDataTable(app);
        historyRows.fill();
        assertEquals(historyRows.getRowCount(), history.getAdapter().getCount());
        for (int i = 1; i < history.getAdapter().getCount(); i++) // newest first
            assertTrue(((HistoryDataTable.HistoryDataRow) history.getAdapter().getItem(i - 1)).getDateTime()
                    .compareTo(((HistoryDataTable.HistoryDataRow) history.getAdapter().getItem(i)).getDateTime()) >= 0);
        // The last matching index wins; if no Send Log entry existed, sendLog would stay -1 and
        // getView below would fail.
        int sendLog = -1;
        for (int i = 0; i < history.getAdapter().getCount(); i++)
            if (((HistoryDataTable.HistoryDataRow) history.getAdapter().getItem(i)).getDescription().equals("Send Log")) sendLog = i;
        View row = history.getAdapter().getView(sendLog, null, history);
        assertEquals("Send Log", text(row, R.id.layout_gridrow_log_description));
        // Tapping a row shows the entry's full text as the message of a dialog.
        row.performClick();
        assertEquals("Send Log", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ListView errors = logs.findViewById(R.id.lv_errors);
        // The failed send is the single error logged, and its text mentions the connection being
        // refused.
        assertEquals(1, errors.getAdapter().getCount());
        String error = ((ErrorLogDataTable.ErrorLogDataRow) errors.getAdapter().getItem(0)).getErrorDescription();
        assertTrue(error, error.contains("refused"));
        errors.getAdapter().getView(0, null, errors).performClick();
        assertEquals(error, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void optionsViewerListsEveryOptionWithItsCaptionReadOnlyButTheServiceAddress() {
        MenuForm menu = loggedIn();
        SystemOptionForm form = Host.open(menuScreen(menu, R.id.cmd_m_main_options));
        // Every stored option must appear in the list.
        SystemOptionDataTable options = new SystemOptionDataTable(app);
        options.fill();
        assertEquals(options.getRowCount(), ((ListView) form.findViewById(R.id.lvSystemOption)).getAdapter().getCount());

        View sync = optionRow(form, "Sync_Interval_Minutes");
        // The caption is the option name with its underscores shown as spaces, and the value field
        // is disabled so it cannot be edited.
        assertEquals("Sync Interval Minutes", text(sync, R.id.system_option_name));
        assertEquals("1", text(sync, R.id.system_option_value));
        assertFalse(sync.findViewById(R.id.system_option_value).isEnabled());
        View address = optionRow(form, "Service_Address");
        // This caption comes from a string resource, and the value field stays enabled so that
        // tapping it starts an edit.
        assertEquals(app.getString(R.string.Service_Address), text(address, R.id.system_option_name));
        assertEquals(server.serviceAddress(), text(address, R.id.system_option_value));
        assertTrue(address.findViewById(R.id.system_option_value).isEnabled());
    }

    @Test
    public void newServiceAddressIsRefusedBehindAWrongAdminPassword() {
        MenuForm menu = loggedIn();
        SystemOptionForm form = Host.open(menuScreen(menu, R.id.cmd_m_main_options));
        View address = optionRow(form, "Service_Address").findViewById(R.id.system_option_value);
        // Tapping the value asks for the admin password in a dialog; answering with a wrong one
        // brings a toast and leaves the stored address at the fake server's.
        address.performClick();
        answer("admin");
        assertEquals(app.getString(R.string.Invalid_password), toast());
        assertEquals(server.serviceAddress(), SystemOptionDataTable.getOptionValue(app, "Service_Address"));
    }

    @Test
    public void configureMappingOpensCoPilotSettingsOnlyWhenCoPilotIsUsed() {
        MenuForm menu = loggedIn();
        // With the integration option unset, the item starts no screen and only shows a toast, so
        // the returned intent is ignored.
        menuScreen(menu, R.id.cmd_m_main_configure_mapping);
        assertEquals(app.getString(R.string.Mapping_not_configured), toast());

        // Once the option is "1", the same item starts a view intent whose data string carries the
        // settings request and the app's package id.
        option("Use_COPILOT_INTEGRATION", "1");
        Intent copilot = menuScreen(menu, R.id.cmd_m_main_configure_mapping);
        assertEquals(Intent.ACTION_VIEW, copilot.getAction());
        assertEquals("copilot://options?type=CONFIG&EnableCustomButton=true&AppLaunchBundleID=fargosystems.otg",
                copilot.getDataString());
    }

    @Test
    public void backupCopiesTheDatabaseIntoDocumentsFromFormsAndListScreens() throws Exception {
        MenuForm menu = loggedIn();
        // Going through the defect report to its attachments gives a list screen, so backup is
        // checked from a form and from a list.
        Host.click(menu, R.id.cmd_menu_defects);
        DefectReportForm report = Host.open(Host.next(menu));
        Host.click(report, R.id.btn_defectreport_attachments);
        Activity attachments = Host.open(Host.next(report)); // a list screen
        for (Activity screen : new Activity[] {menu, attachments}) {
            menuScreen(screen, R.id.cmd_m_main_backup_database);
            // The Documents folder on external storage must hold exactly the one copy: twelve
            // digits then ".db", byte for byte equal to the TOPSAndroid database.
            File[] copies = new File(Environment.getExternalStorageDirectory(), "Documents").listFiles();
            assertEquals(1, copies.length);
            assertTrue(copies[0].getName().matches("\\d{12}\\.db"));
            assertArrayEquals(Files.readAllBytes(app.getDatabasePath("TOPSAndroid").toPath()), Files.readAllBytes(copies[0].toPath()));
            assertEquals("Export successful!", toast());
            // Deleting the copy keeps the count at one for the next screen's pass.
            assertTrue(copies[0].delete());
        }
    }

    @Test
    public void gpsAndPushScreensStopTheirRefreshTimerWhenClosed() throws Exception {
        for (Class<? extends Activity> type : List.of(GPSForm.class, PushDataForm.class)) {
            // java.util.Timer names its threads "Timer-" plus a number, so the new threads with
            // that prefix after setup are those the screen started.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
            List<Thread> timers = new ArrayList<>();
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (!before.contains(thread) && thread.getName().startsWith("Timer-")) timers.add(thread);
            assertEquals(1, timers.size());
            // Closing the screen must cancel its timer; the join gives the thread up to two
            // seconds to end.
            screen.pause().stop().destroy();
            timers.get(0).join(2000);
            assertFalse(timers.get(0).isAlive());
        }
    }

    @Test
    public void pushConsoleCountsWhatWaitsInEachCategoryAndPushesIt() throws Exception {
        MenuForm menu = loggedIn();
        // One night out is saved as added and not yet sent, and starting a timesheet adds two
        // records, so the console should count one and two.
        NightOutDataTable nightOuts = new NightOutDataTable(app);
        NightOutDataTable.NightOutDataRow nightOut = new NightOutDataTable.NightOutDataRow(
                Global.dbDateFormat.format(new Date()), "R1", "", "Leeds", 1, "");
        nightOut.setEditMode(ecsEditMode.ADDED);
        nightOuts.addRow(nightOut);
        nightOuts.update();
        TimeSheetDataTable.startTimeSheet(app); // Start and Work

        PushDataForm console = Host.open(menuScreen(menu, R.id.cmd_m_main_pushdata));
        Host.awaitText(console, R.id.cmd_push_and_clear_sendLog, "("); // its timer
        int[] buttons = {R.id.cmd_push_and_clear_sendLog, R.id.cmd_push_and_clear_sentNightOut, R.id.cmd_push_and_clear_sentTimeSheet};
        String[] captions = {app.getString(R.string.Send_Log), app.getString(R.string.Send_Night_Out), app.getString(R.string.Send_Timesheet)};
        // i % 2 == 0 holds for index 0 and 2, the log and the timesheet, which expect "(2)"; index
        // 1, the night out, expects "(1)".
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(captions[i] + (i % 2 == 0 ? "(2)" : "(1)"), text(console, buttons[i])); // the log: opened, logged in; Start and Work
            Host.click(console, buttons[i]);
            // Pushing a category sends all of it, so the count drops to zero.
            assertEquals(captions[i] + "(0)", text(console, buttons[i]));
        }
        // The server received both log records, the night out with its location, and both
        // timesheet records.
        assertEquals(2, server.records("device_log").size());
        assertEquals("Leeds", server.records("night_outs").get(0).get("Location"));
        assertEquals(2, server.records("timesheet").size());

        // Syncing jobs and messages pulls the fake server's seeded data: two jobs not yet
        // acknowledged and one unread message.
        Host.click(console, R.id.cmd_push_and_clear_sendJobs);
        Host.click(console, R.id.cmd_push_and_clear_sendMessages);
        assertEquals(2, JobSummaryDataTable.retrieveUnacknowledgedCount(app));
        assertEquals(1, MessageDataTable.retrieveUnreadCount(app));
    }

    /** Saved rows with that raw data, the first one since edited and not saved again. */
    private CANBusDataTable canBusRows(String... data) {
        // update saves every row; then the first row is marked as changed without saving again, so
        // the table passed to an uploader holds one edited row among saved ones.
        CANBusDataTable table = new CANBusDataTable(app);
        for (String d : data) table.addRow(new CANBusDataTable.CANBusDataRow(d));
        table.update();
        table.getRows().get(0).setEditMode(ecsEditMode.CHANGED);
        return table;
    }

    /**
     * Counts fixes made across calls so each new fix lies a further minute back, and no two fixes
     * in one test share a timestamp.
     */
    private int fixes;

    /** Saved fixes a minute apart, the first one since edited and not saved again. */
    private GPSDataTable gpsRows(int count) {
        GPSDataTable table = new GPSDataTable(app);
        for (int i = 0; i < count; i++) {
            GPSDataTable.GPSDataRow fix = new GPSDataTable.GPSDataRow(51.5, -0.1, 30f, 90f);
            // The pre-increment makes the first fix 60000 ms old and the third 180000 ms; a second
            // call continues at 240000 ms.
            fix.setDateTime(Global.dbDateFormat.format(new Date(System.currentTimeMillis() - 60000L * ++fixes)));
            table.addRow(fix);
        }
        table.update();
        table.getRows().get(0).setEditMode(ecsEditMode.CHANGED);
        return table;
    }

    @Test
    public void canBusAndGpsUploadsSendTheLastPartBatchWhenTheTableAlsoHoldsAnEditedRow() {
        register();
        // The progress and completion hooks are overridden with empty bodies, so the uploads run
        // with no screen to update.
        CANBus canBus = new CANBus(app) {
            protected void onSendCANBusAsyncComplete() { }
            protected void onSendCANBusAsyncProgressUpdate(Integer... values) { }
        };
        // From three saved rows, the first one edited, the asynchronous sender leaves two records
        // on the server.
        canBus.new SendCANBusAsync().execute(canBusRows("0;0", "1;2", "3;4"));
        assertEquals(2, server.records("canbus").size());
        // The synchronous REST sender adds the third record; its raw data "5;;7" arrives as
        // "5||7", three fields with the middle one empty.
        canBus.sendCANBusREST(canBusRows("0;0", "5;;7"));
        assertEquals("5||7", server.records("canbus").get(2).get("Data")); // fields still apart, the empty one kept

        GPS gps = new GPS(app) {
            protected void onSendGPSAsyncProgressUpdate(Integer... params) { }
            protected void onSendGPSAsyncComplete() { }
        };
        // Three fixes, the first one edited, give two server records; the two fixes sent
        // asynchronously add one more, making three.
        gps.sendGPS(gpsRows(3));
        assertEquals(2, server.records("gps").size());
        gps.new SendGPSAsync().execute(gpsRows(2));
        assertEquals(3, server.records("gps").size());
    }
}
