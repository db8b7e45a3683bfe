/*
 * Keeps the app's shared constants, mutable process-wide state, and typed access to one private
 * SharedPreferences file. The constants are broadcast action names, request and result codes,
 * option keys, list separators and type codes. The static fields (GPS rows, pushing flags, sync
 * counters) live only while the process lives. The get/set pairs route through getSharedPreference
 * and setSharedPreference, which pick the typed SharedPreferences call from the runtime class of
 * the value passed. reset clears most of the static state and then wipes the whole preferences
 * file, so any stored user, truck or token is lost.
 */
package com.lanvovel;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvovel.dataobjects.GPSDataTable;

import java.text.SimpleDateFormat;

public class Global {
    /**
     * Action strings carry the package prefix, so they cannot collide with another app's broadcast
     * actions. The two channel ids keep ordinary notifications apart from the one shown by the
     * foreground service.
     */
    public static final String BROADCAST_NO_GPS_DATA = "com.lanvovel.NO_GPS_DATA";
    public static final String BROADCAST_NO_DATA_CONNECTION = "com.lanvovel.NO_DATA_CONNECTION";
    public static final String BROADCAST_JOB_UPDATE = "com.lanvovel.JOB_UPDATE";
    public static final String BROADCAST_DEMURRAGE_EXPECTED = "com.lanvovel.DEMURRAGE_EXPECTED";
    public static final String MAIN_NOTIFICATION_CHANNEL_ID = "com.lanvovel.notifications";
    public static final String FOREGROUND_NOTIFICATION_CHANNEL_ID = "com.lanvovel.foregroundservice";

    /**
     * Result codes start at 1001, the same range the ACT_ request codes use below. A value of 1001
     * can therefore mean RES_JOB_UPDATE or ACT_START_FORM, and which one applies depends only on
     * whether it arrived as a result or a request code.
     */
    public static final int RES_JOB_UPDATE = 1001;
    public static final int RES_REPLY_MESSAGE = 1002;
    public static final int RES_ATTACHMENT_CHOSEN = 1003;
    public static final int RES_PICTURE_TAKEN = 1004;
    public static final int RES_SIGNATURE_TAKEN = 1005;
    public static final int RES_BACKGROUND_LOCATION_DENIED = 1006;
    public static final int RES_BACKGROUND_LOCATION_PERMITTED = 1007;
    public static final int RES_TIMESHEET_LOGOUT = 1008;

    /**
     * Request codes run without gaps from 1001 to 1017, so a new code should take the next free
     * number to stay unique within this family.
     */
    public static final int ACT_START_FORM = 1001;
    public static final int ACT_CCC_REGISTRATION = 1002;
    public static final int ACT_DISPLAY_GPS_SETTINGS = 1003;
    public static final int ACT_READ_MESSAGE = 1004;
    public static final int ACT_LOGIN_FORM = 1005;
    public static final int ACT_MENU_FORM = 1006;
    public static final int ACT_NEW_DEFECTREPORT = 1007;
    public static final int ACT_EDIT_DEFECTREPORT = 1008;
    public static final int ACT_JOB_FORM = 1009;
    public static final int ACT_ATTACHMENT = 1010;
    public static final int ACT_CAMERA = 1011;
    public static final int ACT_SIGNATURE_FORM = 1012;
    public static final int ACT_IGNORE_OPTIMISATION_REQUEST = 1013;
    public static final int ACT_ADD_JOB_ATTACHMENT = 1014;
    public static final int ACT_ADD_JOB_CAMERA_IMAGE = 1015;
    public static final int ACT_BACKGROUND_LOCATION_PROMPT = 1016;
    public static final int ACT_NEW_TIMESHEET = 1017;

    public static final int LOG_TYPE_APP_LOGGED_IN = 1;
    public static final int LOG_TYPE_APP_LOGGED_OUT = 2;
    public static final int LOG_TYPE_APP_OPENED = 3;
    public static final int LOG_TYPE_APP_CLOSED = 4;

