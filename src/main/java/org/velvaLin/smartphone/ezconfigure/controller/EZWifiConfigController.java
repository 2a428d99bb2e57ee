/*
 * Runs the Wi-Fi step of the setup wizard. On start it logs into the device with the stored admin
 * credentials, and each successful login asks the shared EZConfigureService for the device's Wi-Fi
 * networks, which fill a one-section list. Tapping a network saves it as the selected item and
 * asks the service to configure it, asking for a password first when the network is protected. The
 * service answers through the delegate callbacks, and those that touch views or the list wrap the
 * work in runOnUiThread. Success opens the router-mode SSID screen or the configured screen, a
 * shown failure offers to retry the login, and a failed reconnect sends the user to the system
 * Wi-Fi settings; the autocheck flags decide what onResume does on return.
 */
package org.velvaLin.smartphone.ezconfigure.controller;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.alert.controller.AlertPasswordController;
import org.velvaLin.smartphone.alert.controller.AlertPasswordControllerDelegate;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.controller.cell.EmptyCell;
import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.ezconfigure.controller.cell.EZWifiConfigCell;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.model.EZCurrentSettingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZHardwareAccessItem;
import org.velvaLin.smartphone.ezconfigure.model.EZLinkWifiItem;
import org.velvaLin.smartphone.ezconfigure.model.EZPingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZShareSSIDItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.provisioning.model.DeviceItem;

public class EZWifiConfigController extends BaseEZController implements RecycleAdapterDelegate {
    /**
     * The adapter calls back into this class, its delegate, for section and row counts, view
     * types, binding and clicks.
     */
    protected RecycleAdapter mAdapter;
    /**
     * Null until the first network list arrives, which shows no rows at all. An empty list shows
     * one "no SSIDs" placeholder row instead.
     */
    private List<EZLinkWifiItem> mItems;

    /**
     * Set only after a failed reconnect sends the user to the system Wi-Fi settings, and cleared
     * by onResume the first time it acts on it.
     */
    private boolean mAutocheckContinueEnabled;

    private SwipeRefreshLayout mRefreshLayout;

    /**
     * True while a swipe-to-refresh login is running, so the start callback leaves the progress
     * overlay hidden and the swipe spinner is the only indicator. The finish callback resets it.
     */
    private boolean mRefreshingManually;

    protected RecyclerView mRecyclerView;


