/*
 * Exercises the admin screens reached from the logged-in menu: the fuel and expense claim form,
 * the night-out form, and the push screen that sends what they queue to the test server. The
 * helpers open a screen by clicking a button and then opening the intent Host.next returns. The
 * menu field is set once per test and reused, so later visits go through the same menu. Saved and
 * sent data are checked both in the data sets and in the server's records. The last test calls a
 * private step of DataPushService through reflection and resets the shared Global flags
 * afterwards.
 */
package com.lanvovel.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvovel.AppTest;
import com.lanvovel.Global;
import com.lanvovel.Host;
import com.lanvovel.dataobjects.ExpenseClaimDataSet;
import com.lanvovel.dataobjects.NightOutDataTable;
import com.lanvovel.services.ApplicationContext;
import com.lanvovel.services.DataPushService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import fargosystems.otg.R;

public class AdminFormTest extends AppTest {

    /**
     * The menu screen is kept between admin() calls within one test; it is null until the first
     * call logs in.
     */
    private MenuForm menu;

    /** From the main menu, Admin, then the admin button given. */
    private <T extends Activity> T admin(int button) {
        // Logging in only once lets a test open several admin screens in turn from the same menu.
        if (menu == null)
            menu = loggedIn();
        Host.click(menu, R.id.cmd_menu_admin);
        AdminForm admin = Host.open(Host.next(menu));
        Host.click(admin, button);
        return Host.open(Host.next(admin));
    }

    /**
     * Opens the push screen through the menu's option item; menu must already be set by admin() or
     * loggedIn().
     */
    private PushDataForm pushData() {
        shadowOf(menu).clickMenuItem(R.id.cmd_m_main_pushdata);
        PushDataForm push = Host.open(Host.next(menu));
        // Without this wait, the button labels could be read before their "(n)" counts are filled
        // in.
        Host.awaitText(push, R.id.cmd_push_and_clear_sendLog, "("); // its timer puts the counts on
        return push;
    }

