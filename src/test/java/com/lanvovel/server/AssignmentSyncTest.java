/*
 * Exercises the job sync by clicking Push data's Sync jobs button, then checks the local
 * AssignmentDataSet tables, the notification text, JOB_UPDATE broadcasts and server rows. Each
 * test logs in and opens Push data from the main menu's options item. Its first sync pulls the
 * server's two jobs; later syncs either pull server-side changes or push local ones. The last test
 * points Service_Address at a local HTTP server that never gives a sync reply, to reach the retry
 * limit, then restores it.
 */
package com.lanvovel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.lanvovel.AppTest;
import com.lanvovel.Host;
import com.lanvovel.dataexchange.MasterDatabase;
import com.lanvovel.dataobjects.ActiveSyncDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.BlobDataTable;
import com.lanvovel.dataobjects.MessageDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.forms.MenuForm;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import fargosystems.otg.R;

/** The job sync as Push data's Sync jobs buttons run it, against the stand-in server. */
public class AssignmentSyncTest extends AppTest {

    /**
     * Set by loggedInOnPushData; push is the Push data activity whose buttons every test clicks.
     */
    private MenuForm menu;
    private Activity push;

    @Before
    public void noTimedSync() { // the tests sync with Push data's buttons; no timer sync meanwhile
        server.putRow("options", Map.of("Name", "Sync_Interval_Minutes", "Value", "0"));
    }

    private void loggedInOnPushData() {
        menu = loggedIn();
        // Push data is reached through the options menu item, not a button on the menu screen.
        shadowOf(menu).clickMenuItem(R.id.cmd_m_main_pushdata);
        push = Host.open(Host.next(menu));
    }

    private void sync() {
        Host.click(push, R.id.cmd_push_and_clear_sendJobs);
    }

    private AssignmentDataSet local() {
        AssignmentDataSet set = new AssignmentDataSet(app);
        set.fill();
        return set;
    }

    private String notification() {
        // The content text of the first posted notification, or null when none has been posted.
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : shadowOf(all.get(0)).getContentText().toString();
    }

    private long jobUpdates() {
        // Counts every JOB_UPDATE broadcast since the test began, so the expected value grows
        // across the syncs within one test (1, 2, 3).
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.lanvovel.JOB_UPDATE".equals(i.getAction())).count();
    }

    @Test
    public void newChangedAndDeletedJobsAreMergedAndAnnounced() {
        loggedInOnPushData();
        sync();
        AssignmentDataSet set = local();
        // The first pull gives 2 assignments, 2 trunks, 4 waypoints and 2 cargo rows.
        assertEquals(List.of(2, 2, 4, 2), List.of(set.getAssignmentDataTable().getRowCount(), set.getTrunkDataTable().getRowCount(),
                set.getWaypointDataTable().getRowCount(), set.getCargoDataTable().getRowCount()));
        // A newly received job is flagged as updated, one "added" notification is posted, and the
        // menu's Jobs button shows the count of 2.
        assertTrue(set.getAssignmentDataTable().getRowByAssignmentID(1001).getHasUpdate());
        assertEquals("An assignment has been added", notification());
        assertEquals(1, jobUpdates());
        assertEquals(app.getString(R.string.Jobs) + "(2)", ((TextView) menu.findViewById(R.id.cmd_menu_jobs)).getText());
        // The sync records when assignments were last updated, presumably so later syncs can ask
        // only for changes.
        assertNotEquals("", SystemOptionDataTable.getOptionValue(app, "Assignment_Last_Update"));

        // A server-side change to one waypoint's instructions comes in as an update, with a second
        // broadcast.
        server.putRow("waypoints", Map.of("WaypointID", "3002", "Instructions", "Use gate B"));
        sync();
        assertEquals("An assignment has been updated", notification());
        assertEquals(2, jobUpdates());

        // Deleting job 1002 on the server removes its trunk, its two waypoints and its cargo
        // locally, leaving 1, 1, 2, 1.
        server.deleteRow("assignments", "1002");
        sync();
        assertEquals("An assignment has been deleted", notification());
        set = local();
        assertEquals(List.of(1, 1, 2, 1), List.of(set.getAssignmentDataTable().getRowCount(), set.getTrunkDataTable().getRowCount(),
                set.getWaypointDataTable().getRowCount(), set.getCargoDataTable().getRowCount()));
        // The instruction change merged earlier survives on job 1001's second waypoint.
        assertEquals("Use gate B", set.getWaypointDataTable().getRows().get(1).getInstructions());

        sync(); // nothing new: no announcement
        // The count stays at three, the third coming from the deletion sync.
        assertEquals(3, jobUpdates());
    }

