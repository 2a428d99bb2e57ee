// Stand-in for the Tapjoy ad SDK (com.tapjoy): no ad network is reached, session logging goes
// nowhere, and placements never have content.
package com.tapjoy;

import android.app.Activity;

public final class Tapjoy {
    private Tapjoy() {
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(listener);
    }

    /** Session logging: with no ad network there is nowhere to send it. */
    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
