package org.velvaLin.smartphone.ezconfigure.service;

import java.util.List;

import org.velvaLin.smartphone.ezconfigure.model.EZBasicInfoItem;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.model.EZCurrentSettingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZHardwareAccessItem;
import org.velvaLin.smartphone.ezconfigure.model.EZLinkWifiItem;
import org.velvaLin.smartphone.ezconfigure.model.EZPingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZShareSSIDItem;
import org.velvaLin.smartphone.provisioning.model.DeviceItem;

/**
 * Callbacks from EZConfigureService, delivered on the main thread to the one delegate it has. A
 * screen overrides those it acts on.
 */
public interface EzConfigureServiceDelegate {

    /**
     * Every callback defaults to doing nothing, so a screen overrides only the ones it acts on;
     * type names the request that is starting.
     */
    default void onEZconfigurationRequestDidStart(EZConfigureService.EZConfigurationType type) {
    }

    /**
     * This also does nothing by default, so a screen that shows progress from DidStart must
     * override this too to clear it.
     */
    default void onEZconfigurationRequestDidFinish(EZConfigureService.EZConfigurationType type) {
    }

    default void onEZconfigurationProgressUpdate(String progress) {
    }

    /**
     * The box's site survey, strongest signal first.
     */
    default void onEZConfigurationWifiAvailable(List<EZLinkWifiItem> items) {
    }

    /**
     * The box's uplink (a Wi-Fi network, or the Ethernet cable) is set and reaches the internet.
     */
    default void onEZConfigurationSuccessConfigureWifi() {
    }

    /**
     * Like the other Success callbacks, this carries no data; the screen reads any result it needs
     * through the service.
     */
    default void onEZConfigurationSuccessConfigureSip() {
    }

    /**
     * The SIP account of the device chosen in requestAdvanceOptionsForDeviceId.
     */
    default void onEZConfigurationAdvanceOptionsAvailable(EZConfigureItem item) {
    }

    default void onEZConfigurationPingAvailable(EZPingItem item) {
    }

    /**
     * The account's devices, empty when it has none.
     */
    default void onEZConfigurationDeviceListAvailable(List<DeviceItem> items) {
    }

    default void onEZConfigurationCurrentSettingsAvailable(EZCurrentSettingItem item) {
    }

    default void onEZConfigurationSuccessLogin() {
    }

    default void onEZConfigurationSuccessConfigureSSID() {
    }

    /**
     * errorMessage is for the user; showAlert says whether to show it.
     */
    default void onEZConfigurationDidFailed(EZConfigureService.EZConfigurationType requestType, String errorMessage, boolean showAlert) {
    }

    default void onEZConfigurationHardwareAccessAvailable(EZHardwareAccessItem item) {
    }

    /**
     * The box could not be reached over its own Wi-Fi; item holds its network name and password.
     */
    default void onEZConfigurationDidFailedToConnectToSSID(EZShareSSIDItem item) {
    }

    /**
     * As above, after the box restarted its Wi-Fi to join a new uplink;
     * continueWifiConfigurationAfterUserConnectedManually resumes once the user joined by hand.
     */
    default void onEZConfigurationDidFailedToReConnectToSSID(EZShareSSIDItem item) {
    }

    default void onEZConfigurationBasicInfoAvailable(EZBasicInfoItem item) {
    }
}
