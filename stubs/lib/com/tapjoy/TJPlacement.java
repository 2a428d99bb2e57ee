// Stand-in for the Tapjoy ad SDK (com.tapjoy): a named ad placement (offer wall, video). With no
// ad network a request succeeds when connected but never has content to show.
package com.tapjoy;

public class TJPlacement {
    private final String mName;
    private final TJPlacementListener mListener;

    TJPlacement(String name, TJPlacementListener listener) {
        mName = name;
        mListener = listener;
    }

    /** Answers at once, on the calling thread: a failure when Tapjoy is not connected. */
    public void requestContent() {
        if (Tapjoy.isConnected()) mListener.onRequestSuccess(this);
        else mListener.onRequestFailure(this, new TJError(-1, "Tapjoy is not connected: no content for " + mName));
    }

    public boolean isContentAvailable() {
        return false;
    }
}
