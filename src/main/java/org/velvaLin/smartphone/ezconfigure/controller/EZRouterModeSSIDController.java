/*
 * Shows three router-mode choices (WiFi, Ethernet cable, or both) and sends the user to the screen
 * that handles the chosen one. onCreate sets the layout, then init looks up the three option views
 * and fills in their titles and images. Only after that does onCreate attach a click listener to
 * each option's ripple child. WiFi opens the WiFi change screen directly, and the other two go
 * through EZRouterModeEthernetController with a screen type. Back returns to the main screen, and
 * every configuration-service callback here is empty, so the screen never reacts to service
 * events.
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

public class EZRouterModeSSIDController extends BaseEZController {

    /**
     * The three views hold the same option layout, so each one's title, image and ripple children
     * are found with the same IDs.
     */
    private View mWifi;
    private View mEth;
    private View mBoth;

    /**
     * Must run after setContentView, because findViewById returns null until the layout is set. It
     * only labels and illustrates the options; the click handling is wired in onCreate.
     */
    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mWifi = findViewById(R.id.ez_router_mode_ssid_controller_wifi);
        mEth = findViewById(R.id.ez_router_mode_ssid_controller_eth);
        mBoth = findViewById(R.id.ez_router_mode_ssid_controller_both);

        ((TextView)mWifi.findViewById(R.id.view_routermode_button_title)).setText("WiFi");
        ((ImageView)mWifi.findViewById(R.id.view_routermode_button_image)).setImageDrawable(getResources().getDrawable(R.drawable.dev_to_ezlinq_via_wifi));

        ((TextView)mEth.findViewById(R.id.view_routermode_button_title)).setText("Ethernet cable");
        ((ImageView)mEth.findViewById(R.id.view_routermode_button_image)).setImageDrawable(getResources().getDrawable(R.drawable.dev_to_ezlinq_via_eth));

        ((TextView)mBoth.findViewById(R.id.view_routermode_button_title)).setText("Both WiFi & Cable");
        ((ImageView)mBoth.findViewById(R.id.view_routermode_button_image)).setImageDrawable(getResources().getDrawable(R.drawable.dev_to_ezlinq_via_eth_and_wifi));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_router_mode_ssid_controller);

        init();

        // Taps are caught on each option's ripple child, not on the option view itself.
        mWifi.findViewById(R.id.view_routermode_button_ripple).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("Will handle the WiFi setup");
                // WiFi needs no screen type and opens EZRouterModeSSIDWiFiChangeController with a
                // plain intent.
                startActivity(new Intent(EZRouterModeSSIDController.this, EZRouterModeSSIDWiFiChangeController.class));
            }
        });

        mEth.findViewById(R.id.view_routermode_button_ripple).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("Will handle the Ethernet setup");
                // Ethernet and "both" open the same screen and differ only in the type passed:
                // done for Ethernet, continuessidchange for both.
                EZRouterModeEthernetController.startScreenWithType(EZRouterModeSSIDController.this, EZRouterModeEthernetController.kTagScreenType_done);
            }
        });

        mBoth.findViewById(R.id.view_routermode_button_ripple).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("Will handle the Both setup");
                EZRouterModeEthernetController.startScreenWithType(EZRouterModeSSIDController.this, EZRouterModeEthernetController.kTagScreenType_continuessidchange);
            }
        });
    }


    /**
     * Back does not just pop this screen; it goes through backToMain, inherited from
     * BaseEZController.
     */
    @Override
    public void onBackPressed() {
        backToMain();
    }


    /**
     * These overrides are empty because this screen starts no configuration request, so there is
     * nothing to show for one.
     */
    @Override
    public void onEZconfigurationRequestDidStart(EZConfigureService.EZConfigurationType type) {

    }

    @Override
    public void onEZconfigurationRequestDidFinish(EZConfigureService.EZConfigurationType type) {

    }

    @Override
    public void onEZconfigurationProgressUpdate(String info) {

    }

    @Override
    public void onEZConfigurationSuccessLogin() {

    }

    @Override
    public void onEZConfigurationDidFailed(EZConfigureService.EZConfigurationType type, String message, boolean needAlert) {

    }

    @Override
    public void onEZConfigurationHardwareAccessAvailable(EZHardwareAccessItem hardwareAccess) {

    }

    @Override
    public void onEZConfigurationCurrentSettingsAvailable(EZCurrentSettingItem settings) {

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

    @Override
    public void onEZConfigurationSuccessConfigureSSID() {

    }

    @Override
    public void onEZConfigurationSuccessConfigureWifi() {

    }

}
