/*
 * Runs a short connection-quality test. It logs in to the device with the admin credentials from
 * the shared EZConfigureService item, then issues pings one at a time and lists each result. The
 * service reports back through delegate callbacks: a successful login starts the first ping, and
 * each ping result, handled on the UI thread, triggers the next until kTagMaxPings results are
 * stored. The run ends with a status row, marked by a lost value of -1, placed at the top of
 * mItems. The adapter renders that row as a summary and the others as per-ping rows.
 */
package org.velvaLin.smartphone.ezconfigure.controller;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.ezconfigure.controller.cell.EZPingCell;
import org.velvaLin.smartphone.ezconfigure.controller.cell.EZPingStatusCell;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.model.EZCurrentSettingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZHardwareAccessItem;
import org.velvaLin.smartphone.ezconfigure.model.EZLinkWifiItem;
import org.velvaLin.smartphone.ezconfigure.model.EZPingItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.provisioning.model.DeviceItem;

public class EZPingController extends BaseEZController implements RecycleAdapterDelegate {
    /**
     * getItemViewType picks one of these view types per row, and each must match a layout
     * registered in init.
     */
    private static final int kTagViewType_ping = 0;
    private static final int kTagViewType_status = 1;
    /**
     * Number of ping results kept before the summary row is added. It is also shown as the sent
     * count in that summary.
     */
    private static final int kTagMaxPings = 5;

    protected RecyclerView mRecyclerView;
    protected RecycleAdapter mAdapter;

    /**
     * Newest first: every entry is inserted at index 0, so row 0 is the latest result or, once the
     * run is done, the summary marker.
     */
    private List<EZPingItem> mItems;

