/*
 * Lets the user edit the network name, password, security mode and WPA algorithm, then saves them
 * through the EZConfigureService singleton. init registers this screen as the service delegate and
 * logs in with the stored admin credentials, and a successful login asks for the current settings,
 * which then fill the form. Save checks the two text fields, wraps all four values in an
 * EZShareSSIDItem and sends it with configureSSIDWithSSID. On success the device is told to
 * reboot, the service disconnects, and the alert's OK button restarts the app at the tab screen.
 * Pull-to-refresh, onResume with autocheck on, and the failure alert's retry all repeat the same
 * login.
 */
package org.velvaLin.smartphone.ezconfigure.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.alert.controller.AlertPickerController;
import org.velvaLin.smartphone.alert.controller.AlertPickerControllerDelegate;
import org.velvaLin.smartphone.common.adapter.TabAdapter;
import org.velvaLin.smartphone.common.controller.TabController;
import org.velvaLin.smartphone.common.controller.WebviewController;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.model.EZCurrentSettingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZHardwareAccessItem;
import org.velvaLin.smartphone.ezconfigure.model.EZLinkWifiItem;
import org.velvaLin.smartphone.ezconfigure.model.EZPingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZShareSSIDItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.provisioning.model.DeviceItem;

public class EZRouterModeSSIDWiFiChangeController extends BaseEZController {
    /**
     * Both info icons open this same page in the in-app web view.
     */
    private static final String INFO_URL = "https://helpdeskgeek.com/networking/what-is-the-difference-between-wpa-and-wep-wireless-security-encryption/";

    /**
     * Holds two things in turn: the settings read from the device, then the item built on save.
     * The success message reads the SSID from it, so it shows the name that was just sent.
     */
    private EZShareSSIDItem mSSIDItem;
    private EditText mSSID;
    private EditText mPassword;
    private TextView mSecurity;
    private TextView mWPA;
    private View mButton;
    /**
     * Set only by pull-to-refresh, so the refresh spinner shows instead of the progress overlay;
     * cleared when the request finishes.
     */
    private boolean mRefreshingManually;
    private SwipeRefreshLayout mRefreshLayout;
    private ImageView mSecurityInfo;
    private ImageView mWPAInfo;

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRefreshLayout = findViewById(R.id.ez_router_mode_ssid_wifi_change_controller_refresh);
        mSSID = findViewById(R.id.ez_router_mode_ssid_wifi_change_controller_ssid);
        mPassword = findViewById(R.id.ez_router_mode_ssid_wifi_change_controller_password);
        mSecurity = findViewById(R.id.ez_router_mode_ssid_wifi_change_controller_security);
        mWPA = findViewById(R.id.ez_router_mode_ssid_wifi_change_controller_wpa);
        mButton = findViewById(R.id.ez_router_mode_ssid_wifi_change_controller_save);
        mSecurityInfo = findViewById(R.id.ez_router_mode_ssid_wifi_change_controller_security_info);
        mWPAInfo = findViewById(R.id.ez_router_mode_ssid_wifi_change_controller_wpa_info);

        // Cleared here so that the onResume that follows creation does not log in a second time,
        // since init has already started a login.
        mAutocheckEnabled = false;

        // The delegate must be set before the login, or the login result would go to whichever
        // screen was registered before.
        EZConfigureService.getInstance().setDelegate(this);
        EZConfigureService.getInstance().loginWithUsername(EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdmin(), EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdminPassword());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared in init and on a successful login, so this relogin happens only when
        // something else turned autocheck back on.
        if (mAutocheckEnabled) {
            Logger.log("Autocheck is enabled. Will try to login again.");
            EZConfigureService.getInstance().loginWithUsername(EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdmin(), EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdminPassword());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_router_mode_ssid_wifi_change_controller);

        init();

