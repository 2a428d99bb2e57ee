// Stand-in for the Tapjoy ad SDK (com.tapjoy): a named ad placement (offer wall, video). With no
// ad network a request answers at once and never has content to show.
package com.tapjoy;

public class TJPlacement {
    private final TJPlacementListener mListener;

    TJPlacement(TJPlacementListener listener) {
        mListener = listener;
    }

    public void requestContent() {
        mListener.onRequestSuccess(this);
    }

    public boolean isContentAvailable() {
        return false;
    }
}