    /**
     * Message direction codes, with 0 used for a message still being edited rather than one
     * received or sent.
     */
    public static final int MSG_DIR_EDIT = 0;
    public static final int MSG_DIR_IN = 1;
    public static final int MSG_DIR_OUT = 2;

    /**
     * Keys naming system options. The string values are the lookup names, so changing one breaks
     * any match against data already stored or received under the old name.
     */
    public static final String SYS_OP_SERVICE_ADDRESS = "Service_Address";
    public static final String SYS_OP_OTG_VERSION = "OTG_Version";
    public static final String SYS_OP_CCC_ID = "CCC_ID";
    public static final String SYS_OP_DEVICE_ID = "Device_ID";
    public static final String SYS_OP_DISCLAIMER = "Disclaimer";
    public static final String SYS_OP_GPS_PUSH_INTERVAL = "GPS_Push_Interval";
    public static final String SYS_OP_GPS_COLLECT_INTERVAL = "GPS_Collect_Interval";
    public static final String SYS_OP_MESSAGE_PURGE_DAYS = "Message_Purge_Days";
    public static final String SYS_OP_JOB_PURGE_INTERVAL_DAYS = "Job_Purge_Interval_Days";
    public static final String SYS_OP_SYNC_INTERVAL_MINS = "Sync_Interval_Minutes";
    public static final String SYS_OP_POD_TERMS = "POD_Terms";
    public static final String SYS_OP_ALLOW_FREE_TEXT_EMAIL = "Allow_Free_Text_Email";
    public static final String SYS_OP_ATTACHED_DOCUMENTS_URL = "Attached_Documents_URL";
    public static final String SYS_OP_CANBUS_VERSION = "CANBus_Version";
    public static final String SYS_OP_CANBUS_ADDRESS = "CANBus_Address";
    public static final String SYS_OP_CANBUS_PUSH_INTERVAL = "CANBus_Push_Interval";
    public static final String SYS_OP_CANBUS_COLLECT_INTERVAL = "CANBus_Collect_Interval";
    public static final String SYS_OP_ALLOCATE_TRUNK_URL = "Allocate_Trunk_URL";
    public static final String SYS_OP_ASSIGNMENT_LAST_UPDATE = "Assignment_Last_Update";
    public static final String SYS_OP_FLEET_LAST_UPDATE = "Fleet_Last_Update";
    public static final String SYS_OP_SYSTEM_OPTION_LAST_UPDATE = "System_Option_Last_Update";
    public static final String SYS_OP_ALLOW_MANDATORY_POD_OVERRIDE = "Allow_Mandatory_POD_Override";
    public static final String SYS_OP_MANDATORY_DEFECT_CHECK_ON_JOBSTART = "Mandatory_Defect_Check_On_Job_Start";
    public static final String SYS_OP_MANDATORY_DEFECT_CHECK_ON_TRAILER_CHANGE = "Mandatory_Defect_Check_On_Trailer_Change";
    public static final String SYS_OP_MANDATORY_DEFECT_CHECK_ON_LOGIN = "Mandatory_Defect_Check_On_Login";
    public static final String SYS_OP_MANDATORY_TRAILER = "Mandatory_Trailer";
    public static final String SYS_OP_ALLOW_TRAILER_UPDATE = "Allow_Trailer_Update";
    public static final String SYS_OP_RESTRICT_SUBCONTRACTOR_ACCESS = "Restrict_Subcontractor_Access";
    public static final String SYS_OP_EXIT_APP_ON_LOGOUT = "Exit_App_On_Logout";
    public static final String SYS_OP_HIDE_ASSIGNMENT_TIMES = "Hide_Assignment_Times";
    public static final String SYS_OP_HIDE_WAYPOINT_TIMES = "Hide_Waypoint_Times";
    public static final String SYS_OP_IMPORT_SEAL_NO_CHECK = "Import_Seal_Number_Check";
    public static final String SYS_OP_IMPORT_SEAL_NO_DIFFERENT_MESSAGE = "Import_Seal_No_Different_Message";
    public static final String SYS_OP_USE_TOM_TOM_INTEGRATION = "Use_TOM_TOM_INTEGRATION";
    public static final String SYS_OP_USE_COPILOT_INTEGRATION = "Use_COPILOT_INTEGRATION";
    public static final String SYS_OP_AUTO_TRAILER_UPDATE = "Auto_Trailer_Update";
    public static final String SYS_OP_OPTIONAL_TIMES = "Optional_Times";
    public static final String SYS_OP_DISABLE_JOB_FINISHED_PROMPT_WHEN_ARRIVED_AT_UNLOAD = "Disable_Job_Finished_Prompt_When_Arrived_At_Unload";
    public static final String SYS_OP_MANDATORY_TIMESHEET = "Mandatory_Timesheet";
    public static final String SYS_OP_DEMURRAGE_PROMPT_MINS = "Demurrage_Prompt_Mins";
    public static final String SYS_OP_DISALLOW_NON_ISO_CONTAINER = "Disallow_non_ISO_Container";
    public static final String SYS_OP_ALLOW_CHECKED_MEASURE_EDIT_CONTAINER_JOBS = "Allow_Checked_Measure_Edit_Container_Jobs";
    /**
     * Unlike the other option keys, this one has no SYS_OP_ prefix, so a search by that prefix
     * will not find it.
     */
    public static final String Start_Timesheet_On_Defect_Report_Start = "Start_Timesheet_On_Defect_Report_Start";

