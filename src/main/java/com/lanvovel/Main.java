/*
 * Runs the app's start-up as a chain of stages driven by startApplication, which checks its flags
 * in a fixed order: battery optimisation, background location prompt, permissions, registration,
 * GPS receiver, background services, and finally the start form. Each stage either continues the
 * chain directly or launches an activity whose result, routed through onActivityResult or
 * onRequestPermissionsResult, calls startApplication again. onCreate decides whether the device is
 * already registered and, if so, fetches device options and then the fleet from the server. The
 * inner extenders attach completion callbacks to those async calls. exitApp logs the close, tries
 * to send logs and finishes, and onDestroy stops the services and ends the process.
 */
package com.lanvovel;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanvovel.dataexchange.MasterDatabase;
import com.lanvovel.dataobjects.LogDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.forms.BackgroundLocationPrompt;
import com.lanvovel.forms.CCCIDForm;
import com.lanvovel.forms.StartForm;
import com.lanvovel.server.Device;
import com.lanvovel.server.Fleet;
import com.lanvovel.server.Log;
import com.lanvovel.server.ecsDeviceRegisterResultCode;
import com.lanvovel.services.ApplicationContext;
import com.lanvovel.services.DataPushService;
import com.lanvovel.services.ForegroundService;
import com.lanvovel.services.GPSCollectService;
import com.lanvovel.services.TickerService;

