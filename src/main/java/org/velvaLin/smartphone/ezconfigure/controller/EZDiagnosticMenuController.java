package org.velvaLin.smartphone.ezconfigure.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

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
        EZConfigureService.getInstance().disconnect();
        backToMain();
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