    /**
     * The three separators nest from widest to narrowest: recordsets hold records, and records
     * hold fields. "^" and "|" are regex metacharacters, so they must be quoted before being
     * passed to String.split.
     */
    public static final String SEPARATOR_RECORDSET = "^";
    public static final String SEPARATOR_RECORD = "~";
    public static final String SEPARATOR_FIELD = "|";

    public static final String COMBINE_TYPE_RELOAD = "RLD";
    public static final String COMBINE_TYPE_INDIRECT_RELOAD = "IRD";
    public static final String COMBINE_TYPE_GENERAL = "GEN";

    /**
     * Countdown state. reset returns it to 0 along with the GPS rows it sits next to.
     */
    public static int secondsUntilStore = 0;

    /**
     * Process-wide flags with no synchronisation. reset sets most of them back to false, but
     * pushingDeviceVersion and pushingAllocateJob keep their values.
     */
    public static boolean pushingGPS = false;
    public static boolean pushingFleet = false;
    public static boolean pushingCANBus = false;
    public static boolean pushingAssignment = false;
    public static boolean pushingMessage = false;
    public static boolean pushingDeviceRegister = false;
    public static boolean pushingDefectReport = false;
    public static boolean pushingDeviceOptionsGet = false;
    public static boolean pushingDeviceVersion = false;
    public static boolean pushingFuelAndExpenses = false;
    public static boolean pushingNightOut = false;
    public static boolean pushingTimeSheet = false;
    public static boolean pushingLog = false;
    public static boolean pushingAllocateJob = false;

    /**
     * Zero-padded 24-hour pattern. A SimpleDateFormat keeps parse state inside the instance, so
     * these shared instances need external locking if they are used from more than one thread.
     */
    public static final SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Digits only, most significant field first and fixed width, so two strings from this pattern
     * compare in time order with a plain string comparison, down to the minute.
     */
    public static final SimpleDateFormat compareDateFormat = new SimpleDateFormat("yyyyMMddHHmm");

    /**
     * Last received, last stored and oldest GPS rows, all held only in memory. reset sets all
     * three to null, so readers must handle null.
     */
    public static GPSDataTable.GPSDataRow lastGPS = null;
    public static GPSDataTable.GPSDataRow lastStoredGPS = null;
    public static GPSDataTable.GPSDataRow oldestGPS = null;

