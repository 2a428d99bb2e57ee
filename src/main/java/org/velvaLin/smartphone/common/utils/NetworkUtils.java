/*
 * Static helpers over the system WifiManager, reached through the application singleton. They join
 * or forget a network by SSID, read the Wi-Fi IP address and SSID, and write the mobile-data
 * global setting. Joining and removal both match saved configurations by the SSID wrapped in
 * double quotes.
 */
package org.velvaLin.smartphone.common.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.velvaLin.smartphone.common.model.TalkApplication;

public class NetworkUtils {
	public static void connectWifiUsing(String newSSID, String newPassword, boolean hidden) {
		Logger.log("Will connect to network using ssid %s", newSSID);

		WifiConfiguration wifiConfig = new WifiConfiguration();
		// The SSID and passphrase are stored in double quotes, so "Home" becomes "\"Home\"", and
		// the lookup below compares saved entries against that same quoted form.
		wifiConfig.SSID = String.format("\"%s\"", newSSID);
		wifiConfig.preSharedKey = String.format("\"%s\"", newPassword);

		WifiManager wifiManager = (WifiManager) TalkApplication.getInstance()
				.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		if(!wifiManager.isWifiEnabled()) {
			Logger.log("Wifi was not enabled, will enable now");

			wifiManager.setWifiEnabled(true);
		}

		wifiManager.addNetwork(wifiConfig);

		// After adding, the saved entry is found again by SSID to get its network ID.
		List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
		// Wi-Fi that was just enabled may not list its configured networks yet.
		if (configurations == null) {
			return;
		}

		for (WifiConfiguration configuredNetwork : configurations) {

			if(configuredNetwork.SSID != null && configuredNetwork.SSID.equals("\"" + newSSID + "\"")) {
				// The network is disconnected, the matched entry enabled with true so others are
				// disabled, and then reconnected; only the first matching entry is used.
				wifiManager.disconnect();
				wifiManager.enableNetwork(configuredNetwork.networkId, true);
				wifiManager.reconnect();
				break;
			}
		}
	}

	public static void removeWifiWithSSID(String ssid) {
		String fullSSID = String.format("\"%s\"", ssid);
		Logger.log("Will remove the network with ssid %s", fullSSID);

		WifiManager wifiManager = (WifiManager) TalkApplication.getInstance()
				.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
		// With Wi-Fi disabled there is no list, and so nothing to remove.
		if (configurations == null) {
			return;
		}

		// There is no break, so every saved entry with this SSID is removed, duplicates included.
		for (WifiConfiguration configuredNetwork : configurations) {

			if(configuredNetwork.SSID != null && configuredNetwork.SSID.equals(fullSSID)) {
				Logger.log("Found ssid %s to remove, will do it now.", fullSSID);
				wifiManager.removeNetwork(configuredNetwork.networkId);
			}
		}
	}

	public static String getLocalIP() {

		WifiManager wifiManager = (WifiManager) TalkApplication.getInstance()
				.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// The address arrives as an int with the first octet in the low byte: 0x0101A8C0 formats
		// as 192.168.1.1.
		int ip = wifiInfo.getIpAddress();

		String ipString = String.format("%d.%d.%d.%d",
				(ip & 0xff),
				(ip >> 8 & 0xff),
				(ip >> 16 & 0xff),
				(ip >> 24 & 0xff));

		if(StrUtils.isNullOrEmpty(ipString) || ipString.equalsIgnoreCase("0.0.0.0")) {
			return null;
		}

		return ipString;
	}

	public static String getConnectedSSID() {
		WifiManager wifiManager = (WifiManager) TalkApplication.getInstance()
				.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		WifiInfo connected = wifiManager.getConnectionInfo();

		// WifiInfo reports the SSID in double quotes when it decodes as UTF-8, the same form used
		// for matching above.
		return connected.getSSID();
	}

	public static void setMobileDataEnabled(Context context, boolean enabled) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        // Writes 1 or 0 to the global "mobile_data" setting through the given context's content
        // resolver.
        Settings.Global.putInt(context.getContentResolver(),
                "mobile_data", enabled ? 1 : 0);
    }
}