    /** The amount field of the expense row of that name. */
    private static EditText expense(Activity claim, String name) {
        // Walks the expense rows and matches on the label text; if no row has that name, the test
        // fails with the name as its message.
        LinearLayout rows = claim.findViewById(R.id.lin_expenseclaim_expenses);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (text(rows.getChildAt(i).findViewById(R.id.lbl_expenseclaim_expense_name)).equals(name))
                return rows.getChildAt(i).findViewById(R.id.txt_expenseclaim_expense_name);
        throw new AssertionError(name);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void adminMenuOpensClaimsAndNightOutsAndHolidaysAreComingSoon() {
        menu = loggedIn();
        Host.click(menu, R.id.cmd_menu_admin);
        AdminForm admin = Host.open(Host.next(menu));
        Host.click(admin, R.id.cmd_admin_holidays);
        assertEquals(app.getString(R.string.Coming_Soon), toast());
        Host.click(admin, R.id.cmd_admin_fuel_and_expenses);
        assertEquals(ExpenseClaimForm.class.getName(), Host.next(admin).getComponent().getClassName());
        Host.click(admin, R.id.cmd_admin_night_out);
        assertEquals(NightOutForm.class.getName(), Host.next(admin).getComponent().getClassName());
        Host.click(admin, R.id.cmd_back);
        assertTrue(admin.isFinishing());
    }

    @Test
    public void claimIsSavedReopenedSentAndPushed() {
        // A claim is saved with a Parking amount, reopened, given a Tolls amount, sent, and then
        // pushed.
        ExpenseClaimForm claim = admin(R.id.cmd_admin_fuel_and_expenses);
        type(claim, R.id.txt_expenseclaim_fuel_drawn, "120.5");
        type(claim, R.id.txt_expenseclaim_fuel_odo, "1100");
        type(claim, R.id.txt_expenseclaim_fuel_location, "Leeds depot");
        type(claim, R.id.txt_expenseclaim_fuel_adblue_litres, "10");
        type(claim, R.id.txt_expenseclaim_fuel_adblue_cost, "8.5");
        type(claim, R.id.txt_expenseclaim_fuel_expense_comments, "Night fill");
        expense(claim, "Parking").setText("4.50");
        Host.click(claim, R.id.cmd_expenseclaim_save);
        assertEquals(app.getString(R.string.Saved), toast());
        assertTrue(claim.isFinishing());

        // the driver's one open claim comes back with its values
        claim = admin(R.id.cmd_admin_fuel_and_expenses);
        assertEquals("1100", text(claim, R.id.txt_expenseclaim_fuel_odo));
        assertEquals("Leeds depot", text(claim, R.id.txt_expenseclaim_fuel_location));
        // The value typed as "4.50" comes back as "4.5", so the amount is held as a number and
        // shown again from that number.
        assertEquals("4.5", expense(claim, "Parking").getText().toString());
        expense(claim, "Tolls").setText("12");
        Host.click(claim, R.id.cmd_expenseclaim_send);
        assertEquals(app.getString(R.string.Saved_and_queued_for_sending), toast());
        assertTrue(claim.isFinishing());

        // a sent claim is closed: the next visit starts a new one
        claim = admin(R.id.cmd_admin_fuel_and_expenses);
        // An empty location means a new claim was started; the sent claim is no longer loaded.
        assertEquals("", text(claim, R.id.txt_expenseclaim_fuel_location));
        claim.finish();

        PushDataForm push = pushData();
        // The button label carries the number of queued claims: (1) before the push and (0) after
        // it.
        assertEquals(app.getString(R.string.Send_Expense_Claim) + "(1)", text(push, R.id.cmd_push_and_clear_sendExpenseClaim));
        Host.click(push, R.id.cmd_push_and_clear_sendExpenseClaim);
        assertEquals(app.getString(R.string.Send_Expense_Claim) + "(0)", text(push, R.id.cmd_push_and_clear_sendExpenseClaim));
        Map<String, String> sent = server.records("expense_claims").get(0);
        assertEquals("120.5", sent.get("FuelDrawn"));
        assertEquals("1100", sent.get("Odometer"));
        assertEquals("Leeds depot", sent.get("FuelLocation"));
        assertEquals("8.5", sent.get("AdBlueCost"));
        assertEquals("Night fill", sent.get("Comments"));
        // No truck is entered on the form, so the TruckID of 10 comes from the logged-in state.
        assertEquals("10", sent.get("TruckID"));
        StringBuilder expenses = new StringBuilder();
        // Builds one "Name Amount;" entry per pushed expense, in the server's order; the amounts
        // arrive as decimals, so "12" reads back as 12.0.
        for (Map<String, String> e : server.records("expenses"))
            expenses.append(e.get("Name")).append(' ').append(e.get("Amount")).append(';');
        // the names left at 0 when the claim was reopened go with it
        assertEquals("Parking 4.5;Tolls 12.0;Meals 0.0;", expenses.toString());
        // fillByReadyToSend finding no rows shows the pushed claim is no longer waiting to be
        // sent.
        ExpenseClaimDataSet left = new ExpenseClaimDataSet(app);
        left.fillByReadyToSend();
        assertEquals(0, left.getExpenseClaimDataTable().getRowCount());
    }

    @Test
    public void claimCanBeSentOnceItHasAnAmountOrAnOdometer() {
        ExpenseClaimForm claim = admin(R.id.cmd_admin_fuel_and_expenses);
        Button send = claim.findViewById(R.id.cmd_expenseclaim_send);
        assertFalse(send.isEnabled());
        type(claim, R.id.txt_expenseclaim_fuel_location, "Leeds");
        assertFalse(send.isEnabled());
        expense(claim, "Meals").setText("2.50");
        assertTrue(send.isEnabled());
        expense(claim, "Meals").setText("");
        assertFalse(send.isEnabled());
        type(claim, R.id.txt_expenseclaim_fuel_odo, "1100");
        assertTrue(send.isEnabled());
        // zero amounts are not stored with a saved claim
        Host.click(claim, R.id.cmd_expenseclaim_save);
        // fillByUnsent loads the saved claim that has not been sent, together with its expense
        // rows.
        ExpenseClaimDataSet stored = new ExpenseClaimDataSet(app);
        stored.fillByUnsent();
        assertEquals(1, stored.getExpenseClaimDataTable().getRowCount());
        assertEquals(0, stored.getExpenseDataTable().getRowCount());
    }

    @Test
    public void everyOpenClaimOfTheDriverIsLoadedWithItsOwnExpenses() {
        menu = loggedIn();
        for (String name : new String[] {"Parking", "Tolls"}) {
            ExpenseClaimDataSet claim = new ExpenseClaimDataSet(app);
            ExpenseClaimDataSet.ExpenseClaimDataTable.ExpenseClaimDataRow row = claim.getExpenseClaimDataTable().newRow();
            row.setDriverID(1);
            claim.getExpenseClaimDataTable().addRow(row);
            ExpenseClaimDataSet.ExpenseDataTable.ExpenseDataRow expense = claim.getExpenseDataTable().newRow();
            // The expense is linked to the claim through row.getID() before update() writes both
            // rows.
            expense.setExpenseClaimID(row.getID());
            expense.setName(name);
            claim.getExpenseDataTable().addRow(expense);
            assertTrue(claim.update());
        }
        ExpenseClaimDataSet open = new ExpenseClaimDataSet(app);
        open.fillByUnsent();
        assertEquals(2, open.getExpenseClaimDataTable().getRowCount());
        for (ExpenseClaimDataSet.ExpenseClaimDataTable.ExpenseClaimDataRow row : open.getExpenseClaimDataTable().getRows())
            assertEquals(1, open.getExpenseDataTable().getRowsByExpenseClaimID(row.getID()).size());
    }

    /** The back button of the screen, after an edit: asks before the edit is discarded. */
    private static void backAsks(Activity screen, int answer) {
        // Clicks back and checks that the screen stays open with the discard question shown, then
        // answers with the given dialog button.
        Host.click(screen, R.id.cmd_back);
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.Are_you_sure_you_want_to_discard_changes) + "?",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        answer(answer);
    }

