// Stand-in for the Tapjoy ad SDK (com.tapjoy): told how a placement's content request ended.
package com.tapjoy;

public interface TJPlacementListener {
    void onRequestSuccess(TJPlacement placement);
}
