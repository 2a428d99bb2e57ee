// Stand-in for the Tapjoy ad SDK (com.tapjoy): told how Tapjoy.connect ended.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
