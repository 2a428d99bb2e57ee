/*
 * Base activity for the configuration screens that reacts to callbacks from the shared
 * EZConfigureService singleton. Each time a screen resumes, it registers itself as the service's
 * delegate. By default, requests toggle the progress display and progress text is forwarded to
 * updateProgressInfo. When the device's SSID cannot be joined, an alert offers to copy the SSID
 * password and opens the system Wi-Fi settings. Before leaving, it sets mAutocheckEnabled so a
 * subclass can retry its request on return.
 */
package org.velvaLin.smartphone.ezconfigure.controller;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.ezconfigure.model.EZBasicInfoItem;
import org.velvaLin.smartphone.ezconfigure.model.EZShareSSIDItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.ezconfigure.service.EzConfigureServiceDelegate;

public abstract class BaseEZController extends BaseController implements EzConfigureServiceDelegate {
	
	/**
	 * Set to true just before leaving for Wi-Fi settings from the connect-failure alert.
	 * EZBasicInfoController clears it in init and onBackPressed and checks it in onResume.
	 */
	protected boolean mAutocheckEnabled;
	
	@Override
	public void onResume() {
		super.onResume();
		// Setting the delegate on every resume makes this screen the delegate again after another
		// screen in the flow had set itself.
		EZConfigureService.getInstance().setDelegate(this);
	}

	@Override
	public void onEZconfigurationRequestDidStart(EZConfigureService.EZConfigurationType type) {
		showProgress(true);
	}

	@Override
	public void onEZconfigurationRequestDidFinish(EZConfigureService.EZConfigurationType type) {
		showProgress(false);
	}

	@Override
	public void onEZconfigurationProgressUpdate(String progress) {
		updateProgressInfo(progress);
	}

	@Override
	public void onEZConfigurationDidFailedToConnectToSSID(final EZShareSSIDItem item) {
		// The alert is built inside runOnUiThread because views must be created on the main
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String title = "Can't connect to ezLINQ!";
				String message = EZConfigureService.getInstance().ssidManualConnectMessage();
				
				AlertController alertController = new AlertController(BaseEZController.this);
				alertController.show(false, title, message, "Copy password & Continue",  
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// With a null item, nothing is copied, but the flag is still set
								// and the settings screen still opens.
								if(item != null) {
									Logger.log("Just copied the text into the clipboard");
									ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
									ClipData clip = ClipData.newPlainText("ssid_password",item.getPassword());
									clipboard.setPrimaryClip(clip);
								}
								
								// Set before startActivity so that this screen's onResume, on
								// return from settings, finds it true.
								mAutocheckEnabled = true;
								startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
							}
						}, null, null);
			} 
			
		});
	}
	
	@Override
	public void onEZConfigurationDidFailedToReConnectToSSID(EZShareSSIDItem item) {
	}
	
	@Override
	public void onEZConfigurationBasicInfoAvailable(EZBasicInfoItem basicInfoItem) {
		
	}

	public void backToMain() {
		Intent intent = new Intent(this, EZManageController.class);
		// CLEAR_TOP closes the activities above an existing EZManageController in the task instead
		// of stacking another copy on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
}
