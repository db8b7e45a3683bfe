package com.lanvovel.forms;

import android.os.Bundle;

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

        switch (id) {
            case R.id.cmdDenyBackgroundLocation:
                setResult(1006);
                break;
            case R.id.cmdPermitBackgroundLocation:
                setResult(1007);
                break;
        }
        finish();
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.f_background_location_prompt);
    }
}