        mSecurity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EZRouterModeSSIDWiFiChangeController.this.pickSecurity();
            }
        });

        mWPA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EZRouterModeSSIDWiFiChangeController.this.pickWPA();
            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("Will handle the router mode save");

                // Nothing is sent unless both text fields are filled; the security and WPA values
                // are taken as the labels currently show them.
                if (EZRouterModeSSIDWiFiChangeController.this.validateSave()) {

                    mSSIDItem = new EZShareSSIDItem(mSSID.getText().toString(), mPassword.getText().toString(), mSecurity.getText().toString(),
                            mWPA.getText().toString());

                    // The result comes back through onEZConfigurationSuccessConfigureSSID or
                    // onEZConfigurationDidFailed.
                    EZConfigureService.getInstance().configureSSIDWithSSID(mSSIDItem);
                }
            }
        });

        mSecurityInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebviewController.startActivity(EZRouterModeSSIDWiFiChangeController.this, INFO_URL);
            }
        });

        mWPAInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebviewController.startActivity(EZRouterModeSSIDWiFiChangeController.this, INFO_URL);
            }
        });

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.log("User will try to refresh manually...");

                // Set before the login so that onEZconfigurationRequestDidStart skips the progress
                // overlay while the swipe spinner is showing.
                mRefreshingManually = true;
                EZConfigureService.getInstance().loginWithUsername(EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdmin(), EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdminPassword());
            }
        });
    }

    /**
     * Returns true only when neither field is empty. A password is required whatever security mode
     * is chosen.
     */
    private boolean validateSave() {
        boolean result = true;

        // Old errors are cleared first, so a field fixed since the last attempt no longer shows
        // its message.
        mSSID.setError(null);
        mPassword.setError(null);

        // Both fields are checked without returning early, so an empty name and an empty password
        // are flagged together.
        if (StrUtils.isNullOrEmpty(mSSID.getText().toString())) {
            mSSID.setError("Required Field");
            result = false;
        }

        if (StrUtils.isNullOrEmpty(mPassword.getText().toString())) {
            mPassword.setError("Required Field");
            result = false;
        }

        return result;
    }

    private void pickSecurity() {
        Logger.log("Will select the secirity mode");

        // The label is set to the chosen entry's text exactly, and that text is what save sends as
        // the security mode.
        final String[] list = new String[]{"WPA2-PSK", "WPAPSKWPA2PSK", "WPA-PSK", "OPENWEB", "Disable"};

        AlertPickerController picker = new AlertPickerController(this);

        // The current label picks the preselected entry; a label not in the list gives index -1.
        picker.show(false, "Select Security Mode", list, getIndexFromValue(list, mSecurity.getText().toString()), new AlertPickerControllerDelegate() {
            @Override
            public void onAlertPickerControllerDidSelect(String item, int index) {
                Logger.log("Selected the following item: %s", item);
                mSecurity.setText(item);
            }

            @Override
            public void onAlertPickerControllerDidCanceled() {

            }
        });

    }

    private void pickWPA() {
        Logger.log("Will select the WPA Algorythm");

        // Same pattern as the security picker: the chosen text becomes the label and is sent on
        // save.
        final String[] list = new String[]{"TKIP", "AES", "TKIPAES"};

        AlertPickerController picker = new AlertPickerController(this);

        picker.show(false, "Select WPA Algorithm", list, getIndexFromValue(list, mWPA.getText().toString()), new AlertPickerControllerDelegate() {
            @Override
            public void onAlertPickerControllerDidSelect(String item, int index) {
                Logger.log("Selected the following item: %s", item);
                mWPA.setText(item);
            }

            @Override
            public void onAlertPickerControllerDidCanceled() {

            }
        });

    }

    /**
     * Case-insensitive linear search. For example, "aes" in {TKIP, AES, TKIPAES} matches at index
     * 1, and "CCMP" matches nothing and returns -1. The loop breaks on the first hit, so the
     * earliest match wins.
     */
    private int getIndexFromValue(String[] list, String value) {
        int result = -1;

        for (int i = 0; i < list.length; i++) {
            if (list[i].equalsIgnoreCase(value)) {
                result = i;
                break;
            }
        }

        return result;
    }

    @Override
    public void onEZconfigurationRequestDidStart(EZConfigureService.EZConfigurationType type) {
        // Each service callback that touches views posts through runOnUiThread, so the views
        // change on the UI thread whichever thread the service calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A manual refresh already shows the swipe spinner, so the overlay is shown only
                // for other requests.
                if (!mRefreshingManually) {
                    showProgress(true);
                }
            }
        });
    }

    @Override
    public void onEZconfigurationRequestDidFinish(EZConfigureService.EZConfigurationType type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both indicators are cleared whichever one was shown, and the manual flag is
                // reset so the next request shows the overlay again.
                showProgress(false);
                mRefreshLayout.setRefreshing(false);

                mRefreshingManually = false;
            }
        });
    }

    @Override
    public void onEZconfigurationProgressUpdate(final String info) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgressInfo(info);
            }
        });


    }

    @Override
    public void onEZConfigurationSuccessLogin() {
        Logger.log("Wifi configuration delegate onEZConfigurationSuccessLogin");

        // Autocheck is turned off after any successful login, so returning to the screen does not
        // log in again.
        mAutocheckEnabled = false;

        // Login leads to reading the settings; their result arrives in
        // onEZConfigurationCurrentSettingsAvailable.
        EZConfigureService.getInstance().requestCurrentSettings();
    }

    @Override
    public void onEZConfigurationSuccessConfigureWifi() {
        // Nothing here ro deal with
    }

    @Override
    public void onEZConfigurationSuccessConfigureSSID() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.log("Successfully Configured the SSID for the ezLINQ");

                // mSSIDItem here is the item built on save, so the message names the SSID that was
                // just configured.
                String msg = String.format("Successfully configured the SSID (%s). Device will restart now.", mSSIDItem.getSSID());

                new AlertController(EZRouterModeSSIDWiFiChangeController.this).show(false, "Success", msg, "OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.log("Will finish process here");

                        // NEW_TASK with CLEAR_TASK drops the whole back stack, so Back cannot
                        // return to the configuration screens after the reboot.
                        Intent intent = new Intent(EZRouterModeSSIDWiFiChangeController.this, TabController.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        Bundle bundle = new Bundle();
                        // Tells the tab screen to open with the More tab selected.
                        bundle.putInt(TabController.kTagSelectTabIndex, TabAdapter.TAB_MORE);
                        intent.putExtras(bundle);

                        startActivity(intent);
                    }
                }, null, null);

                // The reboot and disconnect are issued right after the alert appears, without
                // waiting for the user to press OK.
                EZConfigureService.getInstance().reboot();
                EZConfigureService.getInstance().disconnect();
            }
        });



    }

    @Override
    public void onEZConfigurationDidFailed(EZConfigureService.EZConfigurationType type, final String message, final boolean needAlert) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Failures with needAlert false are dropped silently; the progress state is
                // cleared separately by onEZconfigurationRequestDidFinish.
                if (needAlert) {
                    new AlertController(EZRouterModeSSIDWiFiChangeController.this).show(false, "Oops...", message, "Try again", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Try again starts the flow over from login, which leads to re-reading
                            // the settings rather than re-sending the save.
                            EZConfigureService.getInstance().loginWithUsername(EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdmin(), EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdminPassword());
                        }
                    }, "Cancel", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel goes through this screen's onBackPressed, which leads to
                            // backToMain.
                            EZRouterModeSSIDWiFiChangeController.this.onBackPressed();
                        }
                    });
                }
            }
        });


    }

    @Override
    public void onEZConfigurationHardwareAccessAvailable(EZHardwareAccessItem hardwareAccess) {
        // Nothing to deal here
    }

    @Override
    public void onEZConfigurationCurrentSettingsAvailable(final EZCurrentSettingItem settings) {
        Logger.log("Current settings available");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The settings may hold no share item. In that case the form keeps what it already
                // shows and mSSIDItem becomes null until the next save.
                mSSIDItem = settings.getShareSSID();

                if (mSSIDItem != null) {
                    // Apply the settings to the UI
                    mSSID.setText(mSSIDItem.getSSID());
                    mPassword.setText(mSSIDItem.getPassword());
                    mSecurity.setText(mSSIDItem.getSecurity());
                    mWPA.setText(mSSIDItem.getWPAAlgo());
                }
            }
        });

    }

    /**
     * Back always leaves through backToMain rather than popping this screen.
     */
    @Override
    public void onBackPressed() {
        backToMain();
    }

    @Override
    public void onEZConfigurationDeviceListAvailable(List<DeviceItem> list) {

    }

    @Override
    public void onEZConfigurationAdvanceOptionsAvailable(EZConfigureItem item) {

    }

    @Override
    public void onEZConfigurationWifiAvailable(List<EZLinkWifiItem> wifiList) {

    }

    @Override
    public void onEZConfigurationPingAvailable(EZPingItem ping) {

    }

    @Override
    public void onEZConfigurationSuccessConfigureSip() {

    }


}
