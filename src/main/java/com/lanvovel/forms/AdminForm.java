/*
 * Admin menu screen: it shows the f_admin layout, registers four buttons with the base Form and
 * turns each click into an action. Fuel and expenses and night out each start their own form,
 * holidays only shows a message, and back returns to the previous screen.
 */
package com.lanvovel.forms;

import android.content.Intent;
import android.os.Bundle;

import fargosystems.otg.R;

public class AdminForm extends Form {

    @Override
    public void initialize(Bundle savedInstanceState) {

    }

    @Override
    public void setupEventHandlers() {
        setupButtonClickEventHandler(R.id.cmd_admin_fuel_and_expenses);
        setupButtonClickEventHandler(R.id.cmd_admin_holidays);
        setupButtonClickEventHandler(R.id.cmd_admin_night_out);
        setupButtonClickEventHandler(R.id.cmd_back);
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.f_admin);
    }

    @Override
    public void onButtonClicked(final int id) {
        switch (id) {
            case R.id.cmd_admin_fuel_and_expenses:
                Intent intent = new Intent(this, ExpenseClaimForm.class);
                startActivity(intent);
                break;
            case R.id.cmd_admin_holidays:
                // Holidays has no screen of its own, so the click only displays the Coming_Soon
                // text.
                shout(getString(R.string.Coming_Soon));
                break;
            case R.id.cmd_admin_night_out:
                Intent intentNightOut = new Intent(this, NightOutForm.class);
                startActivity(intentNightOut);
                break;
            case R.id.cmd_back:
                goBack();
        }
    }

    private void goBack() {
        super.onBackPressed();
    }
}
