/*
 * Shows the chosen device's phone number and the box's MAC address, then runs two box requests in
 * order through EZConfigureService: a login with the box's admin account and, from the login
 * callback, the SIP configuration. A failure reported with an alert offers a retry, which starts
 * again from the login, or a cancel, which disconnects and returns to the root screen.
 */
package org.velvaLin.smartphone.ezconfigure.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;

/**
 * Pushes the chosen device's SIP account (user, password and domain from the configure item) to
 * the box: logs in, configures it, then shows EZConfiguredController.
 */
public class EZSipConfigController extends BaseEZController {

    private TextView mPhone;
    private TextView mMac;

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mPhone = findViewById(R.id.ez_sip_config_controller_phone);
        mMac = findViewById(R.id.ez_sip_config_controller_mac);

        if (EZConfigureService.getInstance().mWizardType == EZConfigureService.SetupWizardType.SetupWizard_firstTime) {
            setTitle("Step 1: VoIP Phone Service");
        } else {
            setTitle("VoIP Phone Service");
        }
        // Both values come from the shared configure item, which must already hold a device item
        // and a MAC address when this screen opens.
        mPhone.setText(EZConfigureService.getInstance().mConfigureItem.getDeviceItem().getPhone());
        mMac.setText(EZConfigureService.getInstance().mConfigureItem.getMacAddress());

        // Set before onResume, which would otherwise log in a second time.
        mAutocheckEnabled = false;
        // Callbacks reach whichever delegate the service holds when they run, so this screen takes
        // them over from the previous one.
        EZConfigureService.getInstance().setDelegate(this);
        login();
    }

    private void login() {
        // The service joins the box's Wi-Fi first when the phone is on another network.
        EZConfigureService.getInstance().loginWithUsername(EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdmin(),
                EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdminPassword());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the WiFi settings after the "Can't connect" dialog.
        if (mAutocheckEnabled) {
            Logger.log("Autocheck is enabled. Will try to login again.");
            login();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_sip_config_controller);
        init();
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag keeps onResume from logging in again, and the disconnect is queued
        // behind any box command still running.
        mAutocheckEnabled = false;
        EZConfigureService.getInstance().disconnect();
        backToMain();
    }

    @Override
    public void onEZConfigurationSuccessLogin() {
        // Cleared so that a later onResume doesn't log in again after this success.
        mAutocheckEnabled = false;
        EZConfigureItem item = EZConfigureService.getInstance().mConfigureItem;
        // Success also marks this box and device for activation in the service.
        EZConfigureService.getInstance().configureSipWithUsername(item.getSipUsername(), item.getSipPassword(), item.getSipDomain());
    }

    @Override
    public void onEZConfigurationSuccessConfigureSip() {
        startActivity(new Intent(EZSipConfigController.this, EZConfiguredController.class));
    }

    @Override
    public void onEZConfigurationDidFailed(EZConfigureService.EZConfigurationType type, String message, boolean showAlert) {
        if (showAlert) {
            new AlertController(EZSipConfigController.this).show(false, "Oops...", message, "Try again", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retries from the login even when the SIP step failed, since only a login
                    // callback starts that step.
                    login();
                }
            }, "Cancel", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel takes the same path as the back key.
                    onBackPressed();
                }
            });
        }
    }
}
