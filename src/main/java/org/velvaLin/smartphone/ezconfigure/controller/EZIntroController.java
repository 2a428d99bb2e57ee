package org.velvaLin.smartphone.ezconfigure.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.model.EZCurrentSettingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZHardwareAccessItem;
import org.velvaLin.smartphone.ezconfigure.model.EZLinkWifiItem;
import org.velvaLin.smartphone.ezconfigure.model.EZPingItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.provisioning.model.DeviceItem;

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
            default:
                purpose = "set up its VoIP Phone Service";
                break;
        }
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
                startActivity(new Intent(EZIntroController.this, EZQRScanController.class));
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
