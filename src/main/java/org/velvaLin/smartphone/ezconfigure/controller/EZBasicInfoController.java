/*
 * Shows read-only device details in three sectioned lists. It works as a chain of calls: init
 * registers this screen as delegate and logs in with the admin name and password taken from the
 * service's configure item. A successful login then requests basic info. The basic-info callback
 * stores the result on the main thread and refreshes the adapter. The RecycleAdapter pulls section
 * counts, view types and cell contents from the RecycleAdapterDelegate methods below. Until the
 * data arrives, each row shows its key with an empty value.
 */
package org.velvaLin.smartphone.ezconfigure.controller;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.ezconfigure.controller.cell.EZBasicInfoCell;
import org.velvaLin.smartphone.ezconfigure.model.EZBasicInfoItem;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.model.EZCurrentSettingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZHardwareAccessItem;
import org.velvaLin.smartphone.ezconfigure.model.EZLinkWifiItem;
import org.velvaLin.smartphone.ezconfigure.model.EZPingItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.provisioning.model.DeviceItem;
import org.velvaLin.smartphone.voip.controller.cell.HistoryHeaderCell;

public class EZBasicInfoController extends BaseEZController  implements RecycleAdapterDelegate  {
	
	/**
	 * View-type ids; these must match the registerViewHolderLayout calls in init and the values
	 * returned by getSectionHeaderViewType and getItemViewType.
	 */
	private static final int kTagViewTypeHeader = 1;
	private static final int kTagViewTypeNormal = 0;
	
	protected RecycleAdapter mAdapter;
	protected RecyclerView mRecyclerView;
	
	/**
	 * Stays null until basic info arrives. Binding treats null as empty values.
	 */
	private EZBasicInfoItem mItem;
	
	@Override
	protected void init() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Starts false so that the first onResume, which runs right after onCreate, does not send
		// a second login after the one at the end of init.
		mAutocheckEnabled = false;
		mRecyclerView = findViewById(R.id.ez_basic_info_controller_recycleview);
		mAdapter = new RecycleAdapter(this);	
		
        // use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        
        mRecyclerView.setAdapter(mAdapter);
        
      
        // Binds each view type to its holder class and layout. The casts in the two bind methods
        // depend on this mapping.
        mAdapter.registerViewHolderLayout(kTagViewTypeNormal, EZBasicInfoCell.class, R.layout.ez_basic_info_cell);
        mAdapter.registerViewHolderLayout(kTagViewTypeHeader, HistoryHeaderCell.class, R.layout.history_header_cell);
        