    /**
     * Job and haulage type codes are not contiguous (for example 14 and 7), so they can't be used
     * as array indexes or ranges.
     */
    public static final int JOB_TYPE_IMPORT = 1;
    public static final int JOB_TYPE_EXPORT = 2;
    public static final int JOB_TYPE_DOMESTIC = 3;
    public static final int JOB_TYPE_REPOSITION = 14;
    public static final int HAULAGE_TYPE_CONTAINER = 7;
    public static final int HAULAGE_TYPE_GENERAL = 9;

    public static final int WAYPOINT_ACTIVITY_LOAD = 1;
    public static final int WAYPOINT_ACTIVITY_UNLOAD = 2;
    public static final int WAYPOINT_ACTIVITY_COL = 3;
    public static final int WAYPOINT_ACTIVITY_DEL = 4;

    /**
     * These values equal Android's InputType.TYPE_CLASS_NUMBER and TYPE_NUMBER_FLAG_DECIMAL.
     * OR-ing them gives 0x2002, a numeric input type that accepts decimals.
     */
    public static final int TYPE_CLASS_NUMBER = 0x00000002;
    public static final int TYPE_NUMBER_FLAG_DECIMAL = 0x00002000;

    /**
     * Only in memory. reset sets lastRowCount to 0 but leaves lastSync and ignoringActiveSync
     * unchanged.
     */
    public static long lastSync;
    public static int lastRowCount;
    public static boolean ignoringActiveSync = false;

    /**
     * Passing the Integer 0 chooses prefs.getInt. The boxed result is turned into text and parsed
     * back, so a missing key gives 0 -> "0" -> 0. A value stored under this key with another type
     * makes getInt throw ClassCastException.
     */
    public static int getUserID(Context context) {
        return Integer.valueOf(String.valueOf(getSharedPreference(context, "userID", 0)));
    }

    public static void setUserID(Context context, int userID) {
        setSharedPreference(context, "userID", userID);
    }

    public static int getTruckID(Context context) {
        return Integer.valueOf(String.valueOf(getSharedPreference(context, "truckID", 0)));
    }

    public static void setTruckID(Context context, int truckID) {
        setSharedPreference(context, "truckID", truckID);
    }

    public static int getOdometer(Context context) {
        return Integer.valueOf(String.valueOf(getSharedPreference(context, "odometer", 0)));
    }

    public static void setOdometer(Context context, int odometer) {
        setSharedPreference(context, "odometer", odometer);
    }

    /**
     * The Boolean false chooses prefs.getBoolean, and the result goes through String and back:
     * true -> "true" -> true. A missing key gives false.
     */
    public static boolean getTimesheetStarted(Context context) {
        return Boolean.valueOf(String.valueOf(getSharedPreference(context, "timesheetStarted", false)));
    }

    public static void setTimesheetStarted(Context context, boolean timesheetStarted) {
        setSharedPreference(context, "timesheetStarted", timesheetStarted);
    }

    public static boolean getSubcontractor(Context context) {
        return Boolean.valueOf(String.valueOf(getSharedPreference(context, "Subcontractor", false)));
    }

    public static void setSubcontractor(Context context, boolean Subcontractor) {
        setSharedPreference(context, "Subcontractor", Subcontractor);
    }

    /**
     * The "" default chooses prefs.getString, so a missing key gives an empty string here, never
     * the text "null".
     */
    public static String getCurrentStatus(Context context) {
        return String.valueOf(getSharedPreference(context, "currentStatus", ""));
    }

    public static void setCurrentStatus(Context context, String currentStatus) {
        setSharedPreference(context, "currentStatus", currentStatus);
    }

    public static int getStartOdometer(Context context) {
        return Integer.valueOf(String.valueOf(getSharedPreference(context, "startOdometer", 0)));
    }

