/*
 * One screen with three variants of Ethernet cabling instructions, chosen by an int extra under
 * kTagScreenType that startScreenWithType sets. init reads the extra once and sets the text,
 * button title, image and ripple colour for that variant. The button action is chosen from the
 * same value. done asks the service to reboot, disconnects and reopens TabController on its More
 * tab. continuessid opens EZRouterModeSSIDController, and continuessidchange opens
 * EZRouterModeSSIDWiFiChangeController. Without the extra the screen finishes at once.
 */
package org.velvaLin.smartphone.ezconfigure.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;

import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.adapter.TabAdapter;
import org.velvaLin.smartphone.common.controller.TabController;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.model.EZCurrentSettingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZHardwareAccessItem;
import org.velvaLin.smartphone.ezconfigure.model.EZLinkWifiItem;
import org.velvaLin.smartphone.ezconfigure.model.EZPingItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.provisioning.model.DeviceItem;

public class EZRouterModeEthernetController extends BaseEZController {

    /**
     * Intent extra key for the variant. Its values are the three constants below.
     */
    public static final String kTagScreenType = "kTagScreenType";
    public static final int kTagScreenType_done = 0;
    public static final int kTagScreenType_continuessid = 1;
    public static final int kTagScreenType_continuessidchange = 2;

    /**
     * Read once in init. A value other than the three constants leaves the layout's default text,
     * and the button then does nothing.
     */
    private int mScreenType;

    private TextView mText;
    private TextView mButtonTitle;
    private ImageView mImage;
    private MaterialRippleLayout mButton;


    @Override
    protected void init(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mText = findViewById(R.id.ez_router_mode_ethernet_controller_text);
        mButtonTitle = findViewById(R.id.ez_router_mode_ethernet_controller_button_title);
        mImage = findViewById(R.id.ez_router_mode_ethernet_controller_image);
        mButton = findViewById(R.id.ez_router_mode_ethernet_controller_button);


        // finish() only schedules closing. onCreate still continues after init and attaches the
        // button listener.
        Bundle passedOptions = getIntent().getExtras();
        if (passedOptions!=null && passedOptions.containsKey(kTagScreenType)){
            //Let us save the screen type.
            mScreenType = passedOptions.getInt(kTagScreenType);

            // The done variant shows the device-to-ETHERNET-port instructions with a pink "Back to
            // menu" button. The two continue variants use a green "Continue" button.
            if (mScreenType == kTagScreenType_done){
                mText.setText("Use an ethernet cable to connect your device to the yellow ezLINQ port labeled ETHERNET.");
                mButtonTitle.setText("Back to menu");
                mImage.setImageDrawable(getResources().getDrawable(R.drawable.connect_to_device_via_eth));
                mButton.setRippleBackground(getResources().getColor(R.color.color_velvalin_pink_dark));
            }
            else if (mScreenType == kTagScreenType_continuessidchange){
                mText.setText("Use an ethernet cable to connect your device to the yellow ezLINQ port labeled ETHERNET.");
                mButtonTitle.setText("Continue");
                mImage.setImageDrawable(getResources().getDrawable(R.drawable.connect_to_device_via_eth));
                mButton.setRippleBackground(getResources().getColor(R.color.color_velvalin_green));
            }
            else if (mScreenType == kTagScreenType_continuessid){
                mText.setText("Use an ethernet cable to connect your internet modem to the blue ezLINQ port labled INTERNET.");
                mButtonTitle.setText("Continue");
                mImage.setImageDrawable(getResources().getDrawable(R.drawable.connect_to_internet_via_eth));
                mButton.setRippleBackground(getResources().getColor(R.color.color_velvalin_green));
            }
        }
        else {
            //Let us finish the activity here.
            finish();
        }


    }

    /**
     * Example: startScreenWithType(owner, kTagScreenType_continuessid) puts 1 under
     * kTagScreenType. The screen then shows the INTERNET port text, and Continue leads to the SSID
     * screen.
     */
    public static void startScreenWithType(Activity  owner, int screenType){
        Bundle bundle = new Bundle();
        bundle.putInt(kTagScreenType, screenType);

        owner.startActivity(new Intent(owner, EZRouterModeEthernetController.class)
        .putExtras(bundle));
    }

    /**
     * The layout is set before init, and the listener is added after, because it uses mButton and
     * mScreenType from init.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ez_router_mode_ethernet_controller);

        init();

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // reboot() is called before disconnect(), so the reboot is asked of the service
                // while it is still connected.
                if (mScreenType == kTagScreenType_done) {
                    Logger.log("Will finish process here");

                    EZConfigureService.getInstance().reboot();
                    EZConfigureService.getInstance().disconnect();

                    Intent intent = new Intent(EZRouterModeEthernetController.this, TabController.class);
                    // NEW_TASK together with CLEAR_TASK empties the task, so back from
                    // TabController does not return into the wizard screens. CLEAR_TASK only takes
                    // effect together with NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    Bundle bundle = new Bundle();
                    // Opens TabController on the More tab.
                    bundle.putInt(TabController.kTagSelectTabIndex, TabAdapter.TAB_MORE);

                    startActivity(intent.putExtras(bundle));
                }
                else if (mScreenType == kTagScreenType_continuessid) {
                    Logger.log("Will continue to ssid options");
                    startActivity(new Intent(EZRouterModeEthernetController.this, EZRouterModeSSIDController.class));
                }
                else if (mScreenType == kTagScreenType_continuessidchange){
                    Logger.log("Will continue to ssid change");
                    startActivity(new Intent(EZRouterModeEthernetController.this, EZRouterModeSSIDWiFiChangeController.class));
                }
            }
        });


    }

    /**
     * The configuration callbacks are unused on this screen and left empty.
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
     * Back returns to the main screen rather than to the previous wizard step.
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
