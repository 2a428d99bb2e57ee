/*
 * Shows a single-section list of four setup actions and routes a tap on any of them to the next
 * configuration screen. init fills mItems and registers one cell layout, and the adapter reads
 * rows back through the RecycleAdapterDelegate methods. Each bound cell gets this controller as
 * its delegate plus its row index, so it can call onEzManageSetupWizardHandleWizardForRow. That
 * method records the chosen wizard type on the shared EZConfigureService singleton and starts the
 * matching activity. The share action may first go through a QR scan whose result comes back
 * through onActivityResult.
 */
package org.velvaLin.smartphone.ezconfigure.controller;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.ezconfigure.controller.cell.EZManageSetupWizardCell;
import org.velvaLin.smartphone.ezconfigure.controller.cell.EZManageSetupWizardCellDelegate;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.model.EZCurrentSettingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZHardwareAccessItem;
import org.velvaLin.smartphone.ezconfigure.model.EZLinkWifiItem;
import org.velvaLin.smartphone.ezconfigure.model.EZPingItem;
import org.velvaLin.smartphone.ezconfigure.model.ManageSetupItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.provisioning.model.DeviceItem;

public class EZManageSetupWizardController extends BaseEZController implements RecycleAdapterDelegate, EZManageSetupWizardCellDelegate {

    protected RecyclerView mRecyclerView;
    protected RecycleAdapter mAdapter;
    /**
     * These keys are stored in each ManageSetupItem and matched case-insensitively in
     * onEzManageSetupWizardHandleWizardForRow to pick the action. Only four of the six are given
     * to items in init.
     */
    private final static String kTagKeyWizard_firsttime = "kTagKeyWizard_firsttime";
    private final static String kTagKeyWizard_voipphoneservice = "kTagKeyWizard_voipphoneservice";
    private final static String kTagKeyWizard_wifinetwork = "kTagKeyWizard_wifinetwork";
    private final static String kTagKeyWizard_view = "kTagKeyWizard_view";
    private final static String kTagKeyWizard_routermode = "kTagKeyWizard_routermode";
    private final static String kTagKeyWizard_share = "kTagKeyWizard_share";
    /**
     * Menu rows in display order. A row index from the adapter or from a cell indexes straight
     * into this list, so it must be filled before the adapter asks for counts.
     */
    private List<ManageSetupItem> mItems;