    @Test
    public void backButtonAsksBeforeUnsavedNightOutOrClaimIsDiscarded() {
        NightOutForm nightOut = admin(R.id.cmd_admin_night_out);
        type(nightOut, R.id.txt_nightout_comments, "Truck stop");
        // The negative button keeps the form and its edit; the positive button discards the edit
        // and finishes the form.
        backAsks(nightOut, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(nightOut.isFinishing());
        backAsks(nightOut, DialogInterface.BUTTON_POSITIVE);
        assertTrue(nightOut.isFinishing());

        ExpenseClaimForm claim = admin(R.id.cmd_admin_fuel_and_expenses);
        type(claim, R.id.txt_expenseclaim_fuel_location, "Leeds");
        backAsks(claim, DialogInterface.BUTTON_POSITIVE);
        assertTrue(claim.isFinishing());
    }

    private static void pickDate(NightOutForm form, Calendar day) {
        // Opens the picker with a touch on the date field, sets the day and confirms it; idling
        // the main looper lets the form handle the pick before the field is read.
        EditText date = form.findViewById(R.id.txt_nightout_datetime);
        date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void nightOutTakesNoPastDateNeedsALocationAndIsPushed() {
        NightOutForm form = admin(R.id.cmd_admin_night_out);
        SimpleDateFormat shown = new SimpleDateFormat("dd/MM/yyyy");
        Calendar day = Calendar.getInstance();
        assertEquals(shown.format(day.getTime()), text(form, R.id.txt_nightout_datetime));
        assertFalse(form.findViewById(R.id.cmd_nightout_send).isEnabled());

        // Yesterday is picked, then day is moved back to today, because the field must still show
        // today: past dates are refused.
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(form, day);
        day.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(shown.format(day.getTime()), text(form, R.id.txt_nightout_datetime));
        // day becomes two days ahead, and that future date is accepted and shown.
        day.add(Calendar.DAY_OF_MONTH, 2);
        pickDate(form, day);
        assertEquals(shown.format(day.getTime()), text(form, R.id.txt_nightout_datetime));

        type(form, R.id.txt_nightout_location, "Carlisle");
        assertTrue(form.findViewById(R.id.cmd_nightout_send).isEnabled());
        type(form, R.id.txt_nightout_location, "");
        assertFalse(form.findViewById(R.id.cmd_nightout_send).isEnabled());
        type(form, R.id.txt_nightout_location, "Carlisle");
        type(form, R.id.txt_nightout_reference, "R12");
        type(form, R.id.txt_nightout_comments, "Truck stop");
        Host.click(form, R.id.cmd_nightout_send);
        assertEquals(app.getString(R.string.Nightout_Sent), toast());
        assertTrue(form.isFinishing());
        // Send only queues the night out; nothing reaches the server until the push screen sends
        // it.
        assertEquals(0, server.records("night_outs").size());

        PushDataForm push = pushData();
        assertEquals(app.getString(R.string.Send_Night_Out) + "(1)", text(push, R.id.cmd_push_and_clear_sentNightOut));
        Host.click(push, R.id.cmd_push_and_clear_sentNightOut);
        assertEquals(app.getString(R.string.Send_Night_Out) + "(0)", text(push, R.id.cmd_push_and_clear_sentNightOut));
        Map<String, String> sent = server.records("night_outs").get(0);
        // The server gets the date as yyyy-MM-dd while the form shows dd/MM/yyyy; day still holds
        // the date picked two days ahead.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), sent.get("Date"));
        assertEquals("Carlisle", sent.get("Location"));
        assertEquals("R12", sent.get("Reference"));
        assertEquals("Truck stop", sent.get("Comments"));
        // DriverID 1 is not typed on the form; it comes from the logged-in state.
        assertEquals("1", sent.get("DriverID"));
    }

    /** The push round's night-out step, as it follows the expense step. */
    private static void nightOutStep() throws Exception {
        // Looks up the nested enum and the private pushComplete method by name at run time, so
        // renaming or reordering either breaks this call. It passes the enum's sixth constant to
        // the app's push service and then runs what was posted to the main looper.
        Class<?> step = Class.forName(DataPushService.class.getName() + "$udtPushOperation");
        Method next = DataPushService.class.getDeclaredMethod("pushComplete", step);
        next.setAccessible(true);
        next.invoke(ApplicationContext.getInstance().getDataPushService(), step.getEnumConstants()[5]);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pushRoundSkipsNightOutsOnlyWhileTheirOwnSendRuns() throws Exception {
        NightOutForm form = admin(R.id.cmd_admin_night_out);
        type(form, R.id.txt_nightout_location, "Carlisle");
        Host.click(form, R.id.cmd_nightout_send);
        // The Global flags are static and shared by every test, so the finally block clears both
        // even when an assertion fails.
        try {
            Global.pushingNightOut = true;
            nightOutStep();
            assertEquals(0, server.records("night_outs").size());
            Global.pushingNightOut = false;
            Global.pushingMessage = true;
            nightOutStep();
            assertEquals(1, server.records("night_outs").size());
        } finally {
            Global.pushingNightOut = false;
            Global.pushingMessage = false;
        }
        // The pushed night out is no longer among the rows ready to send.
        NightOutDataTable left = new NightOutDataTable(app);
        left.fillByReadyToSend();
        assertEquals(0, left.getRowCount());
    }
}
