/*
 * Welcome screen that shows the device ID, the CCC_ID option and the app version, and leads on to
 * login. Agree opens LoginForm for a result. When it returns, the form closes if the
 * Exit_App_On_Logout option is "1" and otherwise starts a sync. The sync is a chain:
 * DeviceExtender fetches device options, and its completion starts FleetExtender's fleet download,
 * whose completion reports the outcome with shout. Menu handlers clear job data, reset the whole
 * database after confirmation, start the same sync, or show the last update times.
 */
package com.lanvovel.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataexchange.MasterDatabase;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.BlobDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.server.Device;
import com.lanvovel.server.Fleet;
import com.lanvovel.server.ecsDeviceRegisterResultCode;

import fargosystems.otg.R;

import java.text.ParseException;

public class StartForm extends Form {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onButtonClicked(int viewID) {
        switch (viewID) {
            case R.id.cmd_start_agree:
                Intent intent = new Intent(this, LoginForm.class);
                // ACT_LOGIN_FORM is matched in onActivityResult whatever result code login
                // returns.
                startActivityForResult(intent,Global.ACT_LOGIN_FORM);
                break;
            case R.id.cmd_start_cancel:
                finish();
                break;
        }
    }

    @Override
    public void setupEventHandlers() {
        setupButtonClickEventHandler(R.id.cmd_start_agree);
        setupButtonClickEventHandler(R.id.cmd_start_cancel);
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.f_start);
    }

    private void setLabelCaptions() {
        // Stays empty if the package lookup fails, so the version label then starts with a bare
        // "V".
        String version = "";

        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String CCCID = SystemOptionDataTable.getOptionValue(this, "CCC_ID");
        TextView lblVersion = (TextView) findViewById(R.id.lbl_start_deviceid);
        // The device ID and the stored CCC_ID option share one label.
        lblVersion.setText(getString(R.string.Device_ID) +":"+ General.getDeviceUniqueID(this) +"  " + getString(R.string.CCCID) + ":" + CCCID);
        lblVersion = (TextView) findViewById(R.id.lbl_start_version);
        lblVersion.setText("V" + version + " Copyright Example Corp");
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        setLabelCaptions();
        setMenuVariant(ecsMenuVariant.WELCOME);
    }

    @Override
    public void onClearDataClicked() {
    	// Nothing is deleted until Confirm; Cancel only closes the dialog.
    	new AlertDialog.Builder(this)
        .setTitle(getString(R.string.Warnings))
        .setMessage(R.string.Are_you_sure_you_want_to_clear_all_job_data)
        .setPositiveButton(getString(R.string.Confirm),new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					ClearAllJobData();
				}
        	})
    	.setNegativeButton(getString(R.string.Cancel),new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				//Continue
			}
    		})
    	.show();
	};
	
	/**
	 * Marks every cargo, waypoint, trunk and assignment row DELETED and writes them all in one
	 * ds.update() call. The blob purges and the option reset run only if that update reports
	 * success.
	 */
	private void ClearAllJobData()
	{
		AssignmentDataSet ds = new AssignmentDataSet(this);
		ds.fill();
		AssignmentDataSet.CargoDataTable dtCargo = ds.getCargoDataTable();
		AssignmentDataSet.AssignmentDataTable dtAssignment = ds.getAssignmentDataTable();
		AssignmentDataSet.TrunkDataTable dtTrunk = ds.getTrunkDataTable();
		AssignmentDataSet.WaypointDataTable dtWaypoint = ds.getWaypointDataTable();
		// Rows are only flagged in these loops; the deletion takes effect in ds.update() below.
		for(AssignmentDataSet.CargoDataTable.CargoDataRow row : dtCargo.getRows())
		{
			row.setEditMode(ecsEditMode.DELETED);
		}
		for(AssignmentDataSet.WaypointDataTable.WaypointDataRow row : dtWaypoint.getRows())
		{
			row.setEditMode(ecsEditMode.DELETED);
		}
		for(AssignmentDataSet.TrunkDataTable.TrunkDataRow row : dtTrunk.getRows())
		{
			row.setEditMode(ecsEditMode.DELETED);
		}
		for(AssignmentDataSet.AssignmentDataTable.AssignmentDataRow row : dtAssignment.getRows())
		{
			row.setEditMode(ecsEditMode.DELETED);
		}

		boolean blnUpdateSuccessful = ds.update();
		if(blnUpdateSuccessful)
        {
            // Blob cleanup runs only after the row deletions have succeeded.
            BlobDataTable.purgeByWaypoints(this);
            BlobDataTable.purgeUnassociated(this);
            //Force to obtain all latest Assignment data
            SystemOptionDataTable.setOptionValue(this, "Assignment_Last_Update", "");
            shout(getString(R.string.Database_successfully_cleared));
        }
		else
			shout(getString(R.string.Failed_to_clear_database));
	}
	
	@Override
    public void onClearAllDataClicked() {
    	// Unlike Clear data, Confirm here resets the whole master database through ResetDatabase.
    	new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.Warnings))
    	.setMessage(R.string.Are_you_sure_you_want_to_clear_all_data)
    	.setPositiveButton(getString(R.string.Confirm),new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
    			ResetDatabase();
			}
    	})
		.setNegativeButton(getString(R.string.Cancel),new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				//Continue
			}
		})
		.show();
    }
	
	private void ResetDatabase()
	{
    	// On success this form finishes; on failure it stays open and reports the failure.
    	if (MasterDatabase.reset(this))
    		finish();
    	else
    		shout(getString(R.string.Failed_to_clear_database));
	}

	@Override
    public void onSyncDataClicked() {
		// Starts the same device-options-then-fleet chain that follows login.
		DeviceExtender dc = new DeviceExtender(this);
		dc.deviceOptionsGetAsync();
	}

    @Override
    public void onShowSyncDataInfoClicked() {
        try {
            // Each stored timestamp is split into a short date and a time. A ParseException from
            // either option skips the whole message, so nothing is shown.
            String lastUpdate = SystemOptionDataTable.getOptionValue(this, "System_Option_Last_Update");

            lastUpdate = General.getShortDate(this, lastUpdate) + " " + General.getTime(this, lastUpdate);

            String information = getString(R.string.System_Options) + ": " + lastUpdate;

           lastUpdate = SystemOptionDataTable.getOptionValue(this, "Fleet_Last_Update");

            lastUpdate = General.getShortDate(this, lastUpdate) + " " + General.getTime(this, lastUpdate);

            information += "\n" + getString(R.string.Fleet) + ": " + lastUpdate;

            shoutLoud(information);
        }
        catch (ParseException pe) { pe.printStackTrace(); }
    }

    @Override
    public void onBackPressed() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes finishes this form; No leaves it open.
                        StartForm.this.finish();
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    break;

                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.Close_app_prompt)).setPositiveButton(getString(R.string.Yes), dialogClickListener)
                .setNegativeButton(getString(R.string.No), dialogClickListener).show();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Any result code from login is handled alike; only the stored option decides between
        // closing and syncing.
        if (requestCode == Global.ACT_LOGIN_FORM)
        {
            String exit_app = SystemOptionDataTable.getOptionValue(this, "Exit_App_On_Logout");
            // The null check covers an option that has no stored value.
            if (exit_app != null && exit_app.equals("1")) {
                finish();
            }
            else {
                DeviceExtender dc = new DeviceExtender(this);
                dc.deviceOptionsGetAsync();
            }
        }
    }

    /**
     * Device subclass that chains the fleet download onto the device-options completion and
     * ignores registration results.
     */
    private class DeviceExtender extends Device {

        public DeviceExtender(Context context)
        {
            super(context);
        }

        public void deviceOptionsGetAsync() {
            // No new options task starts while the flag is set, so this call then never reaches
            // the fleet step either.
            if (!Global.pushingDeviceOptionsGet)
                new Device.GetDeviceOptionsAsync().execute();
        }

        @Override
        protected void onRegisterDeviceAsyncComplete (ecsDeviceRegisterResultCode deviceRegisterResultCode) {}

        @Override
        protected void onGetDeviceOptionsAsyncComplete(boolean successful) {
            // The fleet download starts whether or not the options download succeeded.
            FleetExtender fc = new FleetExtender(StartForm.this);
            fc.getFleetAsync();
        }
    }

    private class FleetExtender extends Fleet {
        public FleetExtender(Context context)
        {
            super(context);
        }

        public void getFleetAsync() {
            // Same guard as the options step, using Global.pushingFleet.
            if (!Global.pushingFleet)
                new Fleet.GetFleetAsync().execute();
        }

        @Override
        public void onGetFleetAsyncTaskCompleted(Boolean success) {
            // Only the fleet outcome is reported; an options failure shows no message of its own.
            if (success)
                StartForm.this.shout(StartForm.this.getString(R.string.Fleet_and_System_Options_downloaded));
            else
                StartForm.this.shout(StartForm.this.getString(R.string.Failed_to_download_Fleet_and_System_Options));
        }

    }
}
