/*
 * Robolectric tests of JobForm once a job is started: the demurrage question at a stop, and
 * handing the route to navigation apps. Each test puts rows on the server, then a helper logs in,
 * syncs and opens job 1001, keeping the MenuForm for later syncs and reopenings. One shadow makes
 * the ticker service check waypoints once instead of on a timer. Another answers geocoder lookups
 * with a fixed point and records the names asked.
 */
package com.lanvovel.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.lanvovel.AppTest;
import com.lanvovel.General;
import com.lanvovel.Host;
import com.lanvovel.dataobjects.AssignmentDataSet.WaypointDataTable;
import com.lanvovel.services.TickerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import fargosystems.otg.R;

/**
 * Shadows reach only instrumented classes, so the services package is listed here for FirstTick to
 * replace TickerService's timer in every test of the class.
 */
@Config(shadows = {JobFormRouteTest.FirstTick.class},
        instrumentedPackages = "com.lanvovel.services")
public class JobFormRouteTest extends AppTest {

    /** TickerService's timer runs its checks at once and then every minute: here the first run only. */
    @Implements(TickerService.class)
    public static class FirstTick {
        @RealObject
        private TickerService ticker;

        @Implementation
        public void initiateTimer() {
            // One synchronous run of the private check takes the place of the timer, so each
            // created service gives exactly one round of prompts.
            ReflectionHelpers.callInstanceMethod(ticker, "checkWaypoints");
        }
    }

    private MenuForm menu;

    /** Logged in and the jobs synced (PushDataForm "Sync jobs"), then the job opened from JobsForm. */
    private JobForm openJob(int assignmentId) {
        menu = loggedIn();
        syncJobs(menu);
        return openJob(menu, assignmentId);
    }