    @Test
    public void pushedChangesReachTheServerAndTheirEchoIsNoUpdate() {
        loggedInOnPushData();
        sync();
        // The new-job flag is cleared first, so it can show whether the server's echo of the push
        // sets it again.
        AssignmentDataSet.clearHasUpdateByAssignmentID(app, 1001);
        AssignmentDataSet.setAssignmentStarted(app, 1001, 1234); // as the job's Start button does
        // Starting the job marks exactly one record as needing sync.
        assertEquals(1, AssignmentDataSet.getSyncRequiredCount(app));
        sync();

        assertEquals("1234", server.row("assignments", "1001").get("StartOdometer"));
        assertFalse(server.row("assignments", "1001").get("StartDateTime").isEmpty());
        assertEquals(0, AssignmentDataSet.getSyncRequiredCount(app));
        // After the push, the server holds the start odometer and time, nothing is left to sync,
        // and the echoed record neither sets the update flag nor adds a JOB_UPDATE broadcast
        // beyond the first pull's.
        assertFalse(local().getAssignmentDataTable().getRowByAssignmentID(1001).getHasUpdate());
        assertEquals(1234, local().getAssignmentDataTable().getRowByAssignmentID(1001).getStartOdometer());
        assertEquals(1, jobUpdates());
    }

    @Test
    public void aStopWithAnEmptyFileAttachedIsPushed() {
        loggedInOnPushData();
        sync();
        AssignmentDataSet.setAssignmentStarted(app, 1001, 1234);
        BlobDataTable blobs = new BlobDataTable(app);
        // A zero-length file is attached to waypoint 3001 through its local row id, and the
        // waypoint is then marked for sync directly in SQL.
        BlobDataTable.BlobDataRow file = new BlobDataTable.BlobDataRow(new byte[0]);
        file.setFilename("empty.txt");
        file.setWaypointID(local().getWaypointDataTable().getRowByWaypointID(3001).getID());
        blobs.addRow(file);
        blobs.update();
        MasterDatabase.executeNonQuery(app, "UPDATE t_Waypoint SET SyncRequired_in = 1 WHERE pk_Waypoint_in = 3001");
        // The push still completes with the empty attachment: the job's start reaches the server
        // and the sync-required count drops to 0.
        sync();
        assertEquals("1234", server.row("assignments", "1001").get("StartOdometer"));
        assertEquals(0, AssignmentDataSet.getSyncRequiredCount(app));
    }

    @Test
    public void tenUnacknowledgedPushesQueueOneSupportMessage() throws Exception {
        loggedInOnPushData();
        sync();
        AssignmentDataSet.setAssignmentStarted(app, 1001, 1234);
        // a server that answers, but not with a sync reply: the push is never acknowledged
        HttpServer junk = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        junk.createContext("/", exchange -> {
            byte[] body = "Service unavailable".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        junk.start();
        // The real service address is kept so it can be restored after the failing pushes.
        String address = SystemOptionDataTable.getOptionValue(app, "Service_Address");
        try {
            option("Service_Address", "http://127.0.0.1:" + junk.getAddress().getPort() + "/deviceservice.asmx");
            // Ten unacknowledged pushes leave no support message; the next two syncs produce
            // exactly one message, not one per attempt.
            for (int i = 0; i < 10; i++) sync();
            assertEquals(0, supportMessages().size());
            sync();
            sync();
        } finally {
            junk.stop(0);
        }
        List<String> messages = supportMessages();
        assertEquals(1, messages.size());
        // The message names the failing record's type and its identity, 1001.
        assertTrue(messages.get(0).contains("Failing Record Type: Assignment\nFailing Record TOPS Identity: 1001"));

        option("Service_Address", address);
        // With the real server back, a normal sync still skips the record because it is past the
        // limit; only the forced sync button sends it and empties the active sync log.
        sync(); // past the limit: not pushed
        assertEquals("0", server.row("assignments", "1001").get("StartOdometer"));
        Host.click(push, R.id.cmd_push_and_clear_sendJobsForced);
        assertEquals("1234", server.row("assignments", "1001").get("StartOdometer"));
        ActiveSyncDataTable log = new ActiveSyncDataTable(app);
        log.fill();
        assertEquals(0, log.getRowCount());
    }

    /**
     * Reads the local message rows addressed to the support mailbox and returns their text.
     */
    private List<String> supportMessages() {
        MessageDataTable messages = new MessageDataTable(app);
        messages.fill("SELECT * FROM t_Message WHERE Interlocutor_tx = 'support@company.example'");
        return messages.getRows().stream().map(MessageDataTable.MessageDataRow::getMessage).toList();
    }
}