    @Override
    protected void init() {
        mItems = null;
        mRefreshLayout = findViewById(R.id.ez_wifi_config_controller_refresh);
        mRecyclerView = findViewById(R.id.ez_wifi_config_controller_recyclerview);
        mAdapter = new RecycleAdapter(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        mAutocheckEnabled = false;
        mAutocheckContinueEnabled = false;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Registering as the delegate comes before the login calls below so that their results can
        // reach this screen.
        EZConfigureService.getInstance().setDelegate(this);
        // All three wizard types log in with the same stored admin credentials. First-time setup
        // also clears the first-time-configured flag, which the Wi-Fi success callback sets again.
        // Any other wizard type starts no login here, so the list stays empty until a swipe
        // refresh.
        if (EZConfigureService.getInstance().mWizardType == EZConfigureService.SetupWizardType.SetupWizard_wifiNetwork) {
            Logger.log("Will try to setup the network first before talking to the device.....");
            EZConfigureService.getInstance().loginWithUsername(EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdmin(),
                    EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdminPassword());
        } else if (EZConfigureService.getInstance().mWizardType == EZConfigureService.SetupWizardType.SetupWizard_firstTime) {
            EZConfigureService.getInstance().mConfigureItem.setIsFirstTimeWifiConfigured(false);
            EZConfigureService.getInstance().loginWithUsername(EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdmin(),
                    EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdminPassword());
        } else if (EZConfigureService.getInstance().mWizardType == EZConfigureService.SetupWizardType.SetupWizard_RouterMode) {
            EZConfigureService.getInstance().loginWithUsername(EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdmin(),
                    EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdminPassword());
        }
        // View type 0 is a network row and 1 the empty placeholder. These numbers must match what
        // getItemViewType returns.
        mAdapter.registerViewHolderLayout(0, EZWifiConfigCell.class, R.layout.ez_wifi_config_cell);
        mAdapter.registerViewHolderLayout(1, EmptyCell.class, R.layout.empty_cell);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs when the user returns to the screen, for example from the system Wi-Fi
        // settings. The autocheck flag repeats the login. The continue flag resumes the flow after
        // the user joined the network by hand, once. If both are set, the login branch wins.
        if (mAutocheckEnabled) {
            Logger.log("Autocheck is enabled. Will try to login again.");
            EZConfigureService.getInstance().loginWithUsername(EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdmin(),
                    EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdminPassword());
        } else if (mAutocheckContinueEnabled){
            Logger.log("Autocheck continue is enabled. Will try to continue with the pinging");
            mAutocheckContinueEnabled = false;
            EZConfigureService.getInstance().continueWifiConfigurationAfterUserConnectedManually();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_wifi_config_controller);
        // init must run after setContentView because it looks up the refresh layout and recycler
        // in that layout. It must also run before the listener below, which needs mRefreshLayout.
        init();
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.log("User will try to refresh manually...");
                // The flag is set before the login so that the start callback sees it and skips
                // the progress overlay.
                mRefreshingManually = true;
                EZConfigureService.getInstance().loginWithUsername(EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdmin(),
                        EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdminPassword());
            }
        });
    }

    @Override
    public void onEZconfigurationRequestDidStart(EZConfigureService.EZConfigurationType type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
                // Both indicators are cleared, because the finish callback cannot tell whether the
                // request came from a swipe.
                showProgress(false);
                mRefreshLayout.setRefreshing(false);
                mRefreshingManually = false;
            }
        });
    }

    @Override
    public void onEZconfigurationProgressUpdate(final String update) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgressInfo(update);
            }
        });
    }

    @Override
    public void onEZConfigurationSuccessLogin() {
        Logger.log("Wifi configuration delegate onEZConfigurationSuccessLogin");
        // A successful login only opens the flow. The network list comes back later through
        // onEZConfigurationWifiAvailable.
        EZConfigureService.getInstance().requestWifiNetworks();
    }

    @Override
    public void onEZConfigurationSuccessConfigureSSID() {

    }

    @Override
    public void onEZConfigurationSuccessConfigureSip() {

    }


    @Override
    public void onEZConfigurationSuccessConfigureWifi() {
        Logger.log("Wifi configuration delegate onEZConfigurationSuccessConfigureWifi");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Router mode goes on to the SSID step. Other wizard types are done with Wi-Fi, so
                // autocheck is turned off to stop onResume from logging in again. The item is then
                // marked as configured before the configured screen opens.
                if (EZConfigureService.getInstance().mWizardType == EZConfigureService.SetupWizardType.SetupWizard_RouterMode) {
                    startActivity(new Intent(EZWifiConfigController.this, EZRouterModeSSIDController.class));
                } else {
                    mAutocheckEnabled = false;
                    EZConfigureService.getInstance().mConfigureItem.setIsFirstTimeWifiConfigured(true);
                    startActivity(new Intent(EZWifiConfigController.this, EZConfiguredController.class));
                }
            }
        });
    }

    @Override
    public void onEZConfigurationCurrentSettingsAvailable(EZCurrentSettingItem item) {

    }

    @Override
    public void onEZConfigurationAdvanceOptionsAvailable(EZConfigureItem item) {

    }

    @Override
    public void onEZConfigurationDidFailed(EZConfigureService.EZConfigurationType type, final String message, final boolean display) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When display is false this callback shows nothing, and the user can still retry
                // by swiping down.
                if (display) {
                    new AlertController(EZWifiConfigController.this).show(false, "Oops...", message, "Try again", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Try again restarts from the login, which in turn reloads the network
                            // list.
                            EZConfigureService.getInstance().loginWithUsername(EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdmin(),
                                    EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdminPassword());
                        }
                    }, "Cancel", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onEZConfigurationPingAvailable(EZPingItem item) {

    }

    @Override
    public void onEZConfigurationWifiAvailable(final List<EZLinkWifiItem> wifis) {
        Logger.log("Finish searching for wifi's: %s", wifis);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null result keeps the current list on screen. An empty list replaces it and
                // shows the placeholder row.
                if (wifis != null) {
                    mItems = wifis;
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onEZConfigurationHardwareAccessAvailable(EZHardwareAccessItem item) {

    }

    @Override
    public void onEZConfigurationDeviceListAvailable(List<DeviceItem> list) {

    }

    @Override
    public void onEZConfigurationDidFailedToReConnectToSSID(final EZShareSSIDItem item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The alert has a single button, so the user can only go on to the system settings
                // from here.
                String message = EZConfigureService.getInstance().ssidManualConnectMessage();
                new AlertController(EZWifiConfigController.this).show(false, "Can't connect to ezLINQ!", message, "Copy password & Continue", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The password is copied only when the failure came with an item. The
                        // settings screen opens either way.
                        if (item != null) {
                            Logger.log("Just copied the text into the clipboard");
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("ssid_password", item.getPassword());
                            clipboard.setPrimaryClip(clip);
                        }
                        // Autocheck is turned off because onResume checks it first. If it stayed
                        // on, returning from settings would log in again and never reach the
                        // continue path.
                        mAutocheckEnabled = false;
                        mAutocheckContinueEnabled = true;
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                }, null, null);
            }
        });
    }


    @Override
    public int getSectionCount() {
        // Only one section is used, and it has no header, so adapter positions map straight onto
        // mItems.
        return 1;
    }

    @Override
    public int getItemCount(int section) {
        // For example, null gives 0 rows, an empty list gives 1 placeholder row, and 3 networks
        // give 3 rows.
        if (mItems == null) {
            return 0;
        }
        if (mItems.size() == 0) {
            return 1;
        }
        return mItems.size();
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return 0;
    }

    @Override
    public boolean isSectionHeaderDisplayed(int section) {
        return false;
    }

    @Override
    public int getItemViewType(int section, int position) {
        // This must agree with getItemCount: when the list is empty, the single row at position 0
        // is type 1.
        if (mItems != null && mItems.size() > 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int position) {
        EZLinkWifiItem item ;
        if (mItems != null && mItems.size() > 0) {
            // position indexes mItems directly because the only section has no header.
            item  = mItems.get(position);
            EZWifiConfigCell cell = (EZWifiConfigCell)holder;
            cell.mName.setText(item.getName());
            cell.setSignal(item.getSignal());
            cell.setSecured(item.isProtected());
        } else {
            EmptyCell cell = (EmptyCell)holder;
            cell.mTitle.setText(R.string.string_you_have_no_ssids);
            // The subtitle points the user to swipe refresh, which is the way to retry the login
            // from this screen.
            cell.setSubtitle("Swipe down to refresh", true);
        }
    }

    @Override
    public void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {

    }

    @Override
    public void onItemClicked(int section, int position) {
        // The "no SSIDs" row has no network behind it.
        if (mItems.size() == 0) {
            return;
        }
        // Open networks are configured right away. Protected ones wait until the password dialog
        // reports a password.
        final EZLinkWifiItem item = mItems.get(position);
        if (item.isProtected()) {
            new AlertPasswordController(this).show(false, item.getName(), "Please enter the password for the secure network.", "OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK and Cancel only dismiss the keyboard here. The configuration starts from
                    // onAlertPasswordControllerFinished below.
                    dismissKeyboard();
                }
            }, "Cancel", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissKeyboard();
                }
            }, "", new AlertPasswordControllerDelegate() {
                @Override
                public boolean onAlertPasswordControllerRequired() {
                    return true;
                }

                @Override
                public void onAlertPasswordControllerFinished(String password) {
                    Logger.log("User just entered the password for network: %s", item.getName());
                    // The password is stored on the network item itself. That item is then saved
                    // as the selected one and passed to the service, so the password travels with
                    // it.
                    item.setPassword(password);
                    EZConfigureService.getInstance().mConfigureItem.setSelectedWifiItem(item);
                    EZConfigureService.getInstance().configureWifiNetworkWith(item);
                }
            });
        } else{
            EZConfigureService.getInstance().mConfigureItem.setSelectedWifiItem(item);
            EZConfigureService.getInstance().configureWifiNetworkWith(item);
        }
    }

    @Override
    public void onItemLongClicked(int section, int position) {

    }

    @Override
    public void onHeaderClicked(int section) {

    }

    @Override
    public void onBackPressed() {
        // Clearing autocheck before going back to the main screen stops a later onResume from
        // starting another login.
        mAutocheckEnabled = false;
        backToMain();
    }
}
