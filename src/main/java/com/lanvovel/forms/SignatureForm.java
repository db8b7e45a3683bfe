/*
 * Lets the user draw a signature on a DrawView sized from the screen width, and returns the
 * drawing to the caller. initialize builds the views in setupCanvas first, then restores the
 * drawing and the enabled flag, preferring saved instance state over the launching intent.
 * mblnEnabled decides whether the canvas is enabled and whether Save is shown, while hasDrawn
 * decides whether Save can be pressed. The draw listener sets mblnEnabled and refreshes the button
 * on each stroke. Back with a drawing asks whether to save, and onSaveInstanceState keeps the
 * uncompressed drawing across recreation.
 */
package com.lanvovel.forms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvovel.Global;
import com.lanvovel.widgets.DrawView;

import fargosystems.otg.R;

/**
 * Builds a signature canvas in code over f_blank. Save returns the drawing under EXTRA_BLOB with
 * result code RES_SIGNATURE_TAKEN.
 */
public class SignatureForm extends Form {

    /**
     * Key for the drawing bytes in the launching intent, the result intent and the saved state.
     */
    public static final String EXTRA_BLOB = "BLOB";
    /**
     * Key for the enabled flag; an intent without it leaves the canvas disabled and Save hidden.
     */
    public static final String EXTRA_ENABLED = "ENABLED";

    private DrawView mdvSignature = null;
    private Button mcmdSave       = null;
    private boolean mblnEnabled = false;

    @Override
    public void setupEventHandlers() {

    }

    @Override
    public void setContentView() {
        setContentView(R.layout.f_blank);
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        // setupCanvas must run first, because it creates mdvSignature and mcmdSave, which the rest
        // of this method and updateSaveButtonState use.
        setupCanvas();

        mdvSignature.setOnDrawListener(new DrawView.OnDrawListener() {
            @Override
            public void onDraw() {
                mblnEnabled = true;
                updateSaveButtonState();
            }
        });

        if (mdvSignature != null) {
            // Saved state wins over the intent. A saved blob exists only if something had been
            // drawn, so hasDrawn is restored along with it.
            if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_BLOB)) {
                mdvSignature.setBlob(savedInstanceState.getByteArray(EXTRA_BLOB));
                mdvSignature.setHasDrawn(true);
            } else {
                // A blob from the intent is shown without calling setHasDrawn here.
                if (getIntent().hasExtra(EXTRA_BLOB))
                    mdvSignature.setBlob(getIntent().getByteArrayExtra(EXTRA_BLOB));
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_ENABLED)) {
                mblnEnabled = savedInstanceState.getBoolean(EXTRA_ENABLED);
            } else {
                if (getIntent().hasExtra(EXTRA_ENABLED))
                    mblnEnabled = getIntent().getBooleanExtra(EXTRA_ENABLED, false);
            }
            // Applied after the restore, so a recreated form keeps the flag it had rather than the
            // false value used in setupCanvas.
            mdvSignature.setEnabled(mblnEnabled);
        }
        updateSaveButtonState();
    }

    private void updateSaveButtonState() {
        // Enabled follows whether anything is drawn, and visibility follows mblnEnabled, so a
        // disabled signature shows no Save button at all.
        if (mdvSignature.hasDrawn()) mcmdSave.setEnabled(true);
        else
            mcmdSave.setEnabled(false);
        if (mblnEnabled) mcmdSave.setVisibility(View.VISIBLE);
        else
            mcmdSave.setVisibility(View.GONE);
    }

    private void setupCanvas() {
        LinearLayout linMain = (LinearLayout) findViewById(R.id.lin_blank_main);

        if (linMain != null) {
            int width = getScreenWidth();
            // The block is 3:2. A 720 px width gives a height of 480, of which 75 go to the
            // caption and 405 to the canvas.
            int height = (int)(width * 0.6666667f);

            TextView lblCaption = new TextView(this);
            LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(width, height);
            prms.setMargins(0,0,0,0);
            // The caption's height is overridden to 75 px, the same amount subtracted from the
            // canvas height below.
            prms.height = 75;
            lblCaption.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            lblCaption.setLayoutParams(prms);
            lblCaption.setEnabled(true);
            lblCaption.setBackgroundColor(Color.WHITE);
            lblCaption.setText(R.string.SIGN_HERE);

            mdvSignature = new DrawView(this);
            prms = new LinearLayout.LayoutParams(width, height-75);
            prms.setMargins(0, 0, 0, 0);
            mdvSignature.setLayoutParams(prms);
            mdvSignature.setEnabled(mblnEnabled);
            mcmdSave = new Button(this);
            prms = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            prms.setMargins(0, 20, 0, 0);
            mcmdSave.setLayoutParams(prms);
            mcmdSave.setText(getString(R.string.Save));
            mcmdSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveAndQuit();
                }
            });
            // Views from f_blank are removed, so the layout holds only the caption, canvas and
            // Save, stacked in that order.
            linMain.removeAllViews();
            linMain.setGravity(Gravity.CENTER);
            linMain.addView(lblCaption);
            linMain.addView(mdvSignature);
            linMain.addView(mcmdSave);
        }
    }

    // Width of the display in its natural orientation; 0 if unknown
    @SuppressWarnings("deprecation")
    private int getScreenWidth() {
        Display display = getWindowManager().getDefaultDisplay();

        // With no display the width is 0, which makes the caption, canvas and button 0 px wide.
        if (display == null) return 0;

        // Rotations 90 and 270 swap the reported sides, so the height is returned there as the
        // natural width.
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                return display.getWidth();
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return display.getHeight();
            default:
                return 0;
        }
    }

    @Override
    public void onBackPressed() {
        // Without a drawing, back closes at once with no result set. With one, Yes saves, No
        // discards, and Cancel keeps the form open.
        if (mdvSignature != null && mdvSignature.hasDrawn()) {
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.Signature))
                .setMessage(getString(R.string.Signature_has_changed_Do_you_want_to_save_changes_))
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveAndQuit();
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNeutralButton(R.string.Cancel, null)
                .show();
        }
        else
            finish();
    }

    private void saveAndQuit() {
        Intent i = new Intent();
        // The result carries getBlob, whereas the saved instance state carries
        // getBlobUncompressed.
        i.putExtra(EXTRA_BLOB, mdvSignature.getBlob());
        setResult(Global.RES_SIGNATURE_TAKEN, i);
        finish();
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        // The enabled flag is always saved and the drawing only when one exists, which is what the
        // restore in initialize checks for.
        if (mdvSignature != null && mdvSignature.hasDrawn()) savedInstanceState.putByteArray(EXTRA_BLOB, mdvSignature.getBlobUncompressed());
        savedInstanceState.putBoolean(EXTRA_ENABLED, mblnEnabled);
    }
}
