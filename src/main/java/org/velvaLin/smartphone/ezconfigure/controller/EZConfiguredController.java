/*
 * Result screen of the configuration wizard. Its layout depends on the service's wizard type and
 * configure item. init picks the title, message, icon, two labels and which of two button groups
 * to show. A first-time wizard whose Wi-Fi is not yet configured shows Wi-Fi and Ethernet buttons
 * that open the next configuration screen. Every other case shows a finish button, which reboots
 * the device and disconnects after the user confirms. Back always goes to backToMain, and all
 * delegate callbacks are left empty.
 */
package org.velvaLin.smartphone.ezconfigure.controller;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.model.EZCurrentSettingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZHardwareAccessItem;
import org.velvaLin.smartphone.ezconfigure.model.EZLinkWifiItem;
import org.velvaLin.smartphone.ezconfigure.model.EZPingItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.provisioning.model.DeviceItem;
import org.velvaLin.smartphone.provisioning.service.ProvisioningService;

public class EZConfiguredController extends BaseEZController {

	private TextView mInfo;
	private View mButtonLayout;
	private View mButtonMoreLayout;
	private ImageView mMiddleLeftImage;
	private TextView mMiddleTitle;
	private TextView mMiddleSubtitle;
	private View mButtonFinished;
	private View mButtonConnectWifi;
	private View mButtonConnectEthernet;

