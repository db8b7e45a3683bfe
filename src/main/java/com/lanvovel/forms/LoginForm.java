/*
 * Runs the sign-in screen, where a truck and a driver are picked from auto-complete lists, and an
 * odometer reading and a password are entered. Text watchers turn the typed truck and driver text
 * into selected row IDs, with 0 meaning no match. The truck watcher also sets the global
 * subcontractor flag and hides the odometer fields for subcontractors. Pressing OK validates the
 * fields, saves odometer, truck and driver into Global, checks the password and the odometer,
 * starts a timesheet if the Mandatory_Timesheet option requires it, logs the login and opens
 * MenuForm. The form finishes when MenuForm returns.
 */
package com.lanvovel.forms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.DriverDataTable;
import com.lanvovel.dataobjects.LogDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.TimeSheetDataTable;
import com.lanvovel.dataobjects.TruckDataTable;

import fargosystems.otg.R;

public class LoginForm extends Form
{
	private TextView lblDisclaimer;
	private AutoCompleteTextView cboTruck;
	private AutoCompleteTextView cboDriver;
	private EditText txtOdometer;
	private TextView lblOdometer;
	private EditText txtPassword;

	private Context mContext;

	private DriverDataTable mdtDriver;
	private TruckDataTable mdtTruck;

	/**
	 * IDs of the truck and driver rows matching the combo text, or 0 when the text matches no row;
	 * validate treats 0 as not selected.
	 */
	private int mintSelectedTruck, mintSelectedDriver;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setupEventHandlers()
	{
		setupButtonClickEventHandler(R.id.cmd_login_cancel);
		setupButtonClickEventHandler(R.id.cmd_login_ok);

		// Recomputes the selected truck and the subcontractor flag on every text change, so
		// partial text that matches no registration resets both.
		cboTruck.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String subcontractorSetting = SystemOptionDataTable.getOptionValue(mContext, "Restrict_Subcontractor_Access");
				// Access is restricted only when the option's value is exactly "1"; a missing
				// option counts as unrestricted.
				boolean restrictAccess = subcontractorSetting != null && subcontractorSetting.equals("1");

				TruckDataTable.TruckDataRow drTruck = mdtTruck.getRowByRegistrationNumber(cboTruck.getText().toString());

				if (drTruck==null)
				{
					mintSelectedTruck = 0;
					Global.setSubcontractor(mContext, false);
				}
				else
				{
					mintSelectedTruck = drTruck.getID();

					// A truck counts as a subcontractor only when its flag is nonzero and access
					// is restricted. For example, a flag of 2 with the option "1" gives true,
					// while the same truck with the option "0" gives false.
					Global.setSubcontractor(mContext, drTruck.getSubcontractor() != 0 && restrictAccess);
				}

				// Subcontractors are not asked for an odometer reading, matching the odometer
				// check that validate skips for them.
				if (Global.getSubcontractor(mContext))
				{
					lblOdometer.setVisibility(View.GONE);
					txtOdometer.setVisibility(View.GONE);
				}
				else
				{
					lblOdometer.setVisibility(View.VISIBLE);
					txtOdometer.setVisibility(View.VISIBLE);
				}

			}
		});
		cboDriver.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Looks up the driver by device login on each text change; no match resets the
				// selection to 0.
				DriverDataTable.DriverDataRow drDriver = mdtDriver.getRowByDeviceLogin(cboDriver.getText().toString());

				if (drDriver==null)
				{
					mintSelectedDriver = 0;
				}
				else
				{
					mintSelectedDriver = drDriver.getID();
				}
			}
		});
	}

	@Override
	public void setContentView()
	{
		setContentView(R.layout.f_login);
	}

	@Override
	protected void onButtonClicked(int resourceID)
	{
		switch(resourceID)
		{
			case R.id.cmd_login_cancel:
				finish();
				break;

			case R.id.cmd_login_ok:
				// Handles the button a dialog reports. The positive button repeats the login steps
				// of the direct path below, but saves the odometer to the truck unconditionally;
				// the negative button returns focus to the odometer field.
				DialogInterface.OnClickListener odoDialogListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								TruckDataTable.setLastOdo(mContext, Global.getTruckID(mContext), Global. getOdometer(mContext));

								if (!Global.getSubcontractor(mContext))
								{
									if (!TimeSheetDataTable.isTimeSheetStarted(mContext) && General.getSystemOptionBoolean(mContext, "Mandatory_Timesheet", false) && !Global.getSubcontractor(mContext))
									{
										TimeSheetDataTable.startTimeSheet(mContext);
									}
									Global.setCurrentStatus(mContext, TimeSheetDataTable.getCurrentTimeSheetStatus(mContext));
								}
								LogDataTable.logUpdate(mContext, Global.getUserID(mContext), Global.LOG_TYPE_APP_LOGGED_IN);
								startActivityForResult(new Intent(mContext, MenuForm.class), Global.ACT_MENU_FORM);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								txtOdometer.requestFocus();
								break;
						}
					}
				};

				String errorMessage = validate();

				if (errorMessage.equals(""))
				{
					// An unparseable odometer entry falls back to the odometer value already held
					// in Global.
					Global.setOdometer(mContext, General.tryParseInt(txtOdometer.getText().toString(), Global.getOdometer(mContext)));
					Global.setTruckID(mContext, mintSelectedTruck);
					Global.setUserID(mContext, mintSelectedDriver);

					// The truck's stored odometer is read before the new reading is compared
					// against it.
					int lastOdo = TruckDataTable.getLastOdo(this, mintSelectedTruck);

					// The password stored for the selected driver must equal the typed text
					// exactly.
					if (DriverDataTable.getDriverPassword(this, Global.getUserID(mContext)).equals(txtPassword.getText().toString()))
					{
						// When isOdoOK returns false, nothing more happens on this path;
						// continuing is left to odoDialogListener.
						if (General.isOdoOK(this, lastOdo, mintSelectedTruck, odoDialogListener))
						{
							// The truck's odometer is written back only when the new reading
							// differs from the stored one.
							if (lastOdo != Global.getOdometer(mContext))
							{
								TruckDataTable.setLastOdo(this, Global.getTruckID(mContext), Global. getOdometer(mContext));
							}

							if (!Global.getSubcontractor(mContext))
							{
								// A timesheet is started only for non-subcontractors, only when
								// none is running and only when the Mandatory_Timesheet option is
								// true, which defaults to false.
								if (!TimeSheetDataTable.isTimeSheetStarted(this) && General.getSystemOptionBoolean(this, "Mandatory_Timesheet", false) && !Global.getSubcontractor(mContext))
								{
									TimeSheetDataTable.startTimeSheet(this);
								}
								Global.setCurrentStatus(mContext, TimeSheetDataTable.getCurrentTimeSheetStatus(this));
							}
							LogDataTable.logUpdate(mContext, Global.getUserID(mContext), Global.LOG_TYPE_APP_LOGGED_IN);
							startActivityForResult(new Intent(mContext, MenuForm.class), Global.ACT_MENU_FORM);
						}
					}
					else
					{
						shout(getString(R.string.Driver_and_Password_do_not_match_Please_try_again));
					}
				}
				else
				{
					shout(errorMessage);
				}

				break;
		}
	}

	/**
	 * Any result from an activity started here, which is MenuForm, closes the login screen,
	 * whatever the request or result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		finish();
	}

	@Override
	public void initialize(Bundle savedInstanceState)
	{
		// Assigned before populateCombos. Setting the combo text there fires any registered text
		// watcher, and those watchers read mContext.
		mContext = this;
		super.setMenuEnabled(false);

		populateCombos();

		String disclaimer = SystemOptionDataTable.getOptionValue(this, "Disclaimer");

		// The disclaimer label keeps its layout text unless the option holds a non-empty value.
		if (disclaimer!=null && !disclaimer.equals(""))
		{
			lblDisclaimer.setText(getString(R.string.NOTICE) + "\n\n" + disclaimer);
		}
	}

	@Override
	public void setControlReferences()
	{
		lblDisclaimer = (TextView) findViewById(R.id.lbl_login_disclaimer);

		cboTruck = (AutoCompleteTextView) findViewById(R.id.cmb_login_truck);
		cboDriver = (AutoCompleteTextView) findViewById(R.id.cmb_login_driver);
		txtPassword = (EditText) findViewById(R.id.txt_login_password);
		txtOdometer = (EditText) findViewById(R.id.txt_login_odometer);
		lblOdometer = (TextView)findViewById(R.id.lbl_login_odometer);
	}

	/**
	 * Checks run in a fixed order and each failure overwrites the last, so the message from the
	 * last failing check is returned. For example, with no truck and no driver, the driver message
	 * is returned. An empty string means all checks passed.
	 */
	private String validate()
	{
		String result = "";

		if (txtOdometer.getText().toString().equals("") && !Global.getSubcontractor(mContext))
		{
			result = getString(R.string.An_odometer_reading_has_not_been_specified);
		}

		if (mintSelectedTruck == 0)
		{
			result = getString(R.string.A_valid_truck_has_not_been_selected);
		}

		if (mintSelectedDriver == 0)
		{
			result = getString(R.string.A_valid_driver_has_not_been_selected);
		}

		return result;
	}

	/**
	 * Fills both combos from their tables, sorted by registration and by device login, then
	 * pre-fills the text from rows linked to this device.
	 */
	private void populateCombos()
	{
		mdtTruck = new TruckDataTable(this);
		mdtTruck.fillSorted("RegistrationNumber_tx ASC");

		General.SpinnerItem[] items = mdtTruck.getRegistrationSpinnerItemArray();

		ArrayAdapter<General.SpinnerItem> adapter = new ArrayAdapter<General.SpinnerItem>(this, android.R.layout.simple_dropdown_item_1line, items);

		cboTruck.setAdapter(adapter);

		mdtDriver = new DriverDataTable(this);
		mdtDriver.fillSorted("DeviceLogin_tx ASC");

		General.SpinnerItem[] drivers = mdtDriver.getDeviceLoginSpinnerItemArray();

		ArrayAdapter<General.SpinnerItem> driverAdapter = new ArrayAdapter<General.SpinnerItem>(this, android.R.layout.simple_dropdown_item_1line, drivers);

		cboDriver.setAdapter(driverAdapter);

		String deviceID = General.getDeviceUniqueID(this);

		// Pre-filling happens only when a device ID is available. Setting the text fires the
		// watchers, which derive the selected IDs; no matching row leaves the combo blank.
		if (!deviceID.equals(""))
		{
			TruckDataTable.TruckDataRow rowTruck = mdtTruck.getRowByDeviceID(deviceID);

			if (rowTruck!=null)
			{
				cboTruck.setText(rowTruck.getRegistrationNumber());
			}
			else
			{
				cboTruck.setText("");
			}

			DriverDataTable.DriverDataRow rowDriver = mdtDriver.getRowByDeviceID(deviceID);

			if (rowDriver!=null)
			{
				cboDriver.setText(rowDriver.getDeviceLogin());
			}
			else
			{
				cboDriver.setText("");
			}
		}
	}
}