    /** Starts the job with odometer 1000 (the Arrived button reads "Start" first). */
    private static void start(JobForm form) {
        // Before the job has a start time this button starts it and opens the odometer prompt;
        // after that the same button means arrival at the current stop.
        Host.click(form, R.id.cmd_job_waypoint_arrived);
        AlertDialog odometer = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(odometer).getView()).setText("1000");
        press(odometer, DialogInterface.BUTTON_POSITIVE);
    }

    private boolean demurrageExpected(int waypointId) {
        WaypointDataTable table = new WaypointDataTable(app);
        // Read back from the local database, so the test sees what the form saved; the first row
        // is taken as the one for the id.
        table.fillByWaypointID(waypointId);
        return table.getRows().get(0).getDemurrageExpected();
    }

    /** A server booked time so many minutes ago, taken early in a minute so the test ends within it. */
    private static String bookedAgo(int minutes) throws InterruptedException {
        while (LocalTime.now().getSecond() > 40) Thread.sleep(500);
        // The loop above waits until second 40 or earlier, so about 20 seconds remain and the
        // minutes since booking stay fixed through the test; for 30 minutes at 10:15:05 the time
        // part here is 094505.
        return LocalDateTime.now().minusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    @Test
    public void demurrageIsAskedOnOpeningTheJobAndOnTheTickerBroadcast() throws Exception {
        server.putRow("waypoints", Map.of("WaypointID", "3001", "BookedDateTime", bookedAgo(30)));
        JobForm form = openJob(1001);
        start(form);
        Host.click(form, R.id.cmd_job_waypoint_arrived);
        form = openJob(menu, 1001);
        press(dialog(R.string.Is_Demurrage_Detention_likely_), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(demurrageExpected(3001));

        // Creating the service calls the shadowed initiateTimer, so checkWaypoints runs once;
        // idling the main looper then delivers its broadcast to the open form, which asks again.
        Robolectric.buildService(TickerService.class).create();
        ShadowLooper.idleMainLooper();
        press(dialog(R.string.Is_Demurrage_Detention_likely_), DialogInterface.BUTTON_POSITIVE);
        assertTrue(demurrageExpected(3001));
        syncJobs(menu);
        assertEquals("1", server.row("waypoints", "3001").get("DemurrageExpected"));
    }

    @Test
    public void demurragePromptComesAtTheTrunkOrOptionMinutesAfterBookingAndEveryTenAfter() throws Exception {
        JobForm form = openJob(1001);
        start(form);
        Host.click(form, R.id.cmd_job_waypoint_arrived);
        // Demurrage_Prompt_Mins is 30 on the server
        int[][] cases = {{30, 0, 1}, {40, 0, 1}, {31, 0, 0}, {20, 0, 0}, {25, 25, 1}, {30, 25, 0}};
        // Each case is {minutes since booking, trunk DemurragePrompt, 1 if listed}. Trunk 0 keeps
        // the option's 30, so 30 and 40 are due and 31 and 20 are not. Trunk 25 overrides it, so
        // 25 is due and 30, five minutes past, is not.
        for (int[] c : cases) {
            server.putRow("waypoints", Map.of("WaypointID", "3001", "BookedDateTime", bookedAgo(c[0])));
            server.putRow("trunks", Map.of("TrunkID", "2001", "DemurragePrompt", String.valueOf(c[1])));
            syncJobs(menu);
            assertEquals("booked " + c[0] + " min ago, trunk prompt " + c[1],
                    c[2] == 1 ? List.of(3001) : List.of(), General.getDemurrageWaypointIDs(app));
        }
        // With this option and trunk 0 the 10-minute default applies, so a booking 10 minutes old
        // is listed.
        option("Demurrage_Prompt_Mins", "none"); // the default is 10 minutes
        server.putRow("trunks", Map.of("TrunkID", "2001", "DemurragePrompt", "0"));
        server.putRow("waypoints", Map.of("WaypointID", "3001", "BookedDateTime", bookedAgo(10)));
        syncJobs(menu);
        assertEquals(List.of(3001), General.getDemurrageWaypointIDs(app));
    }

    /** The platform geocoder the TomTom stand-in asks (on a device it asks a geocoding service). */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static because Robolectric creates the shadow; entries stay from test to test until
         * cleared.
         */
        static final List<String> asked = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Any name gets the same single point, near the last known location the test sets.
            asked.add(name);
            Address place = new Address(Locale.UK);
            place.setLatitude(51.96);
            place.setLongitude(1.33);
            return List.of(place);
        }
    }

    @Test
    @Config(shadows = Places.class)
    public void startingPlansTheTripToTheLoadAddressInTomTom() {
        server.putRow("options", Map.of("Name", "Use_TOM_TOM_INTEGRATION", "Value", "1"));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.95);
        here.setLongitude(1.30);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Places.asked.clear();
        JobForm form = openJob(1001);
        start(form);

        // Starting the job looks the load stop up once, by its address as one comma-joined string.
        assertEquals(List.of("Berth 7, Felixstowe, IP11 3SY"), Places.asked);
        press(dialog(R.string.TOM_TOM_trip_plan_disclaimer), DialogInterface.BUTTON_POSITIVE);
        // Confirming the disclaimer starts the navigation app's launch intent.
        assertEquals("com.tomtom.navapp.ACTION_LAUNCH_NAVAPP", Host.next(form).getAction());
    }

    @Test
    public void startingOpensCoPilotWithTheLoadStop() {
        server.putRow("options", Map.of("Name", "Use_COPILOT_INTEGRATION", "Value", "1"));
        JobForm form = openJob(1001);
        start(form);
        // With this option, starting the job starts a view intent directly, with no disclaimer.
        Intent copilot = Host.next(form);
        assertEquals(Intent.ACTION_VIEW, copilot.getAction());
        assertEquals("copilot://options?type=STOPS&query=Berth 7|Port of Felixstowe\nBerth 7\nFelixstowe\nIP11 3SY",
                copilot.getDataString());
    }

    @Test
    public void viewMapNeedsAPostcodeOrOpensCoPilot() {
        server.putRow("waypoints", Map.of("WaypointID", "3001", "FullAddress", "Port of Felixstowe$NLBerth 7$NLfelixstowe ip11 3sy"));
        JobForm form = openJob(1001);
        shadowOf(form).clickMenuItem(R.id.cmd_m_waypoint_view_map);
        // With the integration option off, this address gives the no-postcode toast; with it on,
        // the same menu item opens the view intent anyway.
        assertEquals(app.getString(R.string.No_PostCode_string_found_in_Address), toast());

        option("Use_COPILOT_INTEGRATION", "1");
        shadowOf(form).clickMenuItem(R.id.cmd_m_waypoint_view_map);
        assertTrue(Host.next(form).getDataString().startsWith("copilot://options?type=STOPS&query=Berth 7|Port of Felixstowe"));
    }
}