	@Override
	protected void init() {		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mInfo = findViewById(R.id.ez_configured_controller_info);
		mButtonLayout = findViewById(R.id.ez_configured_controller_button_layout);
		mButtonMoreLayout = findViewById(R.id.ez_configured_controller_button_more_layout);
		mMiddleLeftImage = findViewById(R.id.ez_configured_controller_middle_left_image);
		mMiddleTitle = findViewById(R.id.ez_configured_controller_middle_title);
		mMiddleSubtitle = findViewById(R.id.ez_configured_controller_middle_subtitle);
		mButtonFinished = findViewById(R.id.ez_configured_controller_button_layout_finish);
		mButtonConnectWifi = findViewById(R.id.ez_configured_controller_button_more_layout_connect_wifi);
		mButtonConnectEthernet = findViewById(R.id.ez_configured_controller_button_more_layout_connect_ethernet);
		
		// Only the Wi-Fi wizard gets the "Connected" title; every other wizard type gets
		// "Configured".
		if(EZConfigureService.getInstance().mWizardType == EZConfigureService.SetupWizardType.SetupWizard_wifiNetwork) {
			setTitle("ezLINQ Connected");
		}else {
			setTitle("ezLINQ Configured");
		}
		
		// Step-2 branch: it is taken only for the first-time wizard while Wi-Fi is not yet
		// configured. A first-time wizard whose Wi-Fi is already configured falls to the else
		// branch.
		if(EZConfigureService.getInstance().mWizardType == EZConfigureService.SetupWizardType.SetupWizard_firstTime && !EZConfigureService.getInstance().mConfigureItem.isFirstTimeWifiConfigured()) {
			mInfo.setText(Html.fromHtml("VoIP Phone Service and 2-Year Extended Warranty were successfully configured to ezLINQ! Continue to <b>step 2</b>."));
			
			// Expects the configure item to hold a device item here. Its group selects the
			// drawable, and its phone and the MAC address fill the two labels.
			mMiddleLeftImage.setImageDrawable(getResources().getDrawable(ProvisioningService.getImageForGroup(EZConfigureService.getInstance().mConfigureItem.getDeviceItem().getGroup())));
			mMiddleTitle.setText(EZConfigureService.getInstance().mConfigureItem.getDeviceItem().getPhone());
			mMiddleSubtitle.setText(EZConfigureService.getInstance().mConfigureItem.getMacAddress());
		
			// Both branches that report phone service set mCheckIfNeedsToChangeAccounts; the Wi-Fi
			// branch leaves it unchanged.
			EZConfigureService.getInstance().mCheckIfNeedsToChangeAccounts = true;
			// Shows the Wi-Fi and Ethernet buttons and hides the finish button.
			mButtonMoreLayout.setVisibility(View.VISIBLE);
			mButtonLayout.setVisibility(View.GONE);
		}else {
			// Reached for the Wi-Fi wizard, and for a first-time wizard whose Wi-Fi is already
			// configured, since the check above already handled the other first-time case.
			if(EZConfigureService.getInstance().mWizardType == EZConfigureService.SetupWizardType.SetupWizard_wifiNetwork || EZConfigureService.getInstance().mWizardType == EZConfigureService.SetupWizardType.SetupWizard_firstTime) {
				mInfo.setText("The ezLINQ was successfully connected to your WiFi network! Please unplug the device and plug it back in.");
				mMiddleLeftImage.setImageResource(R.drawable.other_wifi_bar_green);
				// Expects a selected Wi-Fi item; its name becomes the title.
				mMiddleTitle.setText(EZConfigureService.getInstance().mConfigureItem.getSelectedWifiItem().getName());
				mMiddleSubtitle.setText(EZConfigureService.getInstance().mConfigureItem.getMacAddress());
			}else {
				mInfo.setText("VoIP Phone Service was successfully configured to ezLINQ!");
				mMiddleLeftImage.setImageDrawable(getResources().getDrawable(ProvisioningService.getImageForGroup(EZConfigureService.getInstance().mConfigureItem.getDeviceItem().getGroup())));
				mMiddleTitle.setText(EZConfigureService.getInstance().mConfigureItem.getDeviceItem().getPhone());
				mMiddleSubtitle.setText(EZConfigureService.getInstance().mConfigureItem.getMacAddress());
				
				EZConfigureService.getInstance().mCheckIfNeedsToChangeAccounts = true;
			}
			
			// setShowOptions(true) is called only on the finish path, never on the step-2 path.
			EZConfigureService.getInstance().setShowOptions(true);
			mButtonMoreLayout.setVisibility(View.GONE);
			mButtonLayout.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_configured_controller);
		// init must run before the listeners are attached, because it assigns the button fields.
		init();
		
		mButtonFinished.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.log("Will handle finish");
				
				final AlertController alertController = new AlertController(EZConfiguredController.this);
				// The reboot only runs when OK is tapped; otherwise the screen stays as it is.
				alertController.show(false, "Reboot", "Device will reboot now. This may take a few minutes. Please do not unplug the device.", "OK", new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Calls reboot, then disconnect, then onBackPressed, which this class
						// overrides to backToMain, so the user ends on the manage screen.
						EZConfigureService.getInstance().reboot();
						EZConfigureService.getInstance().disconnect();
						onBackPressed();
					}
				}, null, null);
			}
			
		});
		
		mButtonConnectWifi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.log("Will handle connect wifi");
				// Opens the next screen on top of this one, so back returns here.
				Intent intent = new Intent(EZConfiguredController.this, EZWifiConfigController.class);
				startActivity(intent);
			}
			
		});
		
		mButtonConnectEthernet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.log("Will handle connect ethernet");
				Intent intent = new Intent(EZConfiguredController.this, EZEthernetConfigController.class);
				startActivity(intent);
			}
			
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back always goes to the manage screen through backToMain and never returns to the
		// previous wizard step; super is not called.
		backToMain();
	}

	/**
	 * This empty override, together with the one below, replaces the base showProgress calls, so
	 * no progress display appears on this screen.
	 */
	@Override
	public void onEZconfigurationRequestDidStart(EZConfigureService.EZConfigurationType type) {
		
	}
	
	@Override
	public void onEZconfigurationRequestDidFinish(EZConfigureService.EZConfigurationType type) {
		
	}
	
	@Override
	public void onEZConfigurationSuccessLogin() {
		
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
	 * This empty override replaces the base forwarding of progress text.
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
}
