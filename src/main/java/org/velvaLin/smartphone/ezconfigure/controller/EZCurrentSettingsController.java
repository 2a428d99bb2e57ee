/*
 * Shows the VoIP and WiFi settings currently stored on the hardware and lets the user pick one to
 * reconfigure. On creation it registers itself as the configuration service's delegate and
 * requests the device list. When that list arrives it logs in with the saved hardware-access admin
 * credentials. A successful login requests the current settings, and their arrival picks the view
 * mode, refreshes the rows and disconnects. The adapter callbacks read mViewType, mCurrentSettings
 * and mItemsList to lay out zero, one or two sections of one cell each, and tapping a section's
 * header or cell sets the service's wizard type and opens the next screen.
 */
package org.velvaLin.smartphone.ezconfigure.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.ezconfigure.controller.cell.EZCurrentSettingsEmptyCell;
import org.velvaLin.smartphone.ezconfigure.controller.cell.EZCurrentSettingsHeaderCell;
import org.velvaLin.smartphone.ezconfigure.controller.cell.EZCurrentSettingsResetCell;
import org.velvaLin.smartphone.ezconfigure.controller.cell.EZCurrentSettingsWifiCell;
import org.velvaLin.smartphone.ezconfigure.controller.cell.EZDeviceListCell;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.model.EZCurrentSettingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZHardwareAccessItem;
import org.velvaLin.smartphone.ezconfigure.model.EZLinkWifiItem;
import org.velvaLin.smartphone.ezconfigure.model.EZPingItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.provisioning.model.DeviceItem;
import org.velvaLin.smartphone.provisioning.service.ProvisioningService;

/**
 * This controller will be responsible with displaying the initial current settings.
 * The user can pick up current settings and then configure either VoIP to another
 * account or Wifi to another network.
 */