    @Override
    protected void init() {
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Cleared here so the first onResume after onCreate does not send a second login. The
        // login at the end of init covers the first run.
        mAutocheckEnabled = false;

        mRecyclerView = this.findViewById(R.id.ez_ping_controller_recycleview);
        mAdapter = new RecycleAdapter(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        mItems = new ArrayList<EZPingItem>();
        mAdapter.registerViewHolderLayout(kTagViewType_ping, EZPingCell.class, R.layout.ez_ping_cell);
        mAdapter.registerViewHolderLayout(kTagViewType_status, EZPingStatusCell.class, R.layout.ez_ping_status_cell);

        // The delegate is set before logging in so that the login and ping callbacks reach this
        // controller.
        EZConfigureService.getInstance().setDelegate(this);
        EZConfigureService.getInstance().loginWithUsername(EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdmin(), EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdminPassword());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs in again only when the flag is set. A successful login restarts the ping chain
        // through onEZConfigurationSuccessLogin.
        if (mAutocheckEnabled) {
            Logger.log("Autocheck is enabled. Will try to login again.");
            EZConfigureService.getInstance().loginWithUsername(EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdmin(), EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdminPassword());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ez_ping_controller);
        this.init();
    }

    //region: EZConfigurationService
    @Override
    public void onEZconfigurationProgressUpdate(final String progress) {
        // Progress views are updated through runOnUiThread, which runs the update on the UI thread
        // whichever thread delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgressInfo(progress);
            }
        });
    }

    @Override
    public void onEZconfigurationRequestDidStart(EZConfigureService.EZConfigurationType type) {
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
    public void onEZConfigurationSuccessLogin() {
        Logger.log("Ping controller onEZConfigurationSuccessLogin");
        // Each login success starts a new chain of pings, whose results then arrive in
        // onEZConfigurationPingAvailable.
        EZConfigureService.getInstance().ping();
    }

    @Override
    public void onEZConfigurationPingAvailable(final EZPingItem item) {
        // mItems is changed and the adapter notified only inside this runnable, so both happen on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.log("New ping item available");
                if (mItems == null) {
                    mItems = new ArrayList<EZPingItem>();
                }

                // Trace: results 1 to 5 arrive at sizes 0 to 4, are stored, and each requests
                // another ping. Result 6 arrives at size 5 and is not stored; the -1 marker is
                // inserted instead, and no further ping is requested, which ends the chain. After
                // a re-login from onResume the list still holds six entries, so the first new
                // result takes this branch and adds another marker.
                if (mItems.size() >= kTagMaxPings) {
                    Logger.log("Finished all the pings... Will show the result now");
                    mItems.add(0, new EZPingItem(-1));
                    mAdapter.notifyDataSetChanged();
                } else {
                    mItems.add(0, item);
                    mAdapter.notifyDataSetChanged();
                    EZConfigureService.getInstance().ping();
                }
            }
        });
    }

    @Override
    public void onEZConfigurationDidFailed(EZConfigureService.EZConfigurationType requestType, String errorMessage, boolean showAlert) {

    }

    @Override
    public void onEZConfigurationAdvanceOptionsAvailable(EZConfigureItem item) {

    }

    @Override
    public void onEZConfigurationCurrentSettingsAvailable(EZCurrentSettingItem item) {

    }

    @Override
    public void onEZConfigurationDeviceListAvailable(List<DeviceItem> items) {

    }

    @Override
    public void onEZConfigurationHardwareAccessAvailable(EZHardwareAccessItem item) {

    }

    @Override
    public void onEZConfigurationSuccessConfigureSSID() {

    }

    @Override
    public void onEZConfigurationSuccessConfigureSip() {

    }

    @Override
    public void onEZConfigurationSuccessConfigureWifi() {

    }

    @Override
    public void onEZConfigurationWifiAvailable(List<EZLinkWifiItem> items) {

    }
    //endregion

    //region: Private methods
    private int getTotalPacketsLost() {
        // Counts results that had any loss, not lost packets: a ping with getLost() of 20 adds 1,
        // and so does one of 100. The -1 marker is not counted, because -1 is not above 0.
        int total = 0;
        for (EZPingItem item : mItems) {
            if (item.getLost() > 0) {
                total++;
            }
        }
        return total;
    }
    //endregion

    //region: RecycleAdapterDelegate
    @Override
    public int getSectionCount() {
        return 1;
    }

    @Override
    public int getItemCount(int section) {
        // Empty until the first ping result arrives, so the list starts with no rows.
        return mItems.size();
    }

    @Override
    public int getItemViewType(int section, int row) {
        // A lost value of -1 marks the summary row. Every real result, including one with 0 loss,
        // uses the ping layout.
        return mItems.get(row).getLost() == -1 ? kTagViewType_status : kTagViewType_ping;
    }

    @Override
    public boolean isSectionHeaderDisplayed(int section) {
        return false;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return 0;
    }

    @Override
    public void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int row) {
        EZPingItem item = mItems.get(row);

        if (item.getLost() == -1) {
            EZPingStatusCell statusCell = (EZPingStatusCell) holder;
            statusCell.mName.setText("Connection Status");

            // Any result with loss turns the summary red. For example, five results of 0, 0, 20,
            // 0, 0 give total 1 and the contact-provider message.
            int total = getTotalPacketsLost();
            if (total > 0) {
                statusCell.mInfo.setText("Please contact your Internet Service Provider");
                statusCell.mInfo.setTextColor(this.getResources().getColor(R.color.color_red));
            } else {
                statusCell.mInfo.setText("Internet Service Provider is Good");
                statusCell.mInfo.setTextColor(this.getResources().getColor(R.color.color_velvalin_green));
            }

            // The sent count is the constant kTagMaxPings, and the lost count is the number of
            // lossy results from getTotalPacketsLost.
            statusCell.mStatus.setText(String.format("Sent Packets %d - Lost Packets %d", kTagMaxPings, total));
        } else {
            EZPingCell pingCell = (EZPingCell) holder;
            pingCell.mName.setText("Connection Qality Test");
            // %% prints a literal percent sign, and only an exact 0 is labelled Stable.
            pingCell.mInfo.setText(String.format("Packet lost %d%% - Connection quality %s",
                    item.getLost(),
                    item.getLost() == 0 ? "Stable" : "Not Stable"));
        }
    }

    @Override
    public void onItemClicked(int section, int row) {

    }

    @Override
    public void onItemLongClicked(int section, int row) {

    }

    @Override
    public void onHeaderClicked(int section) {

    }

    @Override
    public void onBackPressed() {
        // The flag is cleared before the base class handles back navigation, so a later onResume
        // on this instance does not log in again.
        mAutocheckEnabled = false;
        super.onBackPressed();
    }
    //endregion
}
