/*
 * Tests GPSCollectService: location fixes are simulated one per second of main-looper time,
 * thinned into stored rows according to GPS_Collect_Interval, shown by GPSForm and uploaded from
 * Push data. collecting() sets the option on the server before login, then collectingAsSet()
 * grants location permission, logs in and starts the service from the intent Main queued. The last
 * test instead seeds 65 rows directly and checks that an unreachable address keeps them. The three
 * static GPS fields on Global are reset after each test so the diagnostics don't see an earlier
 * test's fixes.
 */
package com.lanvovel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.lanvovel.AppTest;
import com.lanvovel.Global;
import com.lanvovel.Host;
import com.lanvovel.dataobjects.GPSDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.forms.GPSForm;
import com.lanvovel.forms.MenuForm;
import com.lanvovel.forms.PushDataForm;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Map;

import fargosystems.otg.R;

public class GPSCollectServiceTest extends AppTest {

    @After
    public void clearGlobals() {
        Global.lastGPS = null;
        Global.lastStoredGPS = null;
        Global.oldestGPS = null;
    }

    /** Logged in with one stored fix a minute (GPS_Collect_Interval 1), the collection service running. */
    private MenuForm collecting() {
        server.putRow("options", Map.of("Name", "GPS_Collect_Interval", "Value", "1"));
        return collectingAsSet();
    }

    /** Logged in with the collect interval the server sends, the collection service running. */
    private MenuForm collectingAsSet() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // allowed on the system prompt
        MenuForm menu = loggedIn();
        // Only the collection service is built and started; other queued service intents are taken
        // off the queue and left unstarted.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(GPSCollectService.class.getName()))
                Robolectric.buildService(GPSCollectService.class, intent).create().startCommand(0, 1);
        return menu;
    }

    /** The GPS receiver's fixes, one a second. */
    private void fixes(int count, double latitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < count; i++) {
            // The looper is advanced one second before each fix, so the service's store countdown
            // sees real elapsed time between fixes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Latitude rises 0.0001 per fix so stored fixes can be told apart; the 60th fix (i =
            // 59) from 51.5 is 51.5059.
            fix.setLatitude(latitude + i / 10000.0);
            fix.setLongitude(-0.12780);
            fix.setSpeed(10f);
            fix.setBearing(90f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
        }
        ShadowLooper.idleMainLooper();
    }

    private int stored() {
        GPSDataTable table = new GPSDataTable(app);
        table.fill();
        return table.getRowCount();
    }

    @Test
    public void collectionStoresOneFixInSixtyAndTheConsoleUploadsThem() {
        MenuForm menu = collecting();
        fixes(125, 51.5);
        // With one store a minute, 125 fixes store the 60th and 120th. Five fixes after the last
        // store leave 60 − 5 = 55 seconds.
        assertEquals(2, stored());
        assertEquals(55, Global.secondsUntilStore);

        menu(menu, R.id.cmd_m_main_pushdata);
        PushDataForm console = Host.open(Host.next(menu));
        Host.click(console, R.id.cmd_push_and_clear_sendGPSREST);
        assertEquals(2, server.records("gps").size());
        // 51.5059 is 51° 30.354′, giving 21″ after the whole seconds; −0.1278 is 0° 7.668′, giving
        // 40″, with W for the negative value.
        assertEquals("51'30'21N", server.records("gps").get(0).get("Latitude")); // the 60th fix, 51.5059
        assertEquals("0'7'40W", server.records("gps").get(0).get("Longitude"));
        // Uploaded rows are deleted locally, and the button's count drops to 0.
        assertEquals(0, stored());
        assertEquals(app.getString(R.string.Upload_GPS) + "(0)", text(console, R.id.cmd_push_and_clear_sendGPSREST));
    }

    @Test
    public void withoutACollectIntervalOptionOneFixAMinuteIsStored() {
        // With the option gone from the server, 61 fixes still store exactly one, the same rate as
        // an interval of 1.
        server.deleteRow("options", "GPS_Collect_Interval");
        collectingAsSet();
        fixes(61, 51.5);
        assertEquals(1, stored());
    }

    @Test
    public void diagnosticsShowTheLastFixAndWhatIsStored() throws Exception {
        MenuForm menu = collecting();
        // The last of 61 fixes is at 51.50741 + 60 × 0.0001 = 51.51341. One fix has been stored,
        // and one fix after it leaves 59 seconds.
        fixes(61, 51.50741);
        menu(menu, R.id.cmd_m_main_gps);
        GPSForm form = Host.open(Host.next(menu));
        // Polls for about five seconds, idling the looper until the form's timer has filled in the
        // current fix.
        for (int i = 0; i < 500 && text(form, R.id.gps_now).isEmpty(); i++) { // refreshed by its timer
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Global.lastGPS.getDateTime(), text(form, R.id.gps_dateTime));
        assertEquals("51.51341", text(form, R.id.gps_latitude));
        assertEquals("-0.1278", text(form, R.id.gps_longitude));
        assertEquals("22.369364", text(form, R.id.gps_speed)); // 10 m/s in mph
        assertEquals("90.0", text(form, R.id.gps_Bearing));
        assertEquals("1", text(form, R.id.gps_StoredCount));
        assertEquals("59", text(form, R.id.gps_SecondsUntilSend));
        assertEquals(Global.lastStoredGPS.getDateTime(), text(form, R.id.gps_LastStored));
        assertTrue(!text(form, R.id.gps_OldestStored).isEmpty());
    }

    @Test
    public void uploadSendsEveryBatchOfThirtyAndKeepsWhatTheServerDidNotTake() {
        MenuForm menu = loggedIn();
        GPSDataTable table = new GPSDataTable(app);
        // 65 rows a hundredth of a degree apart, marked ADDED so update() inserts them.
        for (int i = 0; i < 65; i++) {
            GPSDataTable.GPSDataRow row = new GPSDataTable.GPSDataRow(51.5 + i / 100.0, -0.1, 30f, 90f);
            row.setEditMode(ecsEditMode.ADDED);
            table.addRow(row);
        }
        table.update();
        menu(menu, R.id.cmd_m_main_pushdata);
        PushDataForm console = Host.open(Host.next(menu));

        // With no server at that port, the upload fails and all 65 rows stay stored.
        option("Service_Address", "http://127.0.0.1:1/services/deviceservice.asmx"); // no server answers
        Host.click(console, R.id.cmd_push_and_clear_sendGPSREST);
        assertEquals(65, stored());

        option("Service_Address", server.serviceAddress());
        Host.click(console, R.id.cmd_push_and_clear_sendGPSREST);
        // Against the real address, all 65 rows reach the server and the local table empties.
        assertEquals(65, server.records("gps").size());
        assertEquals(0, stored());
    }
}
