/*
 * Drives Main through its startup chain on a fresh install. Each step is read as the next intent
 * Main started and is then answered, which moves the chain on. The battery request is cancelled,
 * the background-location prompt is denied and the runtime permissions that follow are answered,
 * after which Main opens the registration form.
 */
package com.lanvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.lanvovel.forms.BackgroundLocationPrompt;
import com.lanvovel.forms.CCCIDForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import fargosystems.otg.R;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void freshInstallWalksTheStartupChainToRegistration() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        Intent battery = Host.next(main);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // Cancelling the system battery request must still let Main go on to the next step.
        shadowOf(main).receiveResult(battery, Activity.RESULT_CANCELED, null);

        Intent prompt = Host.next(main);
        assertEquals(BackgroundLocationPrompt.class.getName(), prompt.getComponent().getClassName());
        Activity promptForm = Host.open(prompt);
        Host.click(promptForm, R.id.cmdDenyBackgroundLocation);
        // Hands the prompt's result back to Main, which then makes the permission request read
        // below.
        Host.returnResult(main, prompt, promptForm);

        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // Denying the prompt keeps background location out of the permissions Main asks for.
        assertFalse(Arrays.asList(asked).contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        // A new int array holds only 0, which is PackageManager.PERMISSION_GRANTED, so every
        // permission asked reads as granted (request code 1).
        main.onRequestPermissionsResult(1, asked, new int[asked.length]);

        assertEquals(CCCIDForm.class.getName(), Host.next(main).getComponent().getClassName());
    }
}