import fargosystems.otg.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity {

    private ProgressDialog mProgressDialog;
    /**
     * When true, showProgressDialog builds a dialog but does not display it, and the fleet
     * completion does not resume the chain, because installDeviceOptions has already started it;
     * exitApp clears it.
     */
    private boolean mblnHiddenSync = false;
    private Intent msvcGPSCollect = null;
    private Intent msvcDataPush = null;
    private Intent msvcDemurrage = null;
    private Intent msvcForeground = null;
    /**
     * Set by exitApp so that device-option and fleet completions arriving later do not start
     * further work.
     */
    private boolean mblnExiting = false;

    /**
     * Progress flags for startApplication; each one marks a stage as done so that re-entering the
     * chain skips it.
     */
    private boolean batteryOptimisationInitialised = false;
    private boolean permissionsInitialised = false;
    private boolean servicesInitialised = false;
    private boolean backgroundLocationPromptShown = false;
    /**
     * Set from the background location prompt's result; while false, requestPermissions leaves
     * ACCESS_BACKGROUND_LOCATION out of the request.
     */
    private boolean isBackgroundLocationPermissionCheckPermitted = false;
    private boolean gpsReceiverInitialised = false;
    /**
     * True once a CCC_ID is stored or the registration form returns RESULT_OK; until then the
     * chain stops at startRegistration.
     */
    private boolean registered = false;

    public static final int NOTIFICATION_ID = -574543432;

    private Context mContext = this;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initialise the application context and create a single instance of the DataPushService
        ApplicationContext.getInstance().setDataPushService(new DataPushService());

        //Create the notification channel
        createNotificationChannel();

        // A non-null bundle means the system is recreating the activity; the code exits instead of
        // running the start-up chain a second time.
        if (savedInstanceState != null) {
            exitApp();
            return;
        }

        //Open the database to get SQLite to create the database (does nothing if it already exists)
        MasterDatabase db = new MasterDatabase(mContext);
        db.getWritableDatabase().close();

        //Create a log entry indicating that the application has been started
        LogDataTable.logUpdate(mContext, 0, Global.LOG_TYPE_APP_OPENED);

        String cccid = SystemOptionDataTable.getOptionValue(this, "CCC_ID");
        String FleetLastUpdated = SystemOptionDataTable.getOptionValue(this,
                "Fleet_Last_Update");
        String SystemOptionLastUpdated = SystemOptionDataTable.getOptionValue(this,
                "System_Option_Last_Update");
        // A null or whitespace-only CCC_ID counts as unregistered, so the chain runs its earlier
        // stages and then opens the registration form.
        if (cccid == null || cccid.trim().equals("")) {

            registered = false;
            startApplication();

        } else {
            //Check whether the stored version differs from the installed one
            String strVersion = SystemOptionDataTable.getOptionValue(this, "OTG_Version");
            // With no stored version, nothing is sent. The stored version is rewritten only after
            // a successful send, so a failed send is tried again on the next launch.
            if (strVersion != null) {
                if (!strVersion.equals(General.getApplicationVersion(this))) {
                    //Version has changed since the last run - send the new version to the server
                    new DeviceExtender(this).sendDeviceVersionAsync();
                }
            }

            //Check if the System option and fleet cache already exist and if so trigger a hidden sync
            boolean blnSystemOptionExists = !((SystemOptionLastUpdated == null) || (SystemOptionLastUpdated
                    .equals(""))) && (!((FleetLastUpdated == null) || (FleetLastUpdated.equals(""))));
            boolean blnFleetCacheExists = !((FleetLastUpdated == null) || (FleetLastUpdated
                    .equals("")));
            // Both values already require Fleet_Last_Update to be non-empty, so a hidden sync
            // needs both last-update options set; for example, System_Option_Last_Update "x" with
            // Fleet_Last_Update "" gives false.
            if (blnSystemOptionExists & blnFleetCacheExists) {
                mblnHiddenSync = true;
            }

            // Marked before installDeviceOptions so that the chain, once resumed, skips
            // registration.
            registered = true;
            //Get the device options
            installDeviceOptions();
        }

    }

    /**
     * Resumes the start-up chain for each activity that it launched; the request code selects the
     * stage handler.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case Global.ACT_CCC_REGISTRATION: {
                onCCCRegistrationComplete(resultCode);
                break;
            }

            case Global.ACT_BACKGROUND_LOCATION_PROMPT: {
                onBackgroundLocationPromptReturned(resultCode);
                break;
            }

            case Global.ACT_DISPLAY_GPS_SETTINGS: {
                onGPSSettingsReturned();
                break;
            }

            case Global.ACT_IGNORE_OPTIMISATION_REQUEST: {
                onIgnoreOptimisationRequestReturned();
                break;
            }

            default: {
                //Any other form (such as the start form) closing off closes the main form as well
                exitApp();
                break;
            }

        }
    }

    /**
     * OK marks the device registered and fetches its options, whose completion leads back into the
     * chain; Cancel closes the activity.
     */
    private void onCCCRegistrationComplete(int resultCode) {
        switch (resultCode) {
            case Activity.RESULT_OK: {
                registered = true;
                installDeviceOptions();
                break;
            }

            case Activity.RESULT_CANCELED: {
                finish();
                break;
            }

        }
    }

    private void onBackgroundLocationPromptReturned(int resultCode) {
        // Any result other than RES_BACKGROUND_LOCATION_PERMITTED, including a cancel, leaves
        // background location out of the permission request.
        isBackgroundLocationPermissionCheckPermitted = resultCode == Global.RES_BACKGROUND_LOCATION_PERMITTED;
        startApplication();
    }

    /**
     * If the user comes back from settings without turning on the GPS receiver, the activity
     * closes instead of continuing.
     */
    private void onGPSSettingsReturned() {
        if (General.isGPSReceiverEnabled(this)) {
            gpsReceiverInitialised = true;
            startApplication();
        } else {
            finish();
        }
    }

    private void onIgnoreOptimisationRequestReturned() {
        startApplication();
    }

    private void delayFinish() {
        //Create a handler object so the finish is executed on the main UI thread
        final Handler handler = new Handler();

        // The first run comes after 30 000 ms and later runs every 60 000 ms (1 × 60 × 1000), so
        // the activity finishes about 30 s after exitApp even if the log-send completion never
        // arrives.
        final int intTimeBetweenAttempts = 1;  //Time between reattempts in minutes

        // Create a new timer
        Timer timer = new Timer();

        // Schedule a repeating task to be run repeatedly at a specific interval
        timer.scheduleAtFixedRate(new TimerTask() {

            // The timer thread is not the UI thread, so dialog and activity calls go through the
            // Handler created on the calling thread.
            @Override
            public void run() {

                //Execute on the main UI thread: close the progress dialog and the form
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        killProgressDialog();
                        finish();
                    }
                });
            }
        }, 30 * 1000, intTimeBetweenAttempts * 60 * 1000);
    }

    /**
     * The flags are set first so that pending async completions stop, and so that the sending-log
     * dialog is actually displayed.
     */
    private void exitApp() {
        mblnExiting = true;
        mblnHiddenSync = false;
        //Create a log entry indicating that the application is exiting
        LogDataTable.logUpdate(mContext, 0, Global.LOG_TYPE_APP_CLOSED);

        //Command to trigger dispatching of any log files - use delay to ensure log file gets sent
        if (General.isNetConnected(this, true)) {
            // Finishing happens through whichever comes first, LogExtender's completion or
            // delayFinish; with no network, it finishes at once.
            showProgressDialog(getString(R.string.Contacting_CCC), getString(R.string.Sending_Log));
            new LogExtender(this).sendLogsAsync();
            delayFinish();
        } else {
            finish();
        }
    }

    /**
     * Online, this fetches options, then the fleet from the options completion, then resumes the
     * chain from the fleet completion. For a hidden sync it starts the chain immediately alongside
     * the fetch. Offline, it skips the fetch.
     */
    private void installDeviceOptions() {
        if (General.isNetConnected(this, true)) {
            showProgressDialog(getString(R.string.Contacting_CCC), getString(R.string.Fetching_device_options));
            new DeviceExtender(this).deviceOptionsGetAsync();
            if (mblnHiddenSync) {
                startApplication();
            }
        } else {
            startApplication();
        }
    }

    private void startRegistration() {
        Intent intent = new Intent(this, CCCIDForm.class);
        startActivityForResult(intent, Global.ACT_CCC_REGISTRATION);
    }

    /**
     * The flag is set before asking, so the return through onIgnoreOptimisationRequestReturned
     * moves on whatever the user chose. Below API 23, or when the app is already exempt, the chain
     * continues at once.
     */
    private void preventBatteryOptimisations() {
        batteryOptimisationInitialised = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pwm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pwm != null) {
                String packageName = getPackageName();
                if (!pwm.isIgnoringBatteryOptimizations(packageName)) {
                    Intent whiteListIntent = new Intent();
                    whiteListIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    whiteListIntent.setData(Uri.parse("package:" + packageName));
                    startActivityForResult(whiteListIntent, Global.ACT_IGNORE_OPTIMISATION_REQUEST);
                    return;
                }
            }
        }
        startApplication();
    }

    /**
     * Only one stage runs per call, because each branch returns. The stages re-enter here,
     * directly or from a result callback, until every flag is set and the start form opens.
     */
    private void startApplication() {
        if (!batteryOptimisationInitialised) {
            preventBatteryOptimisations();
            return;
        }

        if (!backgroundLocationPromptShown) {
            showBackgroundLocationPrompt();
            return;
        }

        if (!permissionsInitialised) {
            requestPermissions();
            return;
        }

        if (!registered) {
            startRegistration();
            return;
        }

        if (!gpsReceiverInitialised) {
            enableGPSReceiver();
            return;
        }

        if (!servicesInitialised) {
            startBackgroundServices();
            return;
        }

        showStartForm();
    }

    public void onDestroy() {
        super.onDestroy();
        // Stops the services recorded by startBackgroundServices before System.exit ends the app
        // process.
        finishServices();

        System.exit(0);
    }

    private void enableGPSReceiver() {
        // A GPS collect interval of zero or less means no location collection, so the receiver
        // check is skipped.
        if (General.getGPSCollectInterval(mContext) <= 0) {
            gpsReceiverInitialised = true;
            startApplication();
        } else {

            //Check if the GPS receiver is enabled or not
            if (General.isGPSReceiverEnabled(this)) {
                gpsReceiverInitialised = true;
                startApplication();
            } else {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, Global.ACT_DISPLAY_GPS_SETTINGS);
            }
        }
    }

    /**
     * Any earlier dialog is dismissed first. In a hidden sync the dialog is still created but
     * never shown, so a later killProgressDialog still has something to dismiss.
     */
    public void showProgressDialog(String title, String strMessage) {
        killProgressDialog();
        mProgressDialog = new ProgressDialog(this);
        if (!mblnHiddenSync) {
            mProgressDialog.setOwnerActivity(this);
            mProgressDialog.setMessage(strMessage);
            mProgressDialog.setTitle(title);
            mProgressDialog.show();
        }
    }

    public void killProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    /**
     * The intents are kept in fields so that finishServices can stop the same services; they stay
     * null until this runs, and finishServices skips the null ones.
     */
    private void startBackgroundServices() {
        //Start the background services (data push, ticker, GPS collection and foreground)
        msvcDataPush = new Intent(this, DataPushService.class);
        msvcDemurrage = new Intent(this, TickerService.class);
        msvcGPSCollect = new Intent(this, GPSCollectService.class);
        msvcForeground = new Intent(this, ForegroundService.class);

        startService(msvcDataPush);
        startService(msvcDemurrage);
        startService(msvcGPSCollect);
        startService(msvcForeground);
        servicesInitialised = true;

        startApplication();
    }

    private void finishServices() {
        if (msvcDataPush != null) {
            stopService(msvcDataPush);
        }
        if (msvcGPSCollect != null) {
            stopService(msvcGPSCollect);
        }

        if (msvcDemurrage != null) {
            stopService(msvcDemurrage);
        }
        if (msvcForeground != null) {
            stopService(msvcForeground);
        }
    }

    private String[] getRequiredPermissions() {
        // ACCESS_BACKGROUND_LOCATION exists only from API 29 (Q), so it is required only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    android.Manifest.permission.READ_PHONE_STATE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.CAMERA
            };
        }
        else {
            return new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.READ_PHONE_STATE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.CAMERA
            };
        }
    }

    /**
     * Below API 29, background location is not in the required list, so it never appears as denied
     * and the prompt is skipped.
     */
    private void showBackgroundLocationPrompt() {
        backgroundLocationPromptShown = true;

        if (!isBackgroundLocationPermissionGranted()) {
            startActivityForResult(new Intent(this, BackgroundLocationPrompt.class), Global.ACT_BACKGROUND_LOCATION_PROMPT);
        } else {
            startApplication();
        }

    }

    private void showStartForm() {
        Intent intent = new Intent(mContext, StartForm.class);
        startActivityForResult(intent, Global.ACT_START_FORM);
    }

    /**
     * An empty denied list moves straight on. Otherwise the system dialog is shown with request
     * code 1, and its result resumes the chain.
     */
    private void requestPermissions() {
        ArrayList<String> permissionsNotGranted = getDeniedPermissions();

        if (!isBackgroundLocationPermissionCheckPermitted) {
            removeBackgroundLocationPermission(permissionsNotGranted);
        }

        if (permissionsNotGranted.size() == 0) {
            permissionsInitialised = true;
            startApplication();
        } else {
            ActivityCompat.requestPermissions(this, permissionsNotGranted.toArray(new String[permissionsNotGranted.size()]), 1);
        }
    }

    /**
     * Returns every required permission that is not currently granted, in the order of
     * getRequiredPermissions; the list is empty when all are granted.
     */
    private ArrayList<String> getDeniedPermissions() {

        ArrayList<String> permissionsNotGranted = new ArrayList<>();

        for (String permission: getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted.add(permission);
            }
        }

        return permissionsNotGranted;
    }

    private boolean isBackgroundLocationPermissionGranted() {
        return isBackgroundLocationPermissionGranted(getDeniedPermissions());
    }

    /**
     * The argument is a list of denied permissions, so the result is true unless
     * ACCESS_BACKGROUND_LOCATION appears in it; a null list counts as granted.
     */
    private boolean isBackgroundLocationPermissionGranted(ArrayList<String> permissions) {
        boolean permissionGranted = true;

        if (permissions == null) {
            return permissionGranted;
        }

        for (String permission: permissions) {
            if (permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                permissionGranted = false;
                break;
            }
        }
        return permissionGranted;
    }

    /**
     * Changes the given list in place.
     */
    private void removeBackgroundLocationPermission(ArrayList<String> permissions) {
        if (permissions == null) {
            return;
        }

        if (!isBackgroundLocationPermissionGranted(permissions)) {
            permissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
    }

    /**
     * The grant results are not examined, so denied permissions do not block the chain; it
     * continues either way.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionsInitialised = true;
        startApplication();
    }

    /**
     * Notification channels exist only from API 26 (O). Creating a channel whose ID already exists
     * does not make a second channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String strChannelId = "com.lanvovel.notifications";
            String strChannelName = "App Notifications";
            int intChannelImportance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(strChannelId, strChannelName, intChannelImportance);

            //Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Subclasses Device so that its async completion callbacks act on this activity's state.
     */
    private class DeviceExtender extends Device {

        private DeviceExtender(Context cntToUse) {
            super(cntToUse);
        }

        /**
         * While Global.pushingDeviceVersion is set, no new send task is started.
         */
        private void sendDeviceVersionAsync() {
            if (!Global.pushingDeviceVersion) {
                new SendDeviceVersionAsync().execute();
            }
        }

        /**
         * While Global.pushingDeviceOptionsGet is set, no fetch starts, so the fleet fetch and the
         * chain resume that follows it do not happen from this call.
         */
        private void deviceOptionsGetAsync() {
            if (!Global.pushingDeviceOptionsGet) {
                new GetDeviceOptionsAsync().execute();
            }
        }

        protected void onRegisterDeviceAsyncComplete(ecsDeviceRegisterResultCode result) {
        }

        /**
         * Storing the installed version only on success keeps onCreate's version comparison true
         * after a failed send.
         */
        protected void onSendDeviceVersionAsyncComplete(boolean blnSuccessful) {
            if (blnSuccessful) {
                //Last successful device push has updated the version property
                SystemOptionDataTable.setOptionValue(mContext, "OTG_Version", General.getApplicationVersion(mContext));
            }
        }

        /**
         * The fleet is fetched whether or not the options fetch succeeded; only an exit in
         * progress stops it.
         */
        protected void onGetDeviceOptionsAsyncComplete(boolean blnSuccessful) {

            if (! mblnExiting) {
                showProgressDialog(getString(R.string.Contacting_CCC), getString(R.string.Fetching_Fleet));
                new FleetExtender(Main.this).getFleetAsync();
            }
        }

    }

    /**
     * Subclasses Log so that the completion of the log send closes this activity.
     */
    private class LogExtender extends Log {

        private LogExtender(Context cntToUse) {
            super(cntToUse);
        }

        protected void onSendLogAsyncComplete() {
            killProgressDialog();
            finish();
        }

        /**
         * While Global.pushingLog is set, no send starts, and only delayFinish closes the
         * activity.
         */
        private void sendLogsAsync() {
            if (!Global.pushingLog) {
                new SendLogAsync().execute();
            }
        }

    }

    /**
     * Subclasses Fleet so that the fleet fetch's completion resumes the start-up chain.
     */
    private class FleetExtender extends Fleet {

        private FleetExtender(Context cntToUse) {
            super(cntToUse);
        }

        private void getFleetAsync() {

            // While Global.pushingFleet is set, no fetch starts and this completion callback is
            // not reached from this call.
            if (!Global.pushingFleet) {
                new GetFleetAsync().execute();
            }

        }

        /**
         * The dialog is dismissed in every case. The chain resumes only when it was not already
         * started by a hidden sync and the app is not exiting.
         */
        @Override
        public void onGetFleetAsyncTaskCompleted(Boolean result) {
            killProgressDialog();

            if ((!mblnHiddenSync) & (!mblnExiting)) {
                startApplication();
            }

        }

    }

}
