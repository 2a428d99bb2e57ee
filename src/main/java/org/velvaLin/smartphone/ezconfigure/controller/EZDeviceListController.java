/*
 * Lists the hardware devices available to the user, split into a current-account group and an
 * other-accounts group, and starts configuration of the device that is tapped. The device list is
 * requested on every resume and on each swipe-to-refresh. Its callback rebuilds mItems, whose
 * entries become the adapter's sections: a title row, then one section per non-empty group.
 * Tapping a device stores it in mSelectedItem and requests its advanced options by device id; when
 * they arrive they are stored on the service together with the selected device, and the intro
 * screen opens. A null mItems stands for no devices and shows one empty cell.
 */
package org.velvaLin.smartphone.ezconfigure.controller;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.controller.cell.EmptyCell;
import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.ezconfigure.controller.cell.EZDeviceListCell;
import org.velvaLin.smartphone.ezconfigure.controller.cell.EZDeviceListTitleCell;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.model.EZCurrentSettingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZDeviceListItem;
import org.velvaLin.smartphone.ezconfigure.model.EZHardwareAccessItem;
import org.velvaLin.smartphone.ezconfigure.model.EZLinkWifiItem;
import org.velvaLin.smartphone.ezconfigure.model.EZPingItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.provisioning.model.DeviceItem;
import org.velvaLin.smartphone.provisioning.service.ProvisioningService;
import org.velvaLin.smartphone.voip.controller.cell.HistoryHeaderCell;

/**
 * Lists the available devices, grouped into the current account and other accounts.
 * Selecting a device requests its advanced options and then continues the setup.
 */
