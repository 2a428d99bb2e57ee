package com.alvalix.velvalin.messaging.mqsdk.utils;

import android.util.Log;

/**
 * Writes to the Android log only in debug mode (see MessagingConfiguration.setDebugMode).
 */
public class Logger {
    private static final String TAG = "MQSDK";

    /**
     * Formats only when arguments are given, so a bare message containing '%' is logged as is.
     */
    public static void log(String format, Object... args) {
        // Checked first, so nothing is formatted at all while debug mode is off.
        if (!MessagingConfiguration.getInstance().getDebugMode()) {
            return;
        }

        Log.d(TAG, args.length == 0 ? format : String.format(format, args));
    }
}