public class EZCurrentSettingsController extends BaseEZController
        implements RecycleAdapterDelegate {
    /**
     * Cell view-type ids registered with the adapter in init; getItemViewType and
     * getSectionHeaderViewType return only these values, and the casts in the bind methods rely on
     * each id's pairing with its holder class.
     */
    private final static int CELL_TYPE_DEVICELIST = 0;
    private final static int CELL_TYPE_WIFISETTING = 1;
    private final static int CELL_TYPE_EMPTY = 2;
    private final static int CELL_TYPE_RESET = 3;
    private static final int CELL_TYPE_HEADER = 4;

    /**
     * Display modes held in mViewType: BLANK until the settings arrive (no sections), NORMAL for
     * the two-section VoIP/WiFi layout, and RESET for a single reset cell without headers.
     */
    private final static int VIEW_TYPE_NORMAL = 0;
    private final static int VIEW_TYPE_BLANK = 1;
    private final static int VIEW_TYPE_RESET = 2; // If the configured VoIP account is not in the device list

    protected RecycleAdapter mAdapter;
    protected RecyclerView mRecyclerView;

    /**
     * Devices from the last non-empty device-list callback; searched by SIP username both to
     * choose between NORMAL and RESET and to fill the VoIP cell.
     */
    private List<DeviceItem> mItemsList;
    /**
     * Null until the current settings arrive; the adapter callbacks dereference it only once
     * mViewType has left BLANK, and both are set in the same UI-thread step.
     */
    private EZCurrentSettingItem mCurrentSettings;
    private int mViewType;

    @Override
    protected void init() {
        // Setup the back button:
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starting in BLANK gives the list zero sections, so no cell is built while
        // mCurrentSettings is still null.
        mCurrentSettings = null;
        mViewType = VIEW_TYPE_BLANK;
        mRecyclerView = findViewById(R.id.ez_current_settings_controller_recycleview);

        // Create the adapter:
        mAdapter = new RecycleAdapter(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        // With the inherited flag cleared, the onResume that follows creation sends no login; the
        // first login is sent by the device-list callback instead.
        mAutocheckEnabled = false;

        // Setup delegate...
        EZConfigureService.getInstance().setDelegate(this);
        // Request device list to do everything else after that one is complete...
        EZConfigureService.getInstance().requestAvailableDevices();

        // Each cell type is paired with its holder class and layout; a holder built from one pair
        // is later cast to that same class in onBindViewHolder.
        mAdapter.registerViewHolderLayout(CELL_TYPE_DEVICELIST,
                EZDeviceListCell.class, R.layout.ez_device_list_cell);
        mAdapter.registerViewHolderLayout(CELL_TYPE_WIFISETTING,
                EZCurrentSettingsWifiCell.class, R.layout.ez_current_settings_wifi_cell);
        mAdapter.registerViewHolderLayout(CELL_TYPE_EMPTY,
                EZCurrentSettingsEmptyCell.class, R.layout.ez_current_settings_empty_cell);
        mAdapter.registerViewHolderLayout(CELL_TYPE_RESET,
                EZCurrentSettingsResetCell.class, R.layout.ez_current_settings_reset_cell);
        mAdapter.registerViewHolderLayout(CELL_TYPE_HEADER,
                EZCurrentSettingsHeaderCell.class,
                R.layout.ez_current_settings_header_cell);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the flag is set, resuming restarts the chain from the login step and skips the
        // device-list request, so mItemsList keeps the list from the earlier callback.
        if (mAutocheckEnabled) {
            Logger.log("Autocheck is enabled. Will try to login again.");
            // Send login request with the last used one:
            EZConfigureService.getInstance().loginWithUsername(
                    EZConfigureService.getInstance()
                            .mConfigureItem.getHardwareAccess().getAdmin(),
                    EZConfigureService.getInstance()
                            .mConfigureItem.getHardwareAccess().getAdminPassword());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_current_settings_controller);
        init();
    }

    private static final String kTagPayload_deviceinfobysip = "kTagPayload_deviceinfobysip";

    /**
     * Case-insensitive linear scan of mItemsList by SIP username; returns null when the list was
     * never filled or nothing matches, e.g. sip "1001" against usernames "1002" and "1003".
     */
    private DeviceItem getDeviceItemForSip(String sip) {
        if (mItemsList != null) {
            for (DeviceItem item : mItemsList) {
                if (item.getUsername().equalsIgnoreCase(sip)) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public void onEZconfigurationRequestDidStart(EZConfigureService.EZConfigurationType type) {
        // runOnUiThread applies the progress change on the UI thread whichever thread delivers the
        // service callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
            }
        });
    }

    @Override
    public void onEZconfigurationRequestDidFinish(EZConfigureService.EZConfigurationType type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
            }
        });
    }

    @Override
    public void onEZconfigurationProgressUpdate(final String update) {
        // The progress text is handed to the inherited progress display on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgressInfo(update);
            }
        });
    }

    @Override
    public void onEZConfigurationSuccessLogin() {
        // Second link of the chain: once logged in, the current settings are requested, and their
        // arrival is handled in onEZConfigurationCurrentSettingsAvailable.
        EZConfigureService.getInstance().requestCurrentSettings();
    }

    @Override
    public void onEZConfigurationSuccessConfigureSip() {
        // NO-OP
    }

    @Override
    public void onEZConfigurationSuccessConfigureWifi() {
        // NO-OP
    }

    @Override
    public void onEZConfigurationSuccessConfigureSSID() {
        // NO-OP;
    }

    @Override
    public void onEZConfigurationHardwareAccessAvailable(EZHardwareAccessItem hardwareAccessItem) {
        // NO-OP;
    }

    @Override
    public void onEZConfigurationWifiAvailable(List<EZLinkWifiItem> wifis) {
        // NO-OP; not needed.
    }

    @Override
    public void onEZConfigurationDeviceListAvailable(List<DeviceItem> deviceItemList) {
        Logger.log("Finished loading all the available devices: %s", deviceItemList);

        // A null or empty list stops the chain here: no login is sent, mViewType stays BLANK and
        // the screen shows no rows.
        if (deviceItemList != null && deviceItemList.size() > 0) {
            mItemsList = deviceItemList;
            // Try to login with the saved hardware access credentials:
            EZConfigureService.getInstance().loginWithUsername(
                    EZConfigureService.getInstance()
                            .mConfigureItem.getHardwareAccess().getAdmin(),
                    EZConfigureService.getInstance()
                            .mConfigureItem.getHardwareAccess().getAdminPassword());
        }
    }

    @Override
    public void onEZConfigurationDidFailed(final EZConfigureService.EZConfigurationType type,
                                           final String message,
                                           final boolean showAlert) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only failures flagged showAlert are shown. "Try again" repeats the login
                // with the saved credentials, and "Cancel" leaves through onBackPressed.
                if (showAlert) {
                    new AlertController(EZCurrentSettingsController.this).show(
                            false,
                            "Oops...",
                            message,
                            "Try again",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Retrying restarts from the login step, not from the
                                    // device-list request, so the stored mItemsList is reused.
                                    EZConfigureService.getInstance().loginWithUsername(
                                            EZConfigureService.getInstance()
                                                    .mConfigureItem.getHardwareAccess().getAdmin(),
                                            EZConfigureService.getInstance()
                                                    .mConfigureItem.getHardwareAccess().getAdminPassword());
                                }
                            },
                            "Cancel",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onBackPressed();
                                }
                            });
                }
            }
        });
    }

    @Override
    public void onEZConfigurationPingAvailable(EZPingItem ping) {
        // NO-OP; not needed.
    }

    @Override
    public void onEZConfigurationCurrentSettingsAvailable(final EZCurrentSettingItem result) {
        Logger.log("Finished loading the current settings: %s", result);

        // done with this step
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The settings have arrived, so a later resume sends no new login.
                mAutocheckEnabled = false;
                mCurrentSettings = result;

                // RESET is chosen only when a SIP account is set and no listed device has that
                // username. For example, sip "1001" with devices "1002" and "1003" gives RESET,
                // while a null or empty sip gives NORMAL with an empty VoIP cell.
                if (!StrUtils.isNullOrEmpty(result.getSip())
                        && getDeviceItemForSip(result.getSip()) == null) {
                    mViewType = VIEW_TYPE_RESET;
                } else {
                    mViewType = VIEW_TYPE_NORMAL;
                }
                // Rebuilds every row; the adapter asks getSectionCount, getItemCount and the
                // view-type methods again under the new mode.
                mAdapter.notifyDataSetChanged();

                // Request disconnection
                EZConfigureService.getInstance().disconnect();
            }
        });
    }

    @Override
    public void onEZConfigurationAdvanceOptionsAvailable(EZConfigureItem configureItem) {
        // NO-OP; not needed.
    }

    @Override
    public int getItemViewType(int sectionIndex, int itemIndex) {
        // In RESET every cell is the reset cell, whatever the section.
        if (mViewType == VIEW_TYPE_RESET) {
            return CELL_TYPE_RESET;
        }
        // Section 0 is VoIP and section 1 is WiFi; each one falls back to the empty cell when its
        // value is null or empty.
        if (sectionIndex == 0) {
            if (StrUtils.isNullOrEmpty(mCurrentSettings.getSip())) {
                return CELL_TYPE_EMPTY;
            } else {
                return CELL_TYPE_DEVICELIST;
            }
        } else {
            if (StrUtils.isNullOrEmpty(mCurrentSettings.getWifi())) {
                return CELL_TYPE_EMPTY;
            } else {
                return CELL_TYPE_WIFISETTING;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int sectionIndex, int itemIndex) {
        // The reset cell takes no data, so nothing is bound.
        if (mViewType == VIEW_TYPE_RESET) {
            return;
        }
        if (sectionIndex == 0) {
            if (StrUtils.isNullOrEmpty(mCurrentSettings.getSip())) {
                EZCurrentSettingsEmptyCell cell =
                        (EZCurrentSettingsEmptyCell) holder;
                cell.mTitle.setText("No VoIP configured");
            } else {
                // item cannot be null here: a non-empty SIP with no matching device would have set
                // RESET, which returns above.
                DeviceItem item = getDeviceItemForSip(mCurrentSettings.getSip());
                EZDeviceListCell cell =
                        (EZDeviceListCell) holder;
                cell.mPhone.setText(item.getPhone());
                cell.mAlias.setText(item.getAlias());
                // The plan icon is picked from the device's group through
                // ProvisioningService.getImageForGroup.
                cell.mPlanImage.setImageDrawable(getResources().getDrawable(
                        ProvisioningService.getImageForGroup(item.getGroup())));
                cell.mPlan.setText(item.getName());
            }
        } else if (sectionIndex == 1) {
            if (StrUtils.isNullOrEmpty(mCurrentSettings.getWifi())) {
                EZCurrentSettingsEmptyCell cell =
                        (EZCurrentSettingsEmptyCell) holder;
                cell.mTitle.setText("No WiFi configured");
            } else {
                EZCurrentSettingsWifiCell cell =
                        (EZCurrentSettingsWifiCell) holder;
                cell.mName.setText(mCurrentSettings.getWifi());
            }
        }
    }

    @Override
    public void onHeaderClicked(int sectionIndex) {
        // A header tap and a cell tap in the same section lead to the same action.
        handleConfigureForSection(sectionIndex);
    }

    @Override
    public void onItemClicked(int sectionIndex, int itemIndex) {
        handleConfigureForSection(sectionIndex);
    }

    @Override
    public void onItemLongClicked(int sectionIndex, int itemIndex) {
        // NO-OP
    }

    /**
     * Stores the wizard type on the service singleton before starting the next screen: section 0
     * opens the device list for the VoIP flow and section 1 opens the intro screen for the WiFi
     * flow; any other index does nothing.
     */
    private void handleConfigureForSection(int index) {
        if (index == 0) {
            // VoIP does everything on the device list component
            EZConfigureService.getInstance().mWizardType =
                    EZConfigureService.SetupWizardType.SetupWizard_voipPhoneService;
            startActivity(new Intent(this, EZDeviceListController.class));
        } else if (index == 1) {
            // Wifi continues the setup:
            EZConfigureService.getInstance().mWizardType =
                    EZConfigureService.SetupWizardType.SetupWizard_wifiNetwork;
            startActivity(new Intent(this, EZIntroController.class));
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the auto-login flag before returning to the main screen through the inherited
        // backToMain.
        mAutocheckEnabled = false;
        backToMain();
    }

    @Override
    public int getSectionCount() {
        // For example, BLANK gives 0 sections, RESET gives 1 and NORMAL gives 2 (VoIP and WiFi).
        if (mViewType == VIEW_TYPE_BLANK) {
            return 0;
        } else {
            if (mViewType == VIEW_TYPE_RESET) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    @Override
    public int getItemCount(int sectionIndex) {
        // Every section that exists holds exactly one cell.
        if (mViewType == VIEW_TYPE_BLANK) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public boolean isSectionHeaderDisplayed(int sectionIndex) {
        // Headers appear only in NORMAL; the single RESET section has none.
        if (mViewType == VIEW_TYPE_BLANK) {
            return false;
        } else {
            return mViewType != VIEW_TYPE_RESET;
        }
    }

    @Override
    public int getSectionHeaderViewType(int sectionIndex) {
        // Only reached for sections whose header is displayed, so only in NORMAL.
        return CELL_TYPE_HEADER;
    }

    @Override
    public void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int sectionIndex) {
        EZCurrentSettingsHeaderCell cell =
                (EZCurrentSettingsHeaderCell) holder;
        // Titles follow the same section order as getItemViewType: 0 is VoIP and 1 is WiFi.
        if (sectionIndex == 0) {
            cell.mTitle.setText("VoIP Service");
        } else if (sectionIndex == 1) {
            cell.mTitle.setText("WiFi Network");
        }
    }
}
