/*
 * Tests the registration form that ties a device to a company ID. A valid ID and password store
 * the upper-cased ID and post a device record to the test server. Short IDs, a wrong password, an
 * unknown company or a lost network leave the device unregistered. The last test checks that
 * reading the device ID file leaves the process's count of open file descriptors unchanged.
 */
package com.lanvovel.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvovel.AppTest;
import com.lanvovel.General;
import com.lanvovel.Host;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.services.FileReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Map;

import fargosystems.otg.R;

public class CCCIDFormTest extends AppTest {

    @Test
    public void registersTheDeviceWithItsCompany() {
        CCCIDForm form = registrationScreen();
        type(form, R.id.txt_cccid_cccid, "abcde");
        type(form, R.id.txt_cccid_password, "123");
        type(form, R.id.txt_cccid_telephone, "07700900123");
        Host.click(form, R.id.cmd_cccid_ok);

        assertTrue(form.isFinishing());
        // The ID typed in lower case is stored upper-cased.
        assertEquals("ABCDE", SystemOptionDataTable.getOptionValue(app, "CCC_ID"));
        Map<String, String> device = server.records("devices").get(0);
        // The device record carries the ID that General.getDeviceUniqueID gives for this app.
        assertEquals(General.getDeviceUniqueID(app), device.get("DeviceID"));
        assertEquals("07700900123", device.get("Telephone"));
    }

    @Test
    public void shortIdsWrongPasswordsAndUnknownCompaniesAreRefused() {
        CCCIDForm form = registrationScreen();
        type(form, R.id.txt_cccid_cccid, "ABC");
        type(form, R.id.txt_cccid_password, "123");
        Host.click(form, R.id.cmd_cccid_ok);
        // A three-letter ID is refused without any toast and without a server call.
        assertNull(toast());

        type(form, R.id.txt_cccid_cccid, "ABCDE");
        type(form, R.id.txt_cccid_password, "124");
        Host.click(form, R.id.cmd_cccid_ok);
        assertEquals(app.getString(R.string.Invalid_password), toast());
        // A wrong password is caught on the device, so no device record reaches the server.
        assertTrue(server.records("devices").isEmpty());

        // the password checks on the device; the server knows no company XYZAB
        type(form, R.id.txt_cccid_cccid, "XYZAB");
        type(form, R.id.txt_cccid_password, "242526");
        Host.click(form, R.id.cmd_cccid_ok);
        assertEquals(app.getString(R.string.Invalid_CCC_ID), toast());
        assertFalse(form.isFinishing());
        assertEquals("", SystemOptionDataTable.getOptionValue(app, "CCC_ID"));
        assertTrue(server.records("devices").isEmpty());
    }

    @Test
    public void registrationIsNotTakenAsDoneWhenTheNetworkDropsBeforeTheRequest() {
        CCCIDForm form = registrationScreen();
        type(form, R.id.txt_cccid_cccid, "ABCDE");
        type(form, R.id.txt_cccid_password, "123");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The executor override marks Wi-Fi and mobile as DISCONNECTED just before each background
        // task runs, so the network goes away after the click but before the request.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
                shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        type, 0, true, NetworkInfo.State.DISCONNECTED));
            task.run();
        });
        Host.click(form, R.id.cmd_cccid_ok);

        // The failure shows the generic exception message and the ID stays empty, so registration
        // is not treated as done.
        assertEquals(app.getString(R.string.Unknown_Exception), toast());
        assertFalse(form.isFinishing());
        assertEquals("", SystemOptionDataTable.getOptionValue(app, "CCC_ID"));
    }

    @Test
    public void readingTheDeviceIdFileLeavesNoFileOpen() throws Exception {
        // These first calls create the device_id file and do one read, so the baseline count
        // already includes anything they leave open.
        String id = General.getDeviceUniqueID(app);
        String path = new File(app.getFilesDir(), "device_id").getPath();
        FileReader.getInstance(app).getFileBytesByFullPath(path);
        // On Linux, /proc/self/fd has one entry per descriptor the process holds open.
        int open = new File("/proc/self/fd").list().length;
        // If any of these 40 reads left its stream open, the count at the end would be higher than
        // the baseline.
        for (int i = 0; i < 20; i++) {
            assertEquals(id, General.getDeviceUniqueID(app));
            assertEquals(id, new String(FileReader.getInstance(app).getFileBytesByFullPath(path)));
        }
        assertEquals(open, new File("/proc/self/fd").list().length);
    }
}
