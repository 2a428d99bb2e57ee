package com.alvalix.velvalin.messaging.mqsdk.utils;

import com.alvalix.velvalin.messaging.mqsdk.account.MessagingAccount;
import com.alvalix.velvalin.messaging.mqsdk.service.SharedPreferencesService;

import java.util.UUID;

/**
 * Helpers for the 'username@service' addresses used as routing keys.
 */
public class MessageUtils {

    /**
     * Preference key for the stored id; renaming it makes every existing install get a new device
     * id.
     */
    private static final String DEVICE_ID_KEY = "mqsdk_device_id";

    public static String myFullUsername() {
        return MessagingAccount.getInstance().getFullUsername();
    }

    /**
     * Appends our account's service to a bare username; an address that already has a service,
     * including a group address "a@s:b@s", is returned unchanged.
     */
    public static String generateFullUsername(String username) {
        // Null and "" come back unchanged.
        if (StrUtils.isNullOrEmpty(username) || username.contains("@")) {
            return username;
        }

        return String.format("%s@%s", username, MessagingAccount.getInstance().getService());
    }

    /**
     * The part before the '@' of a full username, the whole string when it has none, "" for null.
     */
    public static String parseUsername(String fullUsername) {
        if (StrUtils.isNullOrEmpty(fullUsername)) {
            return "";
        }

        int at = fullUsername.indexOf('@');
        // Example: "bob@s" gives "bob"; a group "a@s:b@s" gives only "a".
        return at < 0 ? fullUsername : fullUsername.substring(0, at);
    }

    /**
     * A random id made on first use and kept in the preferences, so it stays the same for the
     * install.
     */
    public static synchronized String generateDeviceID() {
        SharedPreferencesService preferences = new SharedPreferencesService(MessagingConfiguration.getInstance().getContext());
        String deviceId = preferences.getString(DEVICE_ID_KEY, null);

        // The read, the check and the store all run under the class lock, so two first calls
        // cannot store two different ids.
        if (StrUtils.isNullOrEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            preferences.putString(DEVICE_ID_KEY, deviceId);
        }

        return deviceId;
    }
}