    public static void setStartOdometer(Context context, int startOdometer) {
        setSharedPreference(context, "startOdometer", startOdometer);
    }

    public static int getTrailer(Context context) {
        return Integer.valueOf(String.valueOf(getSharedPreference(context, "trailer", 0)));
    }

    public static void setTrailer(Context context, int trailer) {
        setSharedPreference(context, "trailer", trailer);
    }

    /**
     * Stored as plain text in the same preferences file as the other values, so
     * clearSharedPreferences and reset remove it as well.
     */
    public static void setTOPSBearerToken(Context context, String topsBearerToken) {
        setSharedPreference(context, "topsBearerToken", topsBearerToken);
    }

    public static String getTOPSBearerToken(Context context) {
        return String.valueOf(getSharedPreference(context, "topsBearerToken", ""));
    }

    /**
     * Only the runtime class of defaultValue matters. Its value is ignored, and the fixed defaults
     * "", 0, 0L, 0f or false are used in its place, so passing 5 still gives 0 for a missing key.
     * Any class other than the five checked, or null, leaves result as null. The caller must ask
     * with the same type the key was stored with, or the typed getter throws ClassCastException.
     */
    public static Object getSharedPreference(Context context, String key, Object defaultValue) {
        Object result = null;
        SharedPreferences prefs = context.getSharedPreferences("fargosystems.otg", Context.MODE_PRIVATE);
        if (defaultValue instanceof String) {
            result = prefs.getString(key, "");
        } else if (defaultValue instanceof Integer) {
            result = prefs.getInt(key, 0);
        } else if (defaultValue instanceof Long) {
            result = prefs.getLong(key, 0);
        } else if (defaultValue instanceof Float) {
            result = prefs.getFloat(key, 0);
        } else if (defaultValue instanceof Boolean) {
            result = prefs.getBoolean(key, false);
        }
        return result;
    }

    public static void setSharedPreference(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("fargosystems.otg", Context.MODE_PRIVATE).edit();
        // The branch follows the runtime class of value. A null or any other class puts nothing,
        // so the commit below writes no change. Each number is turned into text and parsed back
        // into the same type, so the stored value is unchanged.
        if (value instanceof String) {
            editor.putString(key, String.valueOf(value));
        } else if (value instanceof Integer) {
            editor.putInt(key, Integer.valueOf(String.valueOf(value)));
        } else if (value instanceof Long) {
            editor.putLong(key, Long.valueOf(String.valueOf(value)));
        } else if (value instanceof Float) {
            editor.putFloat(key, Float.valueOf(String.valueOf(value)));
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, Boolean.valueOf(String.valueOf(value)));
        }
        // commit writes the value synchronously on the calling thread before returning. Its
        // boolean result, which reports whether the write succeeded, is ignored.
        editor.commit();
    }

    /**
     * Removes every key in the file at once, including user, truck, status, trailer and token.
     */
    public static void clearSharedPreferences(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("fargosystems.otg", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    /**
     * The static fields are cleared first and the preferences file last, so after this call the
     * getters return their fixed defaults (0, false, "").
     */
    public static void reset(Context context) {
        Global.lastGPS = null;
        Global.lastStoredGPS = null;
        Global.lastRowCount = 0;
        Global.secondsUntilStore = 0;
        Global.oldestGPS = null;
        Global.pushingGPS = false;
        Global.pushingFleet = false;
        Global.pushingCANBus = false;
        Global.pushingMessage = false;
        Global.pushingDeviceRegister = false;
        Global.pushingDeviceOptionsGet = false;
        Global.pushingDefectReport = false;
        Global.pushingFuelAndExpenses = false;
        Global.pushingNightOut = false;
        Global.pushingTimeSheet = false;
        Global.pushingAssignment = false;
        Global.pushingLog = false;
        clearSharedPreferences(context);
    }
}