public class EZDeviceListController extends BaseEZController
        implements RecycleAdapterDelegate {
    /**
     * View-type ids registered in init; TYPE_LIST_HEADER_CELL is reused for every group header.
     */
    private static final int TYPE_LIST_CELL = 0;
    private static final int TYPE_LIST_HEADER_CELL = 1;
    private static final int TYPE_TITLE_CELL = 2;
    private static final int TYPE_EMPTY = 3;

    protected RecyclerView mRecyclerView;
    protected RecycleAdapter mAdapter;

    private SwipeRefreshLayout mRefreshLayout;
    /**
     * True while a swipe refresh is running, so the progress view is not shown on top of the
     * refresh spinner; it is reset when any request finishes.
     */
    private boolean mRefreshingManually;

    /**
     * Section model: null means no devices; otherwise it holds a title entry followed by the
     * non-empty groups.
     */
    private List<EZDeviceListItem> mItems;
    /**
     * Device tapped last; read when the advanced options arrive and attached to the configure
     * item.
     */
    private DeviceItem mSelectedItem;

    @Override
    protected void init() {
        // Setup the back button:
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts as an empty list, so before the first callback the screen has zero sections
        // rather than the empty cell.
        mItems = new ArrayList<>();
        mRefreshLayout = findViewById(R.id.ez_device_list_controller_refresh);

        mRecyclerView = findViewById(R.id.ez_device_list_controller_recycleview);

        // Create the adapter:
        mAdapter = new RecycleAdapter(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        // Add all the needed cells for the recycle view:
        mAdapter.registerViewHolderLayout(TYPE_LIST_CELL, EZDeviceListCell.class, R.layout.ez_device_list_cell);
        mAdapter.registerViewHolderLayout(TYPE_LIST_HEADER_CELL, HistoryHeaderCell.class, R.layout.history_header_cell);
        mAdapter.registerViewHolderLayout(TYPE_TITLE_CELL, EZDeviceListTitleCell.class, R.layout.ez_device_list_title_cell);
        // The empty cell is shown while mItems is null.
        mAdapter.registerViewHolderLayout(TYPE_EMPTY, EmptyCell.class, R.layout.empty_cell);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requesting on every resume refreshes the list whenever the user comes back to this
        // screen; onCreate itself sends no request.
        EZConfigureService.getInstance().requestAvailableDevices();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_device_list_controller);
        init();

        // A swipe marks the refresh as manual before requesting, so
        // onEZconfigurationRequestDidStart skips the progress view.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.log("User will try to refresh manually...");
                mRefreshingManually = true;
                EZConfigureService.getInstance().requestAvailableDevices();
            }
        });
    }

    private void handleConfigureForDevice(DeviceItem device) {
        // The first step here would be to obtain the deviceId and to request EZlinq for the advanced options:
        EZConfigureService.getInstance().requestAdvanceOptionsForDeviceId("" + device.getDeviceId());
    }

    @Override
    public void onEZConfigurationDeviceListAvailable(final List<DeviceItem> devices) {
        Logger.log("Device List available: %s with size: %d", devices, devices == null ? 0 : devices.size());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null or empty input sets mItems to null, which the adapter callbacks show as a
                // single empty cell.
                if (devices != null && devices.size() > 0) {
                    List<DeviceItem> currentAccounts = new ArrayList<>();
                    List<DeviceItem> otherAccounts = new ArrayList<>();

                    mItems = new ArrayList<>();

                    // Populate all the current accounts and other accounts:
                    for (DeviceItem item : devices) {
                        // Check to see if this is the current account:
                        if (!AccountDAO.getInstance().getUserIsPBX() &&
                                String.valueOf(item.getDeviceId()).equals(AccountDAO.getInstance().getDeviceId())) {
                            // This is the current:
                            currentAccounts.add(item);
                        } else {
                            otherAccounts.add(item);
                        }
                    }

                    // For example, devices A (matching id), B and C for a non-PBX user give mItems
                    // = [title, Current Account (A), Other Accounts (B, C)], i.e. three sections
                    // with 1, 1 and 2 cells.
                    if (currentAccounts.size() > 0 || otherAccounts.size() > 0) {
                        mItems.add(new EZDeviceListItem(null, null,
                                EZDeviceListItem.EzDeviceListItemType.typeTitle));
                    }
                    if (currentAccounts.size() > 0) {
                        mItems.add(new EZDeviceListItem("Current Account", currentAccounts,
                                EZDeviceListItem.EzDeviceListItemType.typeCurrent));
                    }
                    if (otherAccounts.size() > 0) {
                        mItems.add(new EZDeviceListItem("Other Accounts", otherAccounts,
                                EZDeviceListItem.EzDeviceListItemType.typeOther));
                    }
                } else {
                    mItems = null;
                }

                // mItems is replaced and the adapter refreshed in the same UI-thread step, so the
                // rows always match the new model.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onEZConfigurationAdvanceOptionsAvailable(final EZConfigureItem configureItem) {
        Logger.log("Just finished requesting advanced options for device : %s with username: %s and domain: %s",
                configureItem.getDeviceId(), configureItem.getSipUsername(),
                configureItem.getSipDomain());

        // Proceed...
        EZConfigureService.getInstance().mConfigureItem = configureItem;
        // Add the device selected item as well:
        EZConfigureService.getInstance().mConfigureItem.setDeviceItem(mSelectedItem);
        startActivity(new Intent(this, EZIntroController.class));
    }

    @Override
    public void onEZConfigurationCurrentSettingsAvailable(EZCurrentSettingItem result) {
        // NO-OP; not needed.
    }

    @Override
    public void onEZConfigurationSuccessConfigureSip() {
        // NO-OP; not needed.
    }

    @Override
    public void onEZConfigurationSuccessConfigureWifi() {
        // NO-OP; not needed.
    }

    @Override
    public void onEZConfigurationSuccessConfigureSSID() {
        // NO-OP; not needed.
    }

    @Override
    public void onEZConfigurationHardwareAccessAvailable(EZHardwareAccessItem hardwareAccessItem) {
        // NO-OP; not needed.
    }

    @Override
    public void onEZConfigurationWifiAvailable(List<EZLinkWifiItem> wifis) {
        // NO-OP; not needed.
    }

    @Override
    public void onEZConfigurationDidFailed(EZConfigureService.EZConfigurationType type,
                                           String message, boolean showAlert) {
        // NO-OP; not needed.
    }

    @Override
    public void onEZConfigurationPingAvailable(EZPingItem status) {
        // NO-OP; not needed.
    }

    @Override
    public void onEZConfigurationSuccessLogin() {
        // NO-OP; not needed.
    }

    @Override
    public void onEZconfigurationRequestDidStart(EZConfigureService.EZConfigurationType type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Manual refreshes rely on the swipe spinner instead of the progress view.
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
                // Both indicators are cleared and the manual flag is reset on every finish,
                // whatever started the request.
                showProgress(false);
                mRefreshLayout.setRefreshing(false);
                mRefreshingManually = false;
            }
        });
    }

    @Override
    public void onEZconfigurationProgressUpdate(String update) {
        // NO-OP; not needed.
    }

    @Override
    public int getSectionHeaderViewType(int sectionIndex) {
        return TYPE_LIST_HEADER_CELL;
    }

    @Override
    public int getSectionCount() {
        // With mItems null there is a single section holding the empty cell.
        if (mItems == null) {
            return 1;
        }
        return mItems.size();
    }

    @Override
    public int getItemCount(int sectionIndex) {
        if (mItems == null) {
            // Single empty cell
            return 1;
        }
        // A title takes one row and a group takes one row per device, e.g. 2 rows for Other
        // Accounts holding B and C.
        EZDeviceListItem groupItem = mItems.get(sectionIndex);
        switch (groupItem.getType()) {
            case typeTitle:
                return 1;
            case typeCurrent:
            case typeOther:
                return groupItem.getItems().size();
            default:
                return 1;
        }
    }

    @Override
    public boolean isSectionHeaderDisplayed(int sectionIndex) {
        // No header for the empty state or for the title row; only group sections get one.
        return mItems != null && mItems.get(sectionIndex).getType() !=
                EZDeviceListItem.EzDeviceListItemType.typeTitle;
    }

    @Override
    public void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int sectionIndex) {
        HistoryHeaderCell cell = (HistoryHeaderCell) holder;
        // Only reached for displayed headers, which requires mItems to be non-null and the section
        // to be a group; the header text is the group's label.
        EZDeviceListItem groupItem = mItems.get(sectionIndex);

        cell.mTitle.setText(groupItem.getHeader());
    }

    @Override
    public int getItemViewType(int sectionIndex, int itemIndex) {
        if (mItems == null) {
            return TYPE_EMPTY;
        }
        EZDeviceListItem item = mItems.get(sectionIndex);
        switch (item.getType()) {
            case typeTitle:
                return TYPE_TITLE_CELL;
            case typeCurrent:
            case typeOther:
            default:
                return TYPE_LIST_CELL;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int sectionIndex, int itemIndex) {
        // In the empty state the cell prompts the user to swipe down to refresh.
        if (mItems == null) {
            EmptyCell cell = (EmptyCell) holder;
            cell.mTitle.setText(R.string.string_you_have_no_ezlinqs);
            cell.setSubtitle("Swipe down to refresh", true);
        } else {
            EZDeviceListItem item = mItems.get(sectionIndex);
            // Title rows are left unbound; only group rows fill the device cell.
            if (item.getType() == EZDeviceListItem.EzDeviceListItemType.typeCurrent
                    || item.getType() == EZDeviceListItem.EzDeviceListItemType.typeOther) {
                final DeviceItem device = item.getItems().get(itemIndex);
                EZDeviceListCell cell = (EZDeviceListCell) holder;
                cell.mPhone.setText(device.getPhone());
                cell.mAlias.setText(device.getAlias());
                cell.mPlanImage.setImageDrawable(getResources().getDrawable(ProvisioningService.getImageForGroup(device.getGroup())));
                cell.mPlan.setText(device.getName());
            }
        }
    }

    @Override
    public void onHeaderClicked(int sectionIndex) {
        // NO-OP; not needed.
    }

    @Override
    public void onItemClicked(int sectionIndex, int itemIndex) {
        // Taps are ignored while mItems is null, so the empty cell does nothing.
        if (mItems == null) {
            return;
        }
        EZDeviceListItem item = mItems.get(sectionIndex);
        if (item.getType() == EZDeviceListItem.EzDeviceListItemType.typeCurrent
                || item.getType() == EZDeviceListItem.EzDeviceListItemType.typeOther) {
            final DeviceItem device = item.getItems().get(itemIndex);
            // Group 8 marks an expired plan
            if (device.getGroup() == 8) {
                // An expired device shows a dialog, and no request is sent.
                showOkDialog("Expired Account", "Please go online at http://provider.example to renew your service."
        );
            } else {
                // The selection is stored before the request so the advanced-options callback can
                // attach it to the configure item.
                mSelectedItem = device;
                handleConfigureForDevice(device);
            }
        }
    }

    @Override
    public void onItemLongClicked(int sectionIndex, int itemIndex) {
        // NO-OP
    }
}
