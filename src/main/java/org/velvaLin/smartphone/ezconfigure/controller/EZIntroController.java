/*
 * Explains how to prepare the ezLINQ, with wording chosen from the wizard type picked earlier and
 * held in EZConfigureService, then opens the QR scan screen that identifies the box.
 */
package org.velvaLin.smartphone.ezconfigure.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;

/**
 * Tells the user how to ready the box for the chosen wizard, then opens the QR scan that finds it.
 */
public class EZIntroController extends BaseEZController {

    private TextView mText;
    private View mContinue;

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mText = findViewById(R.id.ez_intro_controller_text);
        mContinue = findViewById(R.id.ez_intro_controller_continue);

        String purpose;
        // Each wizard type gets the phrase that completes the instructions below.
        switch (EZConfigureService.getInstance().mWizardType) {
            case SetupWizard_wifiNetwork:
                purpose = "connect it to your WiFi network";
                break;
            case SetupWizard_View:
                purpose = "show its current settings";
                break;
            case SetupWizard_RouterMode:
                purpose = "set up its router mode";
                break;
            case SetupWizard_Diagnostic:
                purpose = "run its diagnostics";
                break;
            // The first-time set-up and any type not listed above use the VoIP service wording.
            default:
                purpose = "set up its VoIP Phone Service";
                break;
        }
        // The chosen phrase fills the %s, e.g. "...to run its diagnostics." for the diagnostic
        // wizard.
        mText.setText(String.format("Plug in your ezLINQ and wait until its light stays on. Keep this phone near it: the app joins the ezLINQ's own WiFi to %s.\n\nNext, scan the QR code on the bottom of the ezLINQ, or type its MAC address.", purpose));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_intro_controller);
        init();

        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan screen continues the same wizard; this screen stays on the back stack.
                startActivity(new Intent(EZIntroController.this, EZQRScanController.class));
            }
        });
    }
}
