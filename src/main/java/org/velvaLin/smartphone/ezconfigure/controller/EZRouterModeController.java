/*
 * Lets the user choose how the device reaches the internet while in router mode. WiFi opens the
 * Wi-Fi setup screen. Ethernet opens the Ethernet instruction screen in its continue-to-SSID
 * variant. Skip goes straight to the SSID screen, the same screen the Ethernet path continues to.
 * The configuration service callbacks are all left empty, and back returns to the main screen.
 */
package org.velvaLin.smartphone.ezconfigure.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.model.EZCurrentSettingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZHardwareAccessItem;
import org.velvaLin.smartphone.ezconfigure.model.EZLinkWifiItem;
import org.velvaLin.smartphone.ezconfigure.model.EZPingItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.provisioning.model.DeviceItem;

public class EZRouterModeController extends BaseEZController {

    private View mWifi;
    private View mEth;
    private View mSkip;

    /**
     * Both options use the same button layout, so each title and image is looked up inside its own
     * button view. The same child IDs then resolve to separate widgets.
     */
    @Override
    protected void init(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mWifi = findViewById(R.id.ez_router_mode_controller_wifi);
        mEth = findViewById(R.id.ez_router_mode_controller_eth);
        mSkip = findViewById(R.id.ez_router_mode_controller_skip);

        TextView textView = mWifi.findViewById(R.id.view_routermode_button_title);
        textView.setText("WiFi");
        ImageView imageView = mWifi.findViewById(R.id.view_routermode_button_image);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ezlinq_to_internet_via_wifi));

        textView = mEth.findViewById(R.id.view_routermode_button_title);
        textView.setText("Ethernet cable");
        imageView = mEth.findViewById(R.id.view_routermode_button_image);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ezlinq_to_internet_via_eth));
    }

    /**
     * The layout is set before init, and the click listeners are added only after init has
     * assigned mWifi, mEth and mSkip.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ez_router_mode_controller);

        init();

        // The listener goes on the ripple view inside each option button, not on the outer view.
        mWifi.findViewById(R.id.view_routermode_button_ripple).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("Will handle the WiFi setup");

                startActivity(new Intent(EZRouterModeController.this, EZWifiConfigController.class));
            }
        });

        mEth.findViewById(R.id.view_routermode_button_ripple).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("Will handle the Ethernet setup");
                // The continuessid variant tells the user to connect the modem to the INTERNET
                // port, and its Continue button leads to EZRouterModeSSIDController.
                EZRouterModeEthernetController.startScreenWithType(EZRouterModeController.this, EZRouterModeEthernetController.kTagScreenType_continuessid);
            }
        });

        // Skips the cable step and opens the SSID screen directly.
        mSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("Will handle Skip");
                startActivity(new Intent(EZRouterModeController.this, EZRouterModeSSIDController.class));
            }
        });
    }

    /**
     * This screen sends no requests of its own, so every configuration callback below is empty.
     */
    @Override
    public void onEZconfigurationRequestDidStart(EZConfigureService.EZConfigurationType type) {

    }

    @Override
    public void onEZconfigurationRequestDidFinish(EZConfigureService.EZConfigurationType type) {

    }

    @Override
    public void onEZconfigurationProgressUpdate(String message) {

    }

    @Override
    public void onEZConfigurationWifiAvailable(List<EZLinkWifiItem> wifi) {

    }

    @Override
    public void onEZConfigurationPingAvailable(EZPingItem ping) {

    }

    @Override
    public void onEZConfigurationCurrentSettingsAvailable(EZCurrentSettingItem current) {

    }

    @Override
    public void onEZConfigurationSuccessLogin() {

    }

    @Override
    public void onEZConfigurationHardwareAccessAvailable(final EZHardwareAccessItem hardwareAccessItem) {

    }

    @Override
    public void onEZConfigurationDeviceListAvailable(List<DeviceItem> devices) {

    }

    @Override
    public void onEZConfigurationDidFailed(EZConfigureService.EZConfigurationType type, final String errorMessage, final boolean showAlert) {

    }


    /**
     * Unlike the QR scan screen, back here returns to the main screen without calling
     * disconnect().
     */
    @Override
    public void onBackPressed() {
        backToMain();
    }

    @Override
    public void onEZConfigurationSuccessConfigureWifi() {

    }

    @Override
    public void onEZConfigurationSuccessConfigureSip() {

    }


    @Override
    public void onEZConfigurationSuccessConfigureSSID() {

    }

    @Override
    public void onEZConfigurationAdvanceOptionsAvailable(EZConfigureItem ezConfigureItem) {

    }
}
