package org.velvaLin.smartphone.ezconfigure.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.model.EZCurrentSettingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZHardwareAccessItem;
import org.velvaLin.smartphone.ezconfigure.model.EZLinkWifiItem;
import org.velvaLin.smartphone.ezconfigure.model.EZPingItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.provisioning.model.DeviceItem;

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
        setContentView(R.layout.ez_manage_controller);
        init();

        mSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EZManageController.this, EZManageSetupWizardController.class));
            }
        });

        mDiagnostic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("Will run the diagnostics");
                EZConfigureService.getInstance().mConfigureItem = new EZConfigureItem();
                EZConfigureService.getInstance().mWizardType = EZConfigureService.SetupWizardType.SetupWizard_Diagnostic;
                startActivity(new Intent(EZManageController.this, EZIntroController.class));
            }
        });
    }

    @Override
    public void onEZconfigurationRequestDidStart(EZConfigureService.EZConfigurationType type) {

    }

    @Override
    public void onEZconfigurationRequestDidFinish(EZConfigureService.EZConfigurationType type) {

    }

    @Override
    public void onEZconfigurationProgressUpdate(String progress) {

    }

    @Override
    public void onEZConfigurationSuccessLogin() {

    }

    @Override
    public void onEZConfigurationWifiAvailable(List<EZLinkWifiItem> items) {

    }

    @Override
    public void onEZConfigurationSuccessConfigureWifi() {

    }

    @Override
    public void onEZConfigurationSuccessConfigureSip() {

    }

    @Override
    public void onEZConfigurationSuccessConfigureSSID() {

    }

    @Override
    public void onEZConfigurationAdvaceOptionsAvailable(EZConfigureItem item) {

    }

    @Override
    public void onEZConfigurationPingAvailable(EZPingItem item) {

    }

    @Override
    public void onEZConfigurationDeviceListAvailable(List<DeviceItem> items) {

    }

    @Override
    public void onEZConfigurationCurrentSettingsAvailable(EZCurrentSettingItem item) {

    }

    @Override
    public void onEZConfigurationHardwareAccessAvailable(EZHardwareAccessItem item) {

    }

    @Override
    public void onEZConfigurationDidFailed(EZConfigureService.EZConfigurationType type, String message, boolean showAlert) {

    }
}
