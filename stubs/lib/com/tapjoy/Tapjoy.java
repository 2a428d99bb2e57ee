// Stand-in for the Tapjoy ad SDK (com.tapjoy): no ad network is reached. connect() only records
// the SDK key, session logging goes nowhere, and placements never have content.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

public final class Tapjoy {
    private static String sSdkKey;

    private Tapjoy() {
    }

    /** An empty key fails; any other connects at once, on the calling thread. */
    public static void connect(Context context, String sdkKey, TJConnectListener listener) {
        sSdkKey = sdkKey == null || sdkKey.isEmpty() ? null : sdkKey;
        if (isConnected()) listener.onConnectSuccess();
        else listener.onConnectFailure();
    }

    public static boolean isConnected() {
        return sSdkKey != null;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    /** Session logging: with no ad network there is nowhere to send it. */
    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
