/*
 * Tests the login form, reached from the start form's agree button once pending intents are
 * drained. login fills truck, driver, password and odometer, presses OK and returns the toast
 * shown, so each refusal can be checked by its message. The tests cover preselection by device ID,
 * the order in which bad input is refused, the subcontractor path without an odometer, and the
 * question raised by a reading below the truck's last one.
 */
package com.lanvovel.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.lanvovel.AppTest;
import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.Host;
import com.lanvovel.dataobjects.LogDataTable;
import com.lanvovel.dataobjects.TruckDataTable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import fargosystems.otg.R;

public class LoginFormTest extends AppTest {

    private LoginForm loginForm() {
        StartForm start = welcome();
        while (Host.next(start) != null) {
            // drops the permission request Main left unanswered, so that only the login's screens remain
        }
        Host.click(start, R.id.cmd_start_agree);
        return Host.open(Host.next(start));
    }

    /** Fills the form, presses OK and returns the toast it showed, or null. */
    private String login(LoginForm login, String truck, String driver, String password, String odometer) {
        type(login, R.id.cmb_login_truck, truck);
        type(login, R.id.cmb_login_driver, driver);
        type(login, R.id.txt_login_password, password);
        type(login, R.id.txt_login_odometer, odometer);
        // Clearing earlier toasts makes toast return null when OK succeeds, which the
        // subcontractor case relies on.
        ShadowToast.reset();
        Host.click(login, R.id.cmd_login_ok);
        return toast();
    }

    private LogDataTable.LogDataRow lastLog() {
        LogDataTable log = new LogDataTable(app);
        log.fill();
        // The row filled last is taken as the most recent log entry.
        return log.getRows().lastElement();
    }

    @Test
    public void theDevicesTruckAndDriverArePreselectedAndTheLoginOpensTheMenu() {
        String device = General.getDeviceUniqueID(app);
        // Tying truck 11 and driver 2 to this device's ID is what makes the form preselect their
        // names, CD34EFG and akhan.
        server.putRow("trucks", Map.of("ID", "11", "DeviceID", device));
        server.putRow("drivers", Map.of("ID", "2", "DeviceID", device));
        LoginForm login = loginForm();

        assertEquals("CD34EFG", text(login, R.id.cmb_login_truck));
        assertEquals("akhan", text(login, R.id.cmb_login_driver));
        // The disclaimer is the NOTICE string, a blank line, and then the configured text.
        assertEquals(app.getString(R.string.NOTICE) + "\n\nDemo Haulage Ltd - test system.\nDo not use while driving.",
                text(login, R.id.lbl_login_disclaimer));
        type(login, R.id.txt_login_password, "2222");
        type(login, R.id.txt_login_odometer, "5000");
        Host.click(login, R.id.cmd_login_ok);

        // A successful login starts the menu. Log type 1 marks a login, and the menu tests expect
        // 2 after a logout.
        assertEquals(MenuForm.class.getName(), Host.next(login).getComponent().getClassName());
        assertEquals(2, Global.getUserID(app));
        assertEquals(11, Global.getTruckID(app));
        assertEquals(5000, Global.getOdometer(app));
        assertEquals(5000, TruckDataTable.getLastOdo(app, 11));
        assertEquals(2, lastLog().getDriverID());
        assertEquals(1, lastLog().getLogType());
    }

    @Test
    public void unknownTruckOrDriverWrongPasswordOrNoOdometerAreRefusedButASubcontractorNeedsNoOdometer() {
        LoginForm login = loginForm();
        // With everything empty the driver message comes first. A bad truck with a valid driver
        // then gives the truck message, and an unknown driver gives the driver message again.
        assertEquals(app.getString(R.string.A_valid_driver_has_not_been_selected), login(login, "", "", "", ""));
        assertEquals(app.getString(R.string.A_valid_truck_has_not_been_selected),
                login(login, "ZZ99ZZZ", "jsmith", "1111", "1000"));
        assertEquals(app.getString(R.string.A_valid_driver_has_not_been_selected),
                login(login, "AB12CDE", "nobody", "1111", "1000"));
        // The password 1111 matches jsmith, so the blank odometer is the only fault here, while
        // 2222 fails the password check.
        assertEquals(app.getString(R.string.An_odometer_reading_has_not_been_specified),
                login(login, "AB12CDE", "jsmith", "1111", ""));
        assertEquals(app.getString(R.string.Driver_and_Password_do_not_match_Please_try_again),
                login(login, "AB12CDE", "jsmith", "2222", "1000"));
        // None of the refused attempts started any activity.
        assertNull(Host.next(login));

        // The subcontractor is accepted with a blank odometer, after which the odometer field is
        // hidden.
        assertNull(login(login, "SUB999", "bjones", "3333", ""));
        assertEquals(View.GONE, login.findViewById(R.id.txt_login_odometer).getVisibility());
        assertTrue(Global.getSubcontractor(app));
        MenuForm menu = Host.open(Host.next(login));
        // A subcontractor's menu has the timesheet, admin and defects buttons disabled.
        assertFalse(menu.findViewById(R.id.cmd_menu_timesheet).isEnabled());
        assertFalse(menu.findViewById(R.id.cmd_menu_admin).isEnabled());
        assertFalse(menu.findViewById(R.id.cmd_menu_defects).isEnabled());
    }

    @Test
    public void aReadingBelowTheTrucksLastOneIsQuestioned() {
        LoginForm login = loginForm();
        // Truck 10 (AB12CDE) gets a last reading of 1500, so an entry of 1499 is one below it and
        // raises the question.
        TruckDataTable.setLastOdo(app, 10, 1500);
        login(login, "AB12CDE", "jsmith", "1111", "1499");
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(question).getMessage().toString().startsWith(
                app.getString(R.string.Are_you_sure_this_Odometer_reading_is_correct)
                        + ". It was previously recorded as 1500 on "));
        // Answering no starts nothing, puts the focus back on the odometer, and keeps 1500 as the
        // last reading.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(Host.next(login));
        assertTrue(login.findViewById(R.id.txt_login_odometer).isFocused());
        assertEquals(1500, TruckDataTable.getLastOdo(app, 10));

        login(login, "AB12CDE", "jsmith", "1111", "1499");
        // Answering yes accepts the lower reading, stores 1499 for the truck and for the session,
        // and logs the login.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent menu = Host.next(login);
        assertEquals(MenuForm.class.getName(), menu.getComponent().getClassName());
        assertEquals(1499, TruckDataTable.getLastOdo(app, 10));
        assertEquals(1499, Global.getOdometer(app));
        assertEquals(1, lastLog().getLogType());
    }
}