    @Override
    protected void init() {
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecyclerView = this.findViewById(R.id.ez_manage_setup_wizard_controller_recycleview);
        // The adapter pulls section counts, view types and bindings from this controller through
        // RecycleAdapterDelegate.
        mAdapter = new RecycleAdapter(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        // Four rows, shown in list order. Each item carries a title with an embedded line break,
        // its key, and the resources that onBindViewHolder later reads back for the cell.
        mItems = new ArrayList<ManageSetupItem>();
        mItems.add(new ManageSetupItem("ezLINQ\nSetup Wizard", kTagKeyWizard_firsttime, R.color.transparent, R.drawable.ezconfigure_manage_primary_background, R.color.color_white));
        mItems.add(new ManageSetupItem("View\nCurrent Settings", kTagKeyWizard_view, R.color.transparent, R.drawable.ezconfigure_manage_third_background, R.color.color_white));
        mItems.add(new ManageSetupItem("Router\nSetup", kTagKeyWizard_routermode, R.color.transparent, R.drawable.ezconfigure_manage_third_background, R.color.color_white));
        mItems.add(new ManageSetupItem("ezLINQ\nWiFi Info", kTagKeyWizard_share, R.color.transparent, R.drawable.ezconfigure_manage_secundary_background, R.color.color_white));

        // View type 0 is the only one registered, matching getItemViewType, which returns 0 for
        // every row.
        mAdapter.registerViewHolderLayout(0, EZManageSetupWizardCell.class, R.layout.ez_manage_setup_wizard_cell);

        // Replaces the shared configuration item each time this screen is set up. Later wizard
        // screens that read EZConfigureService.getInstance().mConfigureItem therefore start from a
        // fresh EZConfigureItem rather than values left by an earlier run.
        EZConfigureService.getInstance().mConfigureItem = new EZConfigureItem();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before init, because init looks up the RecyclerView by id
        // in this layout.
        this.setContentView(R.layout.ez_manage_setup_wizard_controller);
        this.init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code used when starting the QR scan for the share credentials
        if (requestCode == EZQRScanController.kTagRequest) {
            // Any other result, such as a cancelled scan, leaves the user on this menu. The
            // returned Intent is not read.
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(EZManageSetupWizardController.this, EZShareSSIDController.class);
                this.startActivity(intent);
            }
        } else {
            // Request codes not handled here are passed to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public int getSectionCount() {
        // One section with no header. The section argument is ignored elsewhere, and row alone
        // indexes mItems.
        return 1;
    }

    @Override
    public int getItemCount(int section) {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int section, int row) {
        return 0;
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
        // row comes from the adapter and lies in 0..mItems.size()-1, because getItemCount reports
        // the list size.
        ManageSetupItem manageSetupItem = mItems.get(row);
        EZManageSetupWizardCell cell = (EZManageSetupWizardCell) holder;
        cell.setTitle(manageSetupItem.getTitle());
        cell.setBackground(manageSetupItem.getBackgroundColor());
        cell.setTextColor(manageSetupItem.getTextColor());
        // ViewHolders are recycled, so delegate and row are reset on every bind. A reused cell
        // then reports the item it now shows, not one it showed earlier.
        cell.delegate = this;
        cell.row = row;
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
    public void onEzManageSetupWizardHandleWizardForRow(int row) {
        // Dispatches on the item's key, and at most one branch runs; a key matching none of them
        // only produces the log line. Each branch writes the wizard type to the service singleton
        // before starting the next activity, so the value is in place when that screen is created.
        // For example, tapping row 2, Router Setup, sets SetupWizard_RouterMode and opens
        // EZIntroController.
        final ManageSetupItem item = mItems.get(row);
        Logger.log("Will handle wizard for item: %s", item.getKey());

        if (item.getKey().equalsIgnoreCase(kTagKeyWizard_firsttime)) {
            EZConfigureService.getInstance().mWizardType = EZConfigureService.SetupWizardType.SetupWizard_firstTime;
            Intent intent = new Intent(EZManageSetupWizardController.this, EZDeviceListController.class);
            this.startActivity(intent);
        } else if (item.getKey().equalsIgnoreCase(kTagKeyWizard_voipphoneservice)) {
            EZConfigureService.getInstance().mWizardType = EZConfigureService.SetupWizardType.SetupWizard_voipPhoneService;
            Intent intent = new Intent(EZManageSetupWizardController.this, EZDeviceListController.class);
            this.startActivity(intent);
        } else if (item.getKey().equalsIgnoreCase(kTagKeyWizard_wifinetwork)) {
            EZConfigureService.getInstance().mWizardType = EZConfigureService.SetupWizardType.SetupWizard_wifiNetwork;
            Intent intent = new Intent(EZManageSetupWizardController.this, EZIntroController.class);
            this.startActivity(intent);
        } else if (item.getKey().equalsIgnoreCase(kTagKeyWizard_view)) {
            EZConfigureService.getInstance().mWizardType = EZConfigureService.SetupWizardType.SetupWizard_View;
            Intent intent = new Intent(EZManageSetupWizardController.this, EZIntroController.class);
            this.startActivity(intent);
        } else if (item.getKey().equalsIgnoreCase(kTagKeyWizard_routermode)) {
            EZConfigureService.getInstance().mWizardType = EZConfigureService.SetupWizardType.SetupWizard_RouterMode;
            Intent intent = new Intent(EZManageSetupWizardController.this, EZIntroController.class);
            this.startActivity(intent);
        } else if (item.getKey().equalsIgnoreCase(kTagKeyWizard_share)) {
            EZConfigureService.getInstance().mWizardType = EZConfigureService.SetupWizardType.SetupWizard_Share;

            // If the service holds no share item, a QR scan is started first and the share screen
            // waits for a successful result. Otherwise the share screen opens directly.
            if (EZConfigureService.getInstance().getShareSSIDItem() == null) {
                Logger.log("Needs to request the creds first before sharing");
                Intent intent = new Intent(EZManageSetupWizardController.this, EZQRScanController.class);
                // The request code must match the check in onActivityResult. After a successful
                // scan, that method opens the share screen.
                this.startActivityForResult(intent, EZQRScanController.kTagRequest);
            } else {
                Logger.log("Already has the creds, will share now");
                Intent intent = new Intent(EZManageSetupWizardController.this, EZShareSSIDController.class);
                this.startActivity(intent);
            }
        }
    }

    //region: EZConfigurationService Delegate
    @Override
    public void onEZconfigurationProgressUpdate(String progress) {
    }

    /**
     * These EZConfigureService callbacks are left empty. init does not register this controller
     * with the service, whereas EZPingController does so in its own init.
     */
    @Override
    public void onEZconfigurationRequestDidStart(EZConfigureService.EZConfigurationType type) {
    }

    @Override
    public void onEZconfigurationRequestDidFinish(EZConfigureService.EZConfigurationType type) {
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
    public void onEZConfigurationAdvanceOptionsAvailable(EZConfigureItem item) {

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
    public void onEZConfigurationSuccessLogin() {

    }

    @Override
    public void onEZConfigurationSuccessConfigureSSID() {

    }

    @Override
    public void onEZConfigurationDidFailed(EZConfigureService.EZConfigurationType requestType, String errorMessage, boolean showAlert) {

    }

    @Override
    public void onEZConfigurationHardwareAccessAvailable(EZHardwareAccessItem item) {

    }
    //endregion
}
