/*
 * Static helpers shared across the app: reading system options as flags and numbers, padding and
 * formatting text, parsing web service strings, fetching URLs, checking network and GPS state,
 * working with spinners of SpinnerItem, and keeping size-capped error and history logs. Most
 * option checks read SystemOptionDataTable and treat the exact value "1" as on. Network reads go
 * through getResultFromURL, which logs each failure through logError, and cleanResult strips the
 * service's XML wrapper from the text it returns. The class holds no state of its own; what it
 * persists goes through the data table classes.
 */
package com.lanvovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanvovel.core.services.RequestPackage;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.DefectReportDataSet;
import com.lanvovel.dataobjects.ErrorLogDataTable;
import com.lanvovel.dataobjects.HistoryDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.TruckDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.services.DeviceIdentification;
import com.lanvovel.services.HttpManager;

import fargosystems.otg.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class General {

	/**
	 * Pairs a display string with a separate stored value for spinner items; toString returns the
	 * display text, so adapters that render items by toString show it, while getValue carries the
	 * ID that the spinner lookup helpers parse as an int.
	 */
	public static class SpinnerItem {

		private String mstrDisplayValue;
		private String mstrItemData;

		public String getValue() {
			return (mstrItemData);
		}

		public String getSpinnerText() {
			return (mstrDisplayValue);
		}

		public void setValue(String strValue) {
			this.mstrItemData = strValue;			
		}
		
		public void setSpinnerText(String strSpinnerText) {
			this.mstrDisplayValue = strSpinnerText;			
		}
		
		@Override
		public String toString() {
			return mstrDisplayValue;
		}

	}

	/**
	 * Reads versionName from this package's PackageInfo; if the package lookup fails, the error
	 * goes to the error log and an empty string is returned.
	 */
	public static String getApplicationVersion(Context context) {

		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			General.logError(context, e, "General", "getApplicationVersion");
		}

		return version;
	}

	public static int getGPSCollectInterval(Context context) {

		String strInterval = SystemOptionDataTable.getOptionValue(context, "GPS_Collect_Interval");
		int intInterval = 60; // one minute of one-second fixes, used when the option can't be parsed

		try {
			// The option is given in minutes and the result is in seconds, so an option of "5"
			// gives 300; a null or non-numeric option makes parseInt throw and the default stays.
			intInterval = Integer.parseInt(strInterval) * 60;
		} catch (NumberFormatException e) {

		}

		return intInterval;
	}

	/**
	 * True when the Allocate_Trunk_URL option has any non-empty value; getAllocateTrunkURL returns
	 * that same value.
	 */
	public static boolean canAllocateTrunk(Context context) {
		return (!SystemOptionDataTable.safeGetOptionValue(context, "Allocate_Trunk_URL").equals(""));
	}

	private static boolean isDefectCheckRequiredOnJobStart(Context context) {
		return (General.getSystemOptionBoolean(context, "Mandatory_Defect_Check_On_Job_Start", false));
	}

	public static boolean isDefectCheckRequiredOnTrailerChange(Context context) {
		return (General.getSystemOptionBoolean(context, "Mandatory_Defect_Check_On_Trailer_Change", false));
	}

	private static boolean isDefectReportExists(Context context) {
		return (DefectReportDataSet.isDefectReportExists(context));
	}

	/**
	 * A job-start defect check is only demanded when the option is on and no defect report is
	 * stored yet.
	 */
	public static boolean isDefectJobStartCheckRequired(Context context) {
		return (isDefectCheckRequiredOnJobStart(context) && !isDefectReportExists(context));
	}

	private static boolean isDefectCheckRequiredOnLogin(Context context) {
		return (General.getSystemOptionBoolean(context, "Mandatory_Defect_Check_On_Login", false));
	}

	/**
	 * Same rule as the job-start check, driven by the login option instead.
	 */
	public static boolean isDefectLoginCheckRequired(Context context) {
		return (isDefectCheckRequiredOnLogin(context) && !isDefectReportExists(context));
	}

	public static boolean isContainerJobCheckedValueEditable(Context context) {
		return (General.getSystemOptionBoolean(context, "Allow_Checked_Measure_Edit_Container_Jobs", false));
	}

	public static boolean isImportJobSealNumberRequired(Context context) {
		return (General.getSystemOptionBoolean(context, "Import_Seal_Number_Check", false));
	}

	/**
	 * Both options must be exactly "1", so a trailer is never mandatory while trailer updates are
	 * not allowed.
	 */
	public static boolean isTrailerMandatory(Context context) {

		boolean blnResult = false;

		String strAllowTrailerUpdate =SystemOptionDataTable.safeGetOptionValue(context, "Allow_Trailer_Update"); 
 		String strMandatoryTrailer = SystemOptionDataTable.safeGetOptionValue(context, "Mandatory_Trailer");

		if (strAllowTrailerUpdate.equals("1") && strMandatoryTrailer.equals("1")) {			
			blnResult = true;
		}

		return blnResult;
	}

	public static boolean allowOptionalTimes(Context context) {

		String strValue = SystemOptionDataTable.safeGetOptionValue(context, "Optional_Times");

		if (strValue.equals("1")) {
			return (true);
		} else {
			return (false);
		}
	}

	public static String getAllocateTrunkURL(Context context) {
		return SystemOptionDataTable.safeGetOptionValue(context, "Allocate_Trunk_URL");
	}

	/**
	 * Collects IDs of arrived waypoints with no demurrage expected whose prompt time falls in the
	 * current minute. The global prompt in minutes comes from Demurrage_Prompt_Mins and defaults
	 * to 10 when it is absent or non-numeric; each trunk may override it.
	 */
	public static Vector<Integer> getDemurrageWaypointIDs(Context ctx) {

		Vector<Integer> vec = new Vector<Integer>();
		String strPrompt = SystemOptionDataTable.getOptionValue(ctx, "Demurrage_Prompt_Mins");
		long intPrompt = 10;

		try {
			intPrompt = Integer.parseInt(strPrompt);
		} catch (NumberFormatException e) {
			// error parsing option - ignore
		}

		AssignmentDataSet.WaypointDataTable dtWP = new AssignmentDataSet.WaypointDataTable(ctx);

		dtWP.fillByArrived();

		for (AssignmentDataSet.WaypointDataTable.WaypointDataRow row : dtWP.getRows()) {

			if (!row.getDemurrageExpected()) {
				long intTrunkPrompt;

				try {
					// A failed trunk lookup falls back to the global prompt rather than skipping
					// the row.
					intTrunkPrompt = AssignmentDataSet.getTrunkDemurragePrompt(ctx, row.getTrunkID());
				} catch (Exception e) {
					intTrunkPrompt = intPrompt;
				}

				// A trunk prompt of zero means the global prompt is used; if that is also zero or
				// negative, the waypoint is never prompted.
				if (intTrunkPrompt == 0) {
					if (intPrompt <= 0) {
						continue;
					}

					intTrunkPrompt = intPrompt;
				}

				try {
					// Times are counted in whole minutes.
					long lngCurDateTime = new Date().getTime() / 60000;
					// Booked time is parsed with the database format; a parse failure lands in the
					// catch below, and only that row is skipped.
					long lngBooked = Global.dbDateFormat.parse(row.getBookedDateTime()).getTime() / 60000;
					long lngPromptTime = lngBooked + intTrunkPrompt;

					// Example with a prompt of 10 and a booking at minute 1000: the prompt time is
					// 1010, so the ID is returned at minutes 1010, 1020, 1030 and so on, but not
					// at 1005 or 1015. The result therefore depends on this being called during a
					// matching minute.
					if (lngPromptTime <= lngCurDateTime) {
						// A waypoint is returned when its prompt time is reached and again
						// whenever the gap from it is a multiple of 10 minutes.
						if (lngPromptTime == lngCurDateTime || ((lngCurDateTime - lngPromptTime) % 10 == 0)) {
							vec.add(row.getWaypointID());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return (vec);
	}

	/**
	 * Returns defaultVal for text that Float cannot parse, such as "" or "abc".
	 */
	public static float tryParseFloat(String value, float defaultVal) {
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException nfe) {
			return defaultVal;
		}
	}

	public static String space(int intCount) {
		return (dupStr(intCount, " "));
	}

	/**
	 * A count of zero or less gives an empty string, since the loop never runs.
	 */
	public static String dupStr(int intCount, String strDuplicateStr) {

		StringBuilder strBuffer = new StringBuilder();

		for (int i = 0; i < intCount; i++) {
			strBuffer.append(strDuplicateStr);
		}

		return (strBuffer.toString());
	}

	/**
	 * Text at or over intLength is cut to exactly intLength characters; otherwise strPadding is
	 * appended once per missing character. So padRight("abc", 5, "-") gives "abc--" and
	 * padRight("abcdef", 3, "-") gives "abc". A padding longer than one character makes the result
	 * longer than intLength.
	 */
	public static String padRight(String strInput, int intLength, String strPadding) {

		StringBuilder strResult = new StringBuilder();

		if (strInput.length() >= intLength) {
			strResult.append(strInput.substring(0, intLength));
		} else {
			strResult.append(strInput);
			for (int i = strInput.length(); i < intLength; i++) {
				strResult.append(strPadding);
			}
		}

		return strResult.toString();
	}

	public static String padRight(String strInput, int intLength) {
		return (General.padRight(strInput, intLength, " "));
	}

	public static String padRight(Context ctx, int intResID, int intLength) {
		return (General.padRight(ctx.getString(intResID), intLength));
	}

	public static String padRight(Context ctx, int intResID, int intLength, String strPadding) {
		return (General.padRight(ctx.getString(intResID), intLength, strPadding));
	}

	/**
	 * The suffix is added after padding with spaces, so the result is always intLength characters
	 * plus the suffix.
	 */
	public static String padRightSuffix(String strInput, int intLength, String strSuffix) {
		return (General.padRight(strInput, intLength) + strSuffix);
	}

	public static String padRightSuffix(Context ctx, int intResID, int intLength, String strSuffix) {
		return (General.padRight(ctx, intResID, intLength) + strSuffix);
	}

	/**
	 * Returns true only when the stored option is exactly "1"; null, "0", "true" or any other
	 * value gives false.
	 */
	public static boolean getSystemOptionBoolean(Context context, String strOptionName, boolean blnDefault) {

		String strValue = SystemOptionDataTable.getOptionValue(context, strOptionName);

		if (strValue != null && strValue.equals("1")) {
			return (true);
		} else {
			return (false);
		}

	}

	public static float tryParseFloat(Editable text, float defaultVal) {
		return General.tryParseFloat(text.toString(), defaultVal);
	}

	/**
	 * Goes through the decimal string, so values outside the int range fail to parse and give
	 * defaultVal, for example 3000000000L.
	 */
	public static int tryParseInt(long value, int defaultVal) {
		return General.tryParseInt(Long.valueOf(value).toString(), defaultVal);
	}

	public static int tryParseInt(String value, int defaultVal) {

		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			return defaultVal;
		}

	}

	/**
	 * Maps the four combine-type codes to localized names; any other code gives an empty string. A
	 * null code throws on the first equals.
	 */
	public static String getCombineTypeName(Context ctx, String strCombineType) {

		String strResult = "";

		if (strCombineType.equals("RLD")) {
			strResult = ctx.getString(R.string.Reload);
		} else if (strCombineType.equals("GEN")) {
			strResult = ctx.getString(R.string.General);
		} else if (strCombineType.equals("TWN")) {
			strResult = ctx.getString(R.string.Twin);
		} else if (strCombineType.equals("IRD")) {
			strResult = ctx.getString(R.string.Indirect_Reload);
		}

		return (strResult);
	}

	/**
	 * RLD and IRD show the load weight, while GEN, TWN and any unknown code show the reload
	 * weight. intValue truncates toward zero, so 1234.9 becomes "1234Kg"; calling intValue on a
	 * null Float throws.
	 */
	public static String getCombinedWeight(Context ctx, String strCombineType, Float fltReloadWeight, Float fltLoadWeight) {

		String strResult = "";

		if (strCombineType.equals("RLD")) {
			strResult = Integer.valueOf(fltLoadWeight.intValue()).toString();
		} else if (strCombineType.equals("GEN")) {
			strResult = Integer.valueOf(fltReloadWeight.intValue()).toString();
		} else if (strCombineType.equals("TWN")) {
			strResult = Integer.valueOf(fltReloadWeight.intValue()).toString();
		} else if (strCombineType.equals("IRD")) {
			strResult = Integer.valueOf(fltLoadWeight.intValue()).toString();
		} else {
			strResult = Integer.valueOf(fltReloadWeight.intValue()).toString();
		}

		return (strResult + "Kg");
	}

	public static String getDeviceUniqueID(Context context) {
		return (DeviceIdentification.getInstance(context).getDeviceID());
	}

	/**
	 * Any NullPointerException or SecurityException from the telephony lookup is swallowed, and
	 * the empty string is returned.
	 */
	public static String getDeviceTelephoneNumber(Activity activity) {
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = "";

		try {
			phoneNumber = telephonyManager.getLine1Number();
		} catch (NullPointerException npe) {
			// ignore and return ''
		} catch (SecurityException se) {
			// ignore and return ''
		}

		return phoneNumber;
	}

	/**
	 * Reports a connection when Wi-Fi or mobile data is connected. If neither is, mobile data is
	 * switched off and on through setMobileDataEnabled and the mobile state is read again. When
	 * Wi-Fi is down, a null mobile NetworkInfo throws and is caught, leaving false.
	 */
	public static boolean isNetConnected(Context ctx, boolean blnShowErrorMsg) {

		boolean blnResult = false;

		// Start check to see if an on-line data session is available

		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			blnResult = (mWifi != null && mWifi.isConnected()) || (mMobile.isConnected() && mMobile.isConnected());

			if (!blnResult) {
				setMobileDataEnabled(ctx, false);
				setMobileDataEnabled(ctx, true);
				blnResult = mMobile.isConnected();
			}

		} catch (Exception e) {
			Log.e("isNetConnected", e.toString());
		}

		// The toast is only shown when the caller asks for it and the check failed.
		if (blnShowErrorMsg && !blnResult) {
			shout(ctx, ctx.getString(R.string.Unable_to_reach_network));
		}

		return blnResult;
	}

	/**
	 * Returns true at once when the new reading does not exceed the stored odometer. A higher
	 * reading shows a Yes/No dialog and returns false, so the caller must carry on from the
	 * listener. The listener gets both buttons and must tell them apart by its button argument.
	 */
	public static boolean isOdoOK(final Context ctx, final int odo, final int truckID, DialogInterface.OnClickListener listener) {

		boolean blnOK = true;
		String strLastOdoUpdateDate = "";
		String strLastOdoUpdateTime = "";
		String strOdo = Integer.toString(odo);

		if (odo > Global.getOdometer(ctx)) {

			String strText;
			Date dtLastOdoUpdate;
			String strLastOdoUpdate;

			// Date and time are parsed separately. Either part stays blank if the stored
			// last-update text cannot be parsed, and the dialog still shows.
			strLastOdoUpdate = TruckDataTable.getLastOdoUpdate(ctx, truckID);

			try {
				dtLastOdoUpdate = Global.dbDateFormat.parse(strLastOdoUpdate);
				strLastOdoUpdateDate = mediumDateFormat(ctx).format(dtLastOdoUpdate);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			try {
				dtLastOdoUpdate = Global.dbDateFormat.parse(strLastOdoUpdate);
				strLastOdoUpdateTime = timeFormat(ctx).format(dtLastOdoUpdate);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			strText = ctx.getString(R.string.It_was_previously_recorded_as);
			// The resource text holds the placeholders DummyOdo and DummyDate, which are swapped
			// for the entered reading and for the last update's date and time.
			strText = strText.replace("DummyOdo", strOdo);
			strText = strText.replace("DummyDate", strLastOdoUpdateDate + " at " + strLastOdoUpdateTime);

			new AlertDialog.Builder(ctx).setMessage(ctx.getString(R.string.Are_you_sure_this_Odometer_reading_is_correct) + ". " + strText + "?").setPositiveButton(ctx.getString(R.string.Yes), listener).setNegativeButton(ctx.getString(R.string.No), listener).show();
			blnOK = false;
		}

		return (blnOK);
	}

	/**
	 * Reaches the hidden mService object inside ConnectivityManager by reflection and invokes its
	 * setMobileDataEnabled(boolean). Every exception is swallowed, so where the field or method
	 * does not exist or access is refused, the call does nothing.
	 */
	public static void setMobileDataEnabled(Context context, boolean enabled) {

		ConnectivityManager conman;
		Class<?> conmanClass;
		Field iConnectivityManagerField;
		Object iConnectivityManager;
		Class<?> iConnectivityManagerClass;
		Method setMobileDataEnabledMethod;

		try {
			conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			conmanClass = Class.forName(conman.getClass().getName());
			iConnectivityManagerField = conmanClass.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			iConnectivityManager = iConnectivityManagerField.get(conman);
			iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
			setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		} catch (Exception e) {

		}
	}

	/**
	 * True only when the GPS provider is enabled in location settings.
	 */
	public static boolean isGPSReceiverEnabled(Activity parent) {

		// Check GPS hardware
		LocationManager locationManager = (LocationManager) parent.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isEmailAddressValid(String strEmailAddress) {

		Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher m = p.matcher(strEmailAddress);

		return (m.matches());
	}

	public static void shout(Context context, String App_Message) {
		Toast toast = Toast.makeText(context, App_Message, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Posting is done by the shared HttpManager instance; this returns its response text.
	 */
	public static String getResultFromPost(RequestPackage rp) {
		return HttpManager.getInstance().getData(rp);
	}

	/**
	 * OpenTag names the element whose wrapper cleanResult strips from the fetched text.
	 */
	public static String getCleanResultFromURL(Context ctx, String URL, String OpenTag) {
		String strResult = General.getResultFromURL(ctx, URL);
		return (cleanResult(OpenTag, strResult));
	}

	/**
	 * Uses 30-second read and connect timeouts.
	 */
	public static String getResultFromURL(Context context, String URL) {
		return (getResultFromURL(context, URL, 30000, 30000));
	}

	/**
	 * Returns the response body with line breaks dropped, because readLine strips them and the
	 * lines are joined directly. Each failing stage is logged, and the method returns what it has:
	 * an empty string for a bad URL or a failed connection, or the text read so far if reading
	 * breaks midway.
	 */
	public static String getResultFromURL(Context context, String URL, int intReadTimeout, int intConnectTimeout) {

		String strResult = "";

		URL url = null;
		try {
			url = new URL(URL);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			logError(context, e1, "General", "getResultFromURL");
		}

		if (url != null) {

			URLConnection urlc = null;
			try {
				urlc = url.openConnection();
			} catch (IOException e1) {
				e1.printStackTrace();
				logError(context, e1, "General", "getResultFromURL");
			}

			if (urlc != null) {
				BufferedReader in = null;

				// Timeouts are set before getInputStream, which is where the connection is
				// actually made.
				urlc.setReadTimeout(intReadTimeout);
				urlc.setConnectTimeout(intConnectTimeout);

				try {
					in = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
				} catch (IOException e) {
					e.printStackTrace();
					logError(context, e, "General", "getResultFromURL");
				}

				if (in != null) {
					try {
						String buffer = "";

						while ((buffer = in.readLine()) != null) {
							strResult = strResult + buffer;

						}
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
						logError(context, e, "General", "getResultFromURL");
					}

				}
			}
		}

		return (strResult);
	}

	/**
	 * Expects at least 14 leading digits in year, month, day, hour, minute, second order; shorter
	 * input throws StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
	 * The Date constructor counts years from 1900 and months from 0, hence the subtractions, and
	 * the result is in the device's local time zone.
	 */
	public static Date getDateFromREST(String inputDate) {

		Date Result;
		String strYear = inputDate.substring(0, 4);
		String strMonth = inputDate.substring(4, 6);
		String strDay = inputDate.substring(6, 8);
		String strHour = inputDate.substring(8, 10);
		String strMinute = inputDate.substring(10, 12);
		String strSecond = inputDate.substring(12, 14);
		Result = new Date(Integer.parseInt(strYear) - 1900, Integer.parseInt(strMonth) - 1, Integer.parseInt(strDay), Integer.parseInt(strHour), Integer.parseInt(strMinute), Integer.parseInt(strSecond));

		return Result;
	}

	/**
	 * Case-insensitive: "True", "TRUE" and "true" give 1, and anything else gives 0.
	 */
	public static int getBooleanFromREST(String DotNetBool) {
		if (DotNetBool.toUpperCase().equals("TRUE"))
			return 1;
		else
			return 0;
	}

	/**
	 * Empty or unparseable text gives 0; null throws on equals.
	 */
	public static int getIntFromREST(String strValue) {

		int intResult;

		if (strValue.equals("")) {
			intResult = 0;
		} else {
			try {
				intResult = Integer.parseInt(strValue);
			} catch (Exception e) {
				intResult = 0;
			}
		}

		return (intResult);
	}

	public static boolean getBooleanFromInt(int intValue) {

		boolean blnResult;

		if (intValue == 0) {
			blnResult = false;
		} else {
			blnResult = true;
		}

		return (blnResult);
	}

	public static int getIntFromBoolean(boolean blnValue) {

		int intResult;

		if (blnValue) {
			intResult = 1;
		} else {
			intResult = 0;
		}

		return (intResult);
	}

	/**
	 * Only 19-character timestamps are used, with the month at indexes 5 to 6, the day at 8 to 9,
	 * and hours and minutes at 11 to 15. The result is day/month with the time on a second line;
	 * any other length gives an empty string.
	 */
	public static String getListViewDateTimeFromString(String DotNetDate) {
		String Result = "";
		if (DotNetDate.length() == 19) {
			Result = DotNetDate.substring(8, 10) + "/" + DotNetDate.substring(5, 7) + "\n" + DotNetDate.substring(11, 16);
		}
		return Result;
	}

	/**
	 * Same 19-character rule, returning only day/month.
	 */
	public static String getListViewDateFromString(String DotNetDate) {
		String Result = "";
		if (DotNetDate.length() == 19) {
			Result = DotNetDate.substring(8, 10) + "/" + DotNetDate.substring(5, 7);
		}
		return Result;
	}

	/**
	 * Same 19-character rule, returning only hours and minutes.
	 */
	public static String getListViewTimeFromString(String DotNetDate) {
		String Result = "";
		if (DotNetDate.length() == 19) {
			Result = DotNetDate.substring(11, 16);
		}
		return Result;
	}

	/**
	 * Strips the XML declaration, the MethodName element's open tag in either namespace form and
	 * its close tag, decodes &amp;, removes CR and LF, then turns each $NL marker into a newline.
	 * Line breaks are removed before the markers are expanded, so the result's only newlines come
	 * from $NL. Null input gives an empty string, and other entities stay encoded.
	 */
	public static String cleanResult(String MethodName, String input) {

		String Result;

		if (input == null) {
			Result = "";
		} else {

			Result = input.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");
			Result = Result.replace("<" + MethodName + " xmlns=\"http://vendor.example/OTGDeviceService/\">", "");
			Result = Result.replace("<" + MethodName + " xmlns=\"TOPSWeb.Services.OTG\">", "");
			Result = Result.replace("</" + MethodName + ">", "");
			Result = Result.replace("&amp;", "&");
			Result = Result.replace("\n", "");
			Result = Result.replace("\r", "");
			Result = Result.replace("$NL", "\n");
		}
		return Result;
	}

	/**
	 * Every item must be a SpinnerItem whose value parses as an int, or the cast or the parse
	 * throws. Returns the first matching position, or -1.
	 */
	public static int getSpinnerPositionByID(Spinner thisSpinner, long SearchID) {

		int intPosition = -1;
		int intCount = thisSpinner.getCount();

		for (int i = 0; i < intCount; i++) {
			SpinnerItem tmpItem = (SpinnerItem) thisSpinner.getItemAtPosition(i);
			if (Integer.parseInt(tmpItem.getValue()) == SearchID) {
				intPosition = i;
				break;
			}
		}

		return intPosition;
	}

	/**
	 * A null item stops the search and gives -1, even if a later item matches the text.
	 */
	public static int getSpinnerPositionByText(Spinner thisSpinner, String SearchString) {

		SpinnerItem tmpItem;
		int intPosition = -1;
		int intCount = thisSpinner.getCount();

		for (int i = 0; i < intCount; i++) {

			tmpItem = (SpinnerItem) thisSpinner.getItemAtPosition(i);

			if (tmpItem == null) {
				intPosition = -1;
				break;
			}

			if (tmpItem.getSpinnerText().equals(SearchString)) {
				intPosition = i;
				break;
			}
		}

		return intPosition;
	}

	/**
	 * Leaves the selection unchanged when no item matches.
	 */
	public static void setSpinnerPositionByID(Spinner thisSpinner, long SearchID) {
		int intSelectedRow = General.getSpinnerPositionByID(thisSpinner, SearchID);
		if (intSelectedRow != -1)
			thisSpinner.setSelection(intSelectedRow);
	}

	public static void setSpinnerPositionByText(Spinner thisSpinner, String SearchString) {

		if (thisSpinner == null) {
			return;
		}

		int intSelectedRow = General.getSpinnerPositionByText(thisSpinner, SearchString);

		if (intSelectedRow != -1)
			thisSpinner.setSelection(intSelectedRow);
	}

	public static String getSelectedSpinnerText(Spinner thisSpinner) {

		if (thisSpinner == null) {
			return "";
		}

		SpinnerItem tmpItem = (SpinnerItem) thisSpinner.getSelectedItem();

		if (tmpItem == null) {
			return "";
		}

		return (tmpItem.getSpinnerText());
	}

	/**
	 * A non-numeric value gives 0; a spinner with no selected item throws.
	 */
	public static int getSelectedSpinnerID(Spinner thisSpinner) {
		return tryParseInt(((SpinnerItem) thisSpinner.getSelectedItem()).getValue(), 0);
	}

	public static void setFullScreen() {
	}

	/////////////////////////////////////////////////////////////////////////////////
	///////////////////////////// ERROR LOGGING /////////////////////////////////////

	public static void logError(Context context, Exception ex, String strClass, String strMethod) {

		ErrorLogDataTable dtErrorLog;
		ErrorLogDataTable.ErrorLogDataRow rowErrorLog;
		Date dtCurrent;

		// Keeps at most 10 error rows. Rows are loaded newest first, positions 9 onward are marked
		// deleted, and the new row makes ten. With 12 stored rows, positions 9, 10 and 11 go,
		// leaving 9 plus the new one. update is called once, after both the deletions and the
		// addition are marked.
		dtErrorLog = new ErrorLogDataTable(context);
		dtErrorLog.fillSorted("DateTime_tx DESC");

		if (dtErrorLog.getRowCount() >= 10) {
			for (int i = 9; i < dtErrorLog.getRowCount(); i++) {
				ErrorLogDataTable.ErrorLogDataRow row = dtErrorLog.getRowByPosition(i);
				row.setEditMode(ecsEditMode.DELETED);
			}
		}

		rowErrorLog = dtErrorLog.newRow();
		dtCurrent = new Date();
		rowErrorLog.setDateTime(Global.dbDateFormat.format(dtCurrent));
		// getMessage may be null for exceptions built without a message.
		rowErrorLog.setErrorDescription(ex.getMessage());
		rowErrorLog.setErrorClass(strClass);
		rowErrorLog.setErrorMethod(strMethod);
		rowErrorLog.setEditMode(ecsEditMode.ADDED);

		dtErrorLog.addRow(rowErrorLog);
		dtErrorLog.update();

	}

	public static void logHistory(Context context, String strDescription) {

		HistoryDataTable dtHistory;
		HistoryDataTable.HistoryDataRow rowHistory;
		Date dtCurrent;

		// Same rotation as logError with a cap of 100: positions 99 onward are marked deleted, so
		// the new entry makes 100.
		dtHistory = new HistoryDataTable(context);
		dtHistory.fillSorted("DateTime_tx DESC");

		if (dtHistory.getRowCount() >= 100) {
			for (int i = 99; i < dtHistory.getRowCount(); i++) {

				HistoryDataTable.HistoryDataRow row = dtHistory.getRowByPosition(i);
				row.setEditMode(ecsEditMode.DELETED);
			}
		}

		/// ADD ENTRY

		if (strDescription != null && !strDescription.equals("")) {
			// update is only called inside this branch, after a non-empty description has been
			// added.
			rowHistory = dtHistory.newRow();
			dtCurrent = new Date();
			rowHistory.setDateTime(Global.dbDateFormat.format(dtCurrent));
			rowHistory.setDescription(strDescription);
			rowHistory.setEditMode(ecsEditMode.ADDED);

			dtHistory.addRow(rowHistory);
			dtHistory.update();
		}

	}

	//////////////////////////////////////////////////////////////////////////////
	///////////////////////////// DATES AND TIMES ////////////////////////////////

	public static String getShortDate(Context ctx, String strDateTime) throws ParseException {

		// Null or empty text gives an empty string. Other text must match the database format, or
		// ParseException reaches the caller. The result uses the device's short date style.
		if (strDateTime == null || strDateTime.equals("")) {
			return "";
		}

		Date DateTime = Global.dbDateFormat.parse(strDateTime);
		java.text.DateFormat objDateFormat = DateFormat.getDateFormat(ctx);
		return objDateFormat.format(DateTime);
	}

	/**
	 * Same as getShortDate, but formatted in the device's time style.
	 */
	public static String getTime(Context ctx, String strDateTime) throws ParseException {

		if (strDateTime == null || strDateTime.equals("")) {
			return "";
		}

		Date DateTime = Global.dbDateFormat.parse(strDateTime);
		java.text.DateFormat objDateFormat = DateFormat.getTimeFormat(ctx);

		return objDateFormat.format(DateTime);
	}

	/**
	 * Treats the bytes as an unsigned number (sign 1) and formats it as uppercase hex, zero-padded
	 * to two digits per byte. So {0x00, 0x0F} gives "000F", and the padding keeps leading zero
	 * bytes; an empty array gives an empty string.
	 */
	public static String getHexStringFromByteArray(byte[] bytes) {

		String strResult = "";

		if (bytes.length > 0) {
			BigInteger bi = new BigInteger(1, bytes);
			strResult = String.format("%0" + (bytes.length << 1) + "X", bi);
		}

		return (strResult);
	}

	////////////////////////////// Date Formats

	public static java.text.DateFormat dateFormat(Context context) {
		// These return the device's locale- and settings-aware formatters; isOdoOK uses the medium
		// date and time ones.
		return DateFormat.getDateFormat(context);
	}

	public static java.text.DateFormat timeFormat(Context context) {
		return DateFormat.getTimeFormat(context);
	}

	public static java.text.DateFormat mediumDateFormat(Context context) {
		return DateFormat.getMediumDateFormat(context);
	}

	public static java.text.DateFormat longDateFormat(Context context) {
		return DateFormat.getLongDateFormat(context);
	}

	/**
	 * Looks up an R.string field by name through reflection and returns its localized text. When
	 * no field has that name, the label is returned with underscores turned into spaces, so
	 * "Load_Sheet" becomes "Load Sheet".
	 */
	public static String getStringFromName(Context ctx, String StringLabel) {

		int intResourceID = 0;

		try {
			intResourceID = R.string.class.getField(StringLabel).getInt(null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		String strResult;
		if (intResourceID != 0) {
			strResult = ctx.getString(intResourceID);
		} else {
			strResult = StringLabel.replace("_", " "); // If no text mapping is
														// found, the label itself
														// is displayed.
		}
		return strResult;
	}

	public static void showPrivacyPolicy(Context ctx) {

		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/privacy-policy")));

	}

	/**
	 * Codes other than the four waypoint activities give an empty string.
	 */
	public static String getWaypointActivityName(Context ctx, int activity) {

		String strResult;

		switch (activity) {
		case Global.WAYPOINT_ACTIVITY_LOAD:
			strResult = ctx.getString(R.string.Load);
			break;
		case Global.WAYPOINT_ACTIVITY_UNLOAD:
			strResult = ctx.getString(R.string.Unload);
			break;
		case Global.WAYPOINT_ACTIVITY_COL:
			strResult = ctx.getString(R.string.Collect);
			break;
		case Global.WAYPOINT_ACTIVITY_DEL:
			strResult = ctx.getString(R.string.Deliver);
			break;
		default:
			strResult = "";
		}

		return (strResult);
	}

	/**
	 * Checks an 11-character container number's last character against a check digit computed from
	 * its first ten. The text is uppercased first, and any exception gives false.
	 */
	public static boolean isoCheck(String paramContainerNumber) {

		boolean Result;

		try {
			if (paramContainerNumber.length() == 11) {

				String strNumber = paramContainerNumber.toUpperCase();

				int[] intIso6346Weights = { 0, 1, 2, 4, 8, 5, 10, 9, 7, 3, 6 };
				int[] intIso6346Values = new int[91];

				// Value table indexed by character code: digits 0 to 9 map to themselves, A to 10,
				// B to K to 1 through 10, L to U to 1 through 10, and V to Z to 1 through 5.
				intIso6346Values[65] = 10;

				for (int i = 1; i < 11; i++) {

					intIso6346Values[i + 47] = i - 1;
					intIso6346Values[i + 65] = i;
					intIso6346Values[i + 75] = i;

					if (i < 6) {
						intIso6346Values[i + 85] = i;
					}
				}

				int intCheckDigit = 0;

				// Each of the first ten characters adds its table value times the weight at its
				// position; characters other than A to Z and 0 to 9 add nothing.
				for (int i = 1; i < 11; i++) {

					char currentChar = strNumber.charAt(i - 1);
					boolean blnValidInt = (currentChar >= '0' & currentChar <= '9');
					boolean blnValidChar = (currentChar >= 'A' & currentChar <= 'Z');

					if (blnValidInt | blnValidChar) {
						intCheckDigit += intIso6346Weights[i] * intIso6346Values[currentChar];
					}
				}

				// The sum is reduced mod 11 and then mod 10, so a remainder of 10 counts as 0. An
				// all-zero number, "00000000000", sums to 0 and passes.
				intCheckDigit = (intCheckDigit % 11) % 10;

				// A non-digit final character makes parseInt throw, and the outer catch turns that
				// into false.
				if (Integer.parseInt(Character.toString(strNumber.charAt(10))) == intCheckDigit) {
					return (true);
				} else {
					return (false);
				}
			} else {
				return (false);
			}
		} catch (Exception e) {
			Result = false;
		}

		return Result;
	}

}
