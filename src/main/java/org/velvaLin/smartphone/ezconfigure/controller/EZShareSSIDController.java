/*
 * Shows the network details currently shared by the device as text and as a WiFi QR code that a
 * phone can scan to join. All the data comes from the share item held by the EZConfigureService
 * singleton. updateUI reads that item when the screen opens and again after a successful scan, and
 * it closes the screen if there is no item. The change button resets the service's configure state
 * to the share wizard and starts the QR scan screen for a result. Every configuration-service
 * callback is empty here.
 */
package org.velvaLin.smartphone.ezconfigure.controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import net.glxn.qrgen.android.QRCode;
import net.glxn.qrgen.core.scheme.Wifi;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.model.EZCurrentSettingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZHardwareAccessItem;
import org.velvaLin.smartphone.ezconfigure.model.EZLinkWifiItem;
import org.velvaLin.smartphone.ezconfigure.model.EZPingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZShareSSIDItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.provisioning.model.DeviceItem;

public class EZShareSSIDController extends BaseEZController {

    private ImageView mQRImage;
    private TextView mMac;
    private TextView mSSID;
    private TextView mPassword;
    private View mChangeMac;

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mQRImage = findViewById(R.id.ez_share_ssid_controller_qrimage);
        mMac = findViewById(R.id.ez_share_ssid_controller_mac);
        mSSID = findViewById(R.id.ez_share_ssid_controller_ssid);
        mPassword = findViewById(R.id.ez_share_ssid_controller_password);
        mChangeMac = findViewById(R.id.ez_share_ssid_controller_changemac);

        updateUI();
    }

    /**
     * Rebuilds every view from the service each time it runs, so a new share item from a scan
     * replaces all the old values.
     */
    private void updateUI() {
        EZShareSSIDItem item = EZConfigureService.getInstance().getShareSSIDItem();

        if (item != null) {
            // Locale.US keeps the upper-casing of the MAC the same on every device locale, for
            // example under Turkish rules for the letter i.
            mMac.setText(item.getMac().toUpperCase(Locale.US));

            // The values are escaped before they go into the HTML, so markup characters in an SSID
            // or password show as typed.
            String ssid = String.format("<b>Network:</b> %s", Html.escapeHtml(String.valueOf(item.getSSID())));
            mSSID.setText(Html.fromHtml(ssid));

            // String.valueOf shows a null password as the text null instead of passing null to
            // escapeHtml.
            String pass = String.format("<b>Password:</b> %s", Html.escapeHtml(String.valueOf(item.getPassword())));
            mPassword.setText(Html.fromHtml(pass));

            // The item carries no security mode, only the key: a network with a key is shared as
            // WPA, one without as open.
            Wifi wifi = new Wifi();
            wifi.setAuthentication(StrUtils.isNullOrEmpty(item.getPassword()) ? Wifi.Authentication.nopass : Wifi.Authentication.WPA);
            wifi.setSsid(item.getSSID());
            wifi.setPsk(item.getPassword());

            // The QR bitmap is a fixed 240 by 240 pixels; the ImageView scales it for display.
            Bitmap qr = QRCode.from(wifi).withSize(240, 240).bitmap();

            mQRImage.setImageBitmap(qr);
        } else {
            // With no share item there is nothing to show, so the screen closes. This also applies
            // when updateUI runs again after a scan.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_share_ssid_controller);

        init();

        mChangeMac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("Will handle the change of mac for ssid");

                // A fresh configure item and the share wizard type are stored on the service
                // singleton before EZQRScanController starts.
                EZConfigureService.getInstance().mConfigureItem = new EZConfigureItem();
                EZConfigureService.getInstance().mWizardType = EZConfigureService.SetupWizardType.SetupWizard_Share;
                startActivityForResult(new Intent(EZShareSSIDController.this, EZQRScanController.class), EZQRScanController.kTagRequest);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful scan redraws the screen; a cancelled one leaves the old values.
        // Results for other request codes go to the superclass.
        if (requestCode == EZQRScanController.kTagRequest) {
            if (resultCode == RESULT_OK) {
                updateUI();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        backToMain();
    }


    /**
     * These overrides are empty: the screen only reads the stored share item and starts no
     * request.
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
