package com.lanvovel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import backoffice.BackOfficeServer;

import com.lanvovel.dataexchange.MasterDatabase;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.forms.CCCIDForm;
import com.lanvovel.forms.JobForm;
import com.lanvovel.forms.JobsForm;
import com.lanvovel.forms.LoginForm;
import com.lanvovel.forms.MenuForm;
import com.lanvovel.forms.StartForm;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import fargosystems.otg.R;

/**
 * Each test gets a fresh install and its own stand-in back-office server, which the app reaches
 * through its Service_Address setting. Background tasks run to the end before their results are
 * posted to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.RealTabHost.class, AppTest.RealTabSpec.class})
public abstract class AppTest {

    /** Android's own TabHost: Robolectric's shadow keeps the tab indicators out of the TabWidget. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    protected BackOfficeServer server;
    protected Application app;

    @Before
    public void startServer() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = BackOfficeServer.start(0, Paths.get("stubs/server/seed.txt"));
        app = RuntimeEnvironment.getApplication();
        new MasterDatabase(app).getWritableDatabase().close();
        SystemOptionDataTable.setOptionValue(app, "Service_Address", server.serviceAddress());
        // FileProvider keeps the roots it resolved for the life of the process; each test is a new
        // install, with its storage in a new place.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void option(String name, String value) {
        SystemOptionDataTable.setOptionValue(app, name, value);
    }

    /** Fills an EditText (or AutoCompleteTextView) of a screen. */
    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected Main main;
    private Intent pendingRequest;

    /**
     * A fresh install started as a host would, the system requests and background location
     * declined: returns the registration screen Main opens.
     */
    protected CCCIDForm registrationScreen() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        for (Intent intent = Host.next(main); ; intent = Host.next(main)) {
            if (intent.getComponent() == null) {
                shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
            } else if (intent.getComponent().getClassName().endsWith("BackgroundLocationPrompt")) {
                Activity prompt = Host.open(intent);
                Host.click(prompt, R.id.cmdDenyBackgroundLocation);
                Host.returnResult(main, intent, prompt);
                String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
                main.onRequestPermissionsResult(1, asked, new int[asked.length]);
            } else {
                assertEquals(CCCIDForm.class.getName(), intent.getComponent().getClassName());
                pendingRequest = intent;
                return Host.open(intent);
            }
        }
    }

    /**
     * Registers on CCCIDForm with the seed's company; returns Main once it has downloaded options
     * and fleet and opened StartForm.
     */
    protected Main register() {
        CCCIDForm form = registrationScreen();
        type(form, R.id.txt_cccid_cccid, server.cccId());
        type(form, R.id.txt_cccid_password, "123");
        Host.click(form, R.id.cmd_cccid_ok);
        Host.returnResult(main, pendingRequest, form);
        Intent intent = Host.next(main);
        assertEquals(StartForm.class.getName(), intent.getComponent().getClassName());
        pendingStart = intent;
        return main;
    }

    private Intent pendingStart;

    /** Registered, then StartForm as Main opens it. */
    protected StartForm welcome() {
        register();
        return Host.open(pendingStart);
    }

    /** Clicks the screen's signature button, signs on SignatureForm and saves it back. */
    protected static void sign(Activity screen, int buttonId) {
        Host.click(screen, buttonId);
        Intent intent = Host.next(screen);
        Activity signature = Host.open(intent);
        ViewGroup canvas = signature.findViewById(R.id.lin_blank_main);
        View pad = canvas.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, 50, 0));
        canvas.getChildAt(2).performClick();
        Host.returnResult(screen, intent, signature);
    }

    /** Push data's "Sync jobs", from the screen's options menu. */
    protected static void syncJobs(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.cmd_m_main_pushdata);
        Host.click(Host.open(Host.next(screen)), R.id.cmd_push_and_clear_sendJobs);
    }

    /** The job as the jobs list opens it, from the menu's Jobs button. */
    protected static JobForm openJob(MenuForm menu, int assignmentId) {
        Host.click(menu, R.id.cmd_menu_jobs);
        JobsForm jobs = Host.open(Host.next(menu));
        ListView list = jobs.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            shadowOf(list).performItemClick(i);
            Intent intent = Host.next(jobs);
            if (intent.getIntExtra("AssignmentID", 0) == assignmentId) return Host.open(intent);
        }
        throw new AssertionError("no job " + assignmentId);
    }

    /** The open dialog with that message. */
    protected static AlertDialog dialog(int messageId) {
        String message = RuntimeEnvironment.getApplication().getString(messageId);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage())))
                return (AlertDialog) shown.get(i);
        throw new AssertionError("no dialog " + message);
    }

    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button of the latest dialog. */
    protected static void answer(int button) {
        press(ShadowAlertDialog.getLatestAlertDialog(), button);
    }

    /** Picks an item of the screen's options menu as Android shows it (created, then prepared). */
    protected static void menu(Activity screen, int item) {
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(item));
        ShadowLooper.idleMainLooper();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Agree on the welcome screen, then driver jsmith (password 1111) on truck AB12CDE, odometer
     * 1000, and OK: the login screen, which has opened the main menu.
     */
    protected static LoginForm logIn(StartForm start) {
        Host.click(start, R.id.cmd_start_agree);
        LoginForm login = Host.open(Host.next(start));
        type(login, R.id.cmb_login_truck, "AB12CDE");
        type(login, R.id.cmb_login_driver, "jsmith");
        type(login, R.id.txt_login_password, "1111");
        type(login, R.id.txt_login_odometer, "1000");
        Host.click(login, R.id.cmd_login_ok);
        return login;
    }

    /** Registered and logged in (see logIn): the main menu. */
    protected MenuForm loggedIn() {
        return Host.open(Host.next(logIn(welcome())));
    }
}
