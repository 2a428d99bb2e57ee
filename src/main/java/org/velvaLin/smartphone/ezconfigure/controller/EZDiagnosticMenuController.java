/*
 * Menu of diagnostics for the ezLINQ the user scanned: one entry opens the basic info screen, the
 * other a ping test of its internet connection. Leaving with back ends the session with the box.
 */
package org.velvaLin.smartphone.ezconfigure.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;

/**
 * Diagnostics for the scanned box: its basic info, or a ping test of its internet connection.
 */
public class EZDiagnosticMenuController extends BaseEZController {

    private View mBasicInfo;
    private View mPing;

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mBasicInfo = findViewById(R.id.ez_diagnostic_menu_controller_basic_info);
        mPing = findViewById(R.id.ez_diagnostic_menu_controller_ping);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_diagnostic_menu_controller);
        init();

        // Listeners are attached after init, which is where the two views are found.
        mBasicInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EZDiagnosticMenuController.this, EZBasicInfoController.class));
            }
        });

        mPing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EZDiagnosticMenuController.this, EZPingController.class));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes the connection to the box and returns through backToMain instead of to the
        // previous screen.
        EZConfigureService.getInstance().disconnect();
        backToMain();
    }
}
