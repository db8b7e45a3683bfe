/*
 * Checks the data sync with the test server held in the inherited server field. Registration fills
 * the options and fleet tables from that server. A later start of Main brings down changes made on
 * the server without holding up startup. Each test calls register() first and then reads the
 * results back through the data tables' static lookups and the records the server logged.
 */
package com.lanvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.provider.Settings;

import com.lanvovel.dataobjects.DriverDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.TruckDataTable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class MainSyncTest extends AppTest {

    @Test
    public void registrationDownloadsOptionsAndFleet() {
        register();

        // The documents URL option must equal the server's base URL, which shows the options came
        // from this test server.
        assertEquals(server.baseUrl(), SystemOptionDataTable.getOptionValue(app, "Attached_Documents_URL"));
        // Non-empty last-update stamps show that both the options download and the fleet download
        // ran.
        assertFalse(SystemOptionDataTable.getOptionValue(app, "System_Option_Last_Update").isEmpty());
        assertFalse(SystemOptionDataTable.getOptionValue(app, "Fleet_Last_Update").isEmpty());
        // A new table is empty until fill() loads it, so the count of three must match the fleet
        // rows the server supplied.
        TruckDataTable trucks = new TruckDataTable(app);
        trucks.fill();
        assertEquals(3, trucks.getRowCount());
        assertEquals("1111", DriverDataTable.getDriverPassword(app, 1));
    }

    @Test
    public void nextStartSyncsHiddenAndReportsTheNewVersion() {
        register();
        // These rows are put on the server after registration: one changed option and one new
        // truck, which only the next start can bring down.
        server.putRow("options", Map.of("Name", "Disclaimer", "Value", "Changed"));
        server.putRow("trucks", Map.of("ID", "13", "RegistrationNumber", "EF56GHI"));
        // Clears the record of dialogs, so the null check below sees only dialogs shown by the
        // second start.
        ShadowDialog.reset();

        Main again = Robolectric.buildActivity(Main.class).setup().get();

        // startup goes on at once on the cached data, with no dialog shown
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Host.next(again).getAction());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Changed", SystemOptionDataTable.getOptionValue(app, "Disclaimer"));
        assertEquals("EF56GHI", TruckDataTable.getRegistrationNumber(app, 13));
        // The device record sent to the server carries the app version, and the same value is kept
        // locally as an option.
        assertEquals("1.0", server.records("devices").get(0).get("Version"));
        assertEquals("1.0", SystemOptionDataTable.getOptionValue(app, "OTG_Version"));
    }
}