        // The delegate is set here, ahead of the base onResume, so that this screen is already the
        // delegate when the login below is issued.
        EZConfigureService.getInstance().setDelegate(this);
 		EZConfigureService.getInstance().loginWithUsername(EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdmin(), EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdminPassword());
	}
	
	@Override
	public void onResume() {
		super.onResume();
	
 		// True only after the connect-failure alert sent the user to Wi-Fi settings. The flag is
 		// not cleared here, so every later resume retries the login until back is pressed.
 		if(mAutocheckEnabled) {
 			Logger.log("Autocheck is enabled. Will try to login again.");
 			EZConfigureService.getInstance().loginWithUsername(EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdmin(), EZConfigureService.getInstance().mConfigureItem.getHardwareAccess().getAdminPassword());
 		}
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_basic_info_controller);
		// init must run after setContentView, since it looks up the RecyclerView in that layout.
		init();
	}
	
	@Override
	public void onEZconfigurationRequestDidStart(final EZConfigureService.EZConfigurationType type) {
		// Posts the progress toggle to the main thread so it works whichever thread the service
		// calls back on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgress(true);
			}
		});	
	}
	
	@Override
	public void onEZconfigurationRequestDidFinish(final EZConfigureService.EZConfigurationType type) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgress(false);
			}
		});	
	}
	
	@Override
	public void onEZConfigurationSuccessLogin() {
		Logger.log("Basic info controller onEZConfigurationSuccessLogin");
		// Second step of the chain: basic info is requested only after a successful login.
		EZConfigureService.getInstance().requestBasicInfo();
	}
	
	@Override
	public void onEZConfigurationBasicInfoAvailable(final EZBasicInfoItem item) {
		Logger.log("Basic info available: %s", item);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The field is assigned and the adapter notified inside the Runnable, so both
				// happen on the main thread where binding reads mItem.
				mItem = item;
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void onEZConfigurationSuccessConfigureWifi() {
		
	}
	
	@Override
	public void onEZConfigurationSuccessConfigureSip() {
		
	}
	
	@Override
	public void onEZConfigurationAdvanceOptionsAvailable(
			EZConfigureItem advanceItem) {
		
	}
	
	@Override
	public void onEZConfigurationCurrentSettingsAvailable(
			EZCurrentSettingItem currentSettingItem) {
		
	}
	
	@Override
	public void onEZConfigurationHardwareAccessAvailable(
			EZHardwareAccessItem item) {
		
	}
	
	/**
	 * This empty override replaces the base forwarding, so progress text is not shown on this
	 * screen.
	 */
	@Override
	public void onEZconfigurationProgressUpdate(String progress) {
		
	}
	
	@Override
	public void onEZConfigurationDidFailed(EZConfigureService.EZConfigurationType type, String message, boolean showAlert) {
		
	}
	
	@Override
	public void onEZConfigurationPingAvailable(EZPingItem item) {
		
	}
	
	@Override
	public void onEZConfigurationSuccessConfigureSSID() {
		
	}
	
	@Override
	public void onEZConfigurationWifiAvailable(List<EZLinkWifiItem> wifiItems) {
		
	}
	
	@Override
	public void onEZConfigurationDeviceListAvailable(List<DeviceItem> devices) {
		
	}

	@Override
	public void onBackPressed() {
		// Clears the retry flag before leaving, so no login retry is pending.
		mAutocheckEnabled = false;
		super.onBackPressed();
	}

	@Override
	public int getSectionCount() {
		// Three sections in this order: product, line status and network. getItemCount and both
		// bind methods switch on the same indexes.
		return 3;
	}
	
	/**
	 * Rows per section: 5 product rows, 1 line-status row and 6 network rows. Positions past these
	 * counts are never bound.
	 */
	@Override
	public int getItemCount(int section) {
		// Any section index other than 0–2 falls through with zero rows.
		int count = 0;
		switch (section) {
			case 0:
				count = 5;
				break;
			case 1:
				count = 1;
				break;
			case 2:
				count = 6;
				break;
		}
		return count;
	}
	
	@Override
	public boolean isSectionHeaderDisplayed(int section) {
		// Every section gets a header, and all headers use the header view type.
		return true;
	}
	
	@Override
	public int getSectionHeaderViewType(int section) {		
		return kTagViewTypeHeader;
	}

	@Override
	public int getItemViewType(int section, int position) {
		return kTagViewTypeNormal;
	}
	
	@Override
	public void onItemClicked(int section, int position) {
		
	}
	
	@Override
	public void onItemLongClicked(int section, int position) {
		
	}
	
	@Override
	public void onHeaderClicked(int section) {
		
	}
	
  	@Override
	public void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
		// This cast holds because the header view type is registered to HistoryHeaderCell in init.
		HistoryHeaderCell headerCell = (HistoryHeaderCell)holder;
		switch (section) {
		case 0:
			headerCell.mTitle.setText("Product Information");
			break;
		case 1:
			headerCell.mTitle.setText("Line Status");
			break;
		case 2:
			headerCell.mTitle.setText("Network Status");
			break;
		}
	}
  	
  	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int position) {
  		// Every row uses the normal view type, which is registered to EZBasicInfoCell.
  		EZBasicInfoCell cell = (EZBasicInfoCell) holder;
  		
  		switch (section) {
  		case 0:
  			switch (position) {
  			case 0:
  				cell.mKey.setText("Product");
  				// Each value falls back to "" while mItem is null, so a reused cell shows no stale
  				// text before the data loads.
  				cell.mValue.setText((mItem == null) ? "" : mItem.getModel());
  				break;
  			case 1:
  				cell.mKey.setText("MAC");
  				cell.mValue.setText((mItem == null) ? "" : mItem.getMac());
  				break;
	  		case 2:
	  			cell.mKey.setText("Loader");
				cell.mValue.setText((mItem == null) ? "" : mItem.getLoadedVer());
	  			break;
			case 3:
				cell.mKey.setText("Software");
				// Shows the version followed by the build time in parentheses; for example,
				// version "2.0" with build time "b7" gives "2.0(b7)".
				cell.mValue.setText((mItem == null) ? "" : String.format("%s(%s)", mItem.getSoftwareVer(), mItem.getBuildTime()));
	  			break;
	  		case 4:
	  			cell.mKey.setText("Serial");
				cell.mValue.setText((mItem == null) ? "" : mItem.getSerialNumber());
	  			break;
	  		}
			break;
		case 1:
			switch (position) {
  			case 0:
  				cell.mKey.setText("Status");
  				cell.mValue.setText((mItem == null) ? "" : mItem.getLineStatus());
  				break;
	  		}
			break;
		case 2:
			switch (position) {
  			case 0:
  				cell.mKey.setText("IP Address");
  				cell.mValue.setText((mItem == null) ? "" : mItem.getIPAddr());
  				break;
  			case 1:
  				cell.mKey.setText("Subnet Mask");
  				cell.mValue.setText((mItem == null) ? "" : mItem.getSubnetMask());
  				break;
	  		case 2:
	  			cell.mKey.setText("Primary DNS");
				cell.mValue.setText((mItem == null) ? "" : mItem.getPrimaryDNS());
	  			break;
			case 3:
				cell.mKey.setText("Secundary DNS");
				cell.mValue.setText((mItem == null) ? "" : mItem.getSecondaryDNS());
	  			break;
	  		case 4:
	  			cell.mKey.setText("Gateway Address");
				cell.mValue.setText((mItem == null) ? "" : mItem.getGatewayAddr());
	  			break;
	  		case 5:
	  			cell.mKey.setText("DHCP Server");
				cell.mValue.setText((mItem == null) ? "" : mItem.getDHCPServer());
	  			break;
	  		}
			break;
  		}
  	}
}
