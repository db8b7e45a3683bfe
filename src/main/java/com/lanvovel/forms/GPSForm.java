/*
 * Status screen showing the current time and the GPS fixes held in Global, refreshed every 250 ms.
 * initialize starts a Timer whose task posts displayData to a Handler. The Handler is created
 * during onPostCreate, so the view updates run on that thread instead of the timer thread.
 * onDestroy stops the timer.
 */
package com.lanvovel.forms;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.lanvovel.Global;
import com.lanvovel.dataobjects.GPSDataTable;

import fargosystems.otg.R;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class GPSForm extends Form {

	private SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * The stored-fix fields are blanked when their row is null, but the latest-fix fields keep
	 * their previous text when Global.lastGPS is null.
	 */
	private void displayData() {
		((TextView) findViewById(R.id.gps_now)).setText(myDateFormat.format(new Date()));
		
		if (Global.lastStoredGPS != null) {
			((TextView) findViewById(R.id.gps_LastStored)).setText(Global.lastStoredGPS.getDateTime());
		}
		else {
			((TextView) findViewById(R.id.gps_LastStored)).setText("");
		}

		if (Global.oldestGPS != null) {
			((TextView) findViewById(R.id.gps_OldestStored)).setText(Global.oldestGPS.getDateTime());
		}
		else {
			((TextView) findViewById(R.id.gps_OldestStored)).setText("");
		}

		((TextView) findViewById(R.id.gps_StoredCount)).setText(Integer.valueOf(Global.lastRowCount).toString());
		((TextView) findViewById(R.id.gps_SecondsUntilSend)).setText(Integer.valueOf(Global.secondsUntilStore).toString());
		
		GPSDataTable.GPSDataRow lastGPS;
		// Read once into a local so all five fields come from the same row even if Global.lastGPS
		// is replaced during the update.
		lastGPS = Global.lastGPS;
		if (lastGPS != null) {
			((TextView) findViewById(R.id.gps_dateTime)).setText(lastGPS.getDateTime());
			((TextView) findViewById(R.id.gps_latitude)).setText(getStringFromDouble(round(lastGPS.getLatitude(), 5, BigDecimal.ROUND_HALF_EVEN)));
			((TextView) findViewById(R.id.gps_longitude)).setText(getStringFromDouble(round(lastGPS.getLongitude(), 5, BigDecimal.ROUND_HALF_EVEN)));
			((TextView) findViewById(R.id.gps_speed)).setText(getStringFromFloat(lastGPS.getSpeed()));
			((TextView) findViewById(R.id.gps_Bearing)).setText(getStringFromFloat(lastGPS.getDirection()));
		}
	}
	
	private String getStringFromDouble(double dblValue) {
		String strResult;
		Double dblValueEx;

		dblValueEx = Double.valueOf(dblValue);

		strResult = dblValueEx.toString();
		strResult = trim(strResult, 25);
		return strResult;
	}

	/**
	 * new BigDecimal(double) keeps the exact binary value, so exact ties are rare. 0.125 is exact
	 * and, with precision 2 and ROUND_HALF_EVEN, becomes 0.12, while 51.1234567 with precision 5
	 * becomes 51.12346.
	 */
	public static double round(double unrounded, int precision, int roundingMode)
	{
	    BigDecimal bd = new BigDecimal(unrounded);
	    BigDecimal rounded = bd.setScale(precision, roundingMode);
	    return rounded.doubleValue();
	}

	private String getStringFromFloat(float fltValue) {
		String strResult;
		Float fltValueEx;

		fltValueEx = Float.valueOf(fltValue);

		strResult = fltValueEx.toString();
		strResult = trim(strResult, 25);
		return strResult;
	}

	/**
	 * Cuts text down to intMaxLength characters without rounding; strings at or under the limit
	 * are returned unchanged.
	 */
	private String trim(String strValue, int intMaxLength) {
		if (strValue.length() > intMaxLength) {
			return strValue.substring(0, intMaxLength);
		} else
			return strValue;
	}

	/** Cancelled when the form is destroyed. */
	private Timer mTimer;

	public void initiateTimer() {
		final Handler handler = new Handler();
		mTimer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						displayData();
					}
				});
			}
		};
		// No initial delay and a 250 ms period; because the rate is fixed, runs that start late
		// are followed by catch-up runs.
		mTimer.scheduleAtFixedRate(doAsynchronousTask, 0, 250);		
	}
	
	@Override
	public void setContentView() {
		setContentView(R.layout.f_gps);
	}

	@Override
	public void setupEventHandlers() {

	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		initiateTimer();
	}

	@Override
	public void onButtonClicked(int intButtonID) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTimer != null)
			mTimer.cancel();
	}

}
