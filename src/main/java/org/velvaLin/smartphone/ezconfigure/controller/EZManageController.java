/*
 * Offers two ezLINQ tools. The set-up entry simply opens the set-up wizard screen. The diagnostic
 * entry first resets the shared state in EZConfigureService and then opens the intro screen.
 */
package org.velvaLin.smartphone.ezconfigure.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;

/**
 * Root of the ezLINQ screens, opened by the More tab and by backToMain: starts the set-up wizard
 * list, or the diagnostics, which first find the box by its QR code.
 */
public class EZManageController extends BaseEZController {

    private View mSetup;
    private View mDiagnostic;

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSetup = findViewById(R.id.ez_manage_controller_setup);
        mDiagnostic = findViewById(R.id.ez_manage_controller_diagnostic);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, or its findViewById calls return null and setting
        // the listeners below fails.
        setContentView(R.layout.ez_manage_controller);
        init();

        mSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the service's wizard type and configure item as they are.
                startActivity(new Intent(EZManageController.this, EZManageSetupWizardController.class));
            }
        });

        mDiagnostic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("Will run the diagnostics");
                // A fresh configure item drops any device, access data or MAC address left from an
                // earlier flow, and the wizard type then tells the shared EZ screens which flow
                // they serve.
                EZConfigureService.getInstance().mConfigureItem = new EZConfigureItem();
                EZConfigureService.getInstance().mWizardType = EZConfigureService.SetupWizardType.SetupWizard_Diagnostic;
                startActivity(new Intent(EZManageController.this, EZIntroController.class));
            }
        });
    }
}
