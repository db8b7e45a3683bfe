/*
 * Asks the user whether background location may be used and reports the answer to the calling
 * activity as a result code. Both buttons finish the form after the base class has handled the
 * click.
 */
package com.lanvovel.forms;

import android.os.Bundle;

import com.lanvovel.Global;

import fargosystems.otg.R;

public class BackgroundLocationPrompt extends Form {

    @Override
    public void initialize(Bundle savedInstanceState) {

    }

    @Override
    public void setupEventHandlers() {
        setupButtonClickEventHandler(R.id.cmdDenyBackgroundLocation);
        setupButtonClickEventHandler(R.id.cmdPermitBackgroundLocation);
    }

    @Override
    protected void onButtonClicked(final int id)
    {
        super.onButtonClicked(id);

        // Each registered button sets its own result code before finish().
        switch (id) {
            case R.id.cmdDenyBackgroundLocation:
                setResult(Global.RES_BACKGROUND_LOCATION_DENIED);
                break;
            case R.id.cmdPermitBackgroundLocation:
                setResult(Global.RES_BACKGROUND_LOCATION_PERMITTED);
                break;
        }
        finish();
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.f_background_location_prompt);
    }
}
