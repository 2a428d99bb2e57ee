package org.velvaLin.smartphone.ezconfigure.controller;

import android.os.Bundle;
import android.view.View;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;

/**
 * Step 2 of the first-time set-up over a cable: tells the user to plug the modem into the box's
 * INTERNET port; Finish sets the box's uplink to that port, reboots the box and goes back to the
 * ezLINQ menu.
 */
public class EZEthernetConfigController extends BaseEZController {

    private View mFinish;

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mFinish = findViewById(R.id.ez_ethernet_config_controller_finish);

        if (EZConfigureService.getInstance().mWizardType == EZConfigureService.SetupWizardType.SetupWizard_firstTime) {
            setTitle("Step 2: Ethernet");
        } else {
            setTitle("Ethernet");
        }
        // Starts off, so the first onResume does not log in on its own.
        mAutocheckEnabled = false;
    }

    private void login() {
        // Logs in with the box's admin credentials taken from the scanned configure item.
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
        setContentView(R.layout.ez_ethernet_config_controller);
        init();

        mFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("Will set the ethernet uplink");
                // The uplink is set only after the login succeeds, in
                // onEZConfigurationSuccessLogin.
                login();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Cleared so a later onResume does not log in again.
        mAutocheckEnabled = false;
        backToMain();
    }

    @Override
    public void onEZConfigurationSuccessLogin() {
        // Cleared so a later onResume does not start a second login.
        mAutocheckEnabled = false;
        EZConfigureService.getInstance().configureEthernet();
    }

    @Override
    public void onEZConfigurationSuccessConfigureWifi() {
        // Reboot goes out before the session ends.
        EZConfigureService.getInstance().reboot();
        EZConfigureService.getInstance().disconnect();
        // Back to the main menu only after the reboot and the disconnect.
        backToMain();
    }

    @Override
    public void onEZConfigurationDidFailed(EZConfigureService.EZConfigurationType type, String message, boolean showAlert) {
        // A failure with showAlert false leaves the screen unchanged, and the user can tap Finish
        // again.
        if (showAlert) {
            showOkDialog("Oops...", message);
        }
    }
}
