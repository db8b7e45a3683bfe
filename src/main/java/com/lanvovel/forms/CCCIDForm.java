/*
 * Registers the device with a server using a five-character CCC ID, a derived password and the
 * phone number. registerDevice checks the device id, the ID length and the password, then shows a
 * progress dialog and starts an asynchronous register call through DeviceExtender. The completion
 * callback closes the dialog and either saves the ID to the CCC_ID system option and finishes with
 * RESULT_OK, or shows an error and leaves the form open for another try. Cancel finishes with
 * RESULT_CANCELED.
 */
package com.lanvovel.forms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.server.Device;
import com.lanvovel.server.ecsDeviceRegisterResultCode;

import fargosystems.otg.R;

public class CCCIDForm extends Form {

    /**
     * Created on each registration attempt and dismissed by the register callback.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void initialize(Bundle savedInstanceState) {
        // Menu is disabled here; the telephone field is prefilled from the device number and stays
        // editable.
        setMenuEnabled(false);
        setTelephoneNumber();
    }

    @Override
    public void setupEventHandlers() {
        setupButtonClickEventHandler(R.id.cmd_cccid_ok);
        setupButtonClickEventHandler(R.id.cmd_cccid_cancel);
        setupButtonClickEventHandler(R.id.cmd_cccid_legal);
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.f_cccid);
    }

    @Override
    public void onButtonClicked(final int id) {
        switch (id) {
            case R.id.cmd_cccid_ok:
                registerDevice();
                break;
            case R.id.cmd_cccid_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.cmd_cccid_legal:
                showLegal();
                break;
        }
    }

    private void registerDevice() {
        String deviceID, cccid, telephone, version;
        String cccidPart;
        String passPart;
        String password;

        // A null device id stops registration before any input is read.
        deviceID = General.getDeviceUniqueID(this);
        if (deviceID == null) {
            shoutLoud(getString(R.string.Unable_to_continue_this_Application_requires_a_GSM_modem));
        } else {
            cccid = ((EditText) findViewById(R.id.txt_cccid_cccid)).getText().toString();

            // An ID of any length other than 5 is ignored without a message.
            if (cccid.length() == 5) {
                cccidPart = cccid.substring(0, 3);
                cccidPart = cccidPart.toUpperCase();
                passPart = "";

                // The password is the alphabet position of each of the first three letters
                for (int x = 0; x < 3; x++) {
                    // Each of the first three characters gives its byte value minus 64, so for
                    // ABC12 the expected password is 123 and for XYZ99 it is 242526; a digit such
                    // as 1 gives -15.
                    passPart = passPart + (cccidPart.getBytes()[x] - 64);
                }

                password = ((EditText) findViewById(R.id.txt_cccid_password)).getText().toString();
                if (passPart.equals(password)) {
                    // Registration only starts when a network connection is reported; otherwise
                    // nothing further happens here.
                    if (General.isNetConnected(this, true)) {
                        // The ID is read again and sent as typed, not uppercased, together with
                        // the telephone and app version.
                        cccid = ((EditText) findViewById(R.id.txt_cccid_cccid)).getText().toString();
                        telephone = ((EditText) findViewById(R.id.txt_cccid_telephone)).getText().toString();
                        version = General.getApplicationVersion(this);

                        showProgressDialog(getString(R.string.Contacting_CCC), getString(R.string.Registering_your_device));

                        DeviceExtender device = new DeviceExtender(this);
                        device.deviceRegisterAsync(cccid, telephone, version);
                    }
                } else {
                    General.shout(this, getString(R.string.Invalid_password));
                }
            }
        }
    }

    private void setTelephoneNumber() {
        String telephone = General.getDeviceTelephoneNumber(this);
        ((EditText) findViewById(R.id.txt_cccid_telephone)).setText(telephone);
    }

    /**
     * Stores the ID uppercased in the CCC_ID system option; if that option row does not exist
     * nothing is saved.
     */
    private void setDeviceCCCID() {
        String strCCCID = ((EditText) findViewById(R.id.txt_cccid_cccid)).getText().toString();

        SystemOptionDataTable sysopt = new SystemOptionDataTable(this);
        SystemOptionDataTable.SystemOptionDataRow row;

        sysopt.fill();
        row = sysopt.getByName("CCC_ID");
        if (row != null) {
            row.setEditMode(ecsEditMode.CHANGED);
            row.setValue(strCCCID.toUpperCase());
            sysopt.update();
        }
    }

    private void showLegal() {
        Intent intent = new Intent(this, LegalForm.class);
        startActivity(intent);
    }

    private void showProgressDialog(String title, String message) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setOwnerActivity(this);
        mProgressDialog.setMessage(message);
        mProgressDialog.setTitle(title);
        mProgressDialog.show();

    }

    /**
     * Device subclass whose callbacks act on this form, so the register result can close the
     * dialog and finish the activity.
     */
    private class DeviceExtender extends Device {
        public DeviceExtender(Context context) {
            super(context);
        }

        public void deviceRegisterAsync(String cccid, String telephone, String version) {
            // No new request is started while Global.pushingDeviceRegister is set.
            if (!Global.pushingDeviceRegister) {
                new Device.RegisterDeviceAsync().execute(new String[]{cccid, telephone, version});
            }
        }

        @Override
        protected void onGetDeviceOptionsAsyncComplete(final boolean success) {

        }

        @Override
        protected void onRegisterDeviceAsyncComplete(ecsDeviceRegisterResultCode ecsDeviceRegisterResultCode) {
            // Every handled code dismisses the dialog; only Success saves the ID and closes the
            // form.
            switch (ecsDeviceRegisterResultCode) {
                case Success:
                    setDeviceCCCID();
                    mProgressDialog.dismiss();
                    setResult(RESULT_OK);
                    finish();
                    break;
                case InvalidCCCID:
                    mProgressDialog.dismiss();
                    shout(getString(R.string.Invalid_CCC_ID));
                    break;
                case NoDeviceID:
                    shout(getString(R.string.No_Device_ID));
                    mProgressDialog.dismiss();
                    break;
                case OtherError:
                    shout(getString(R.string.Unknown_Exception));
                    mProgressDialog.dismiss();
                    break;
            }
        }
    }
}
