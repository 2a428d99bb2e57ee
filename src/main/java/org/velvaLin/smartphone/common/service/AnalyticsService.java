package org.velvaLin.smartphone.common.service;

import android.content.Context;

import org.velvaLin.smartphone.common.utils.Logger;

/**
 * Records one call for analytics: when it connected, how long it lasted and why it ended
 * (e.g. "local-bye", "remote-bye").
 */
public class AnalyticsService extends BaseService {

    private AnalyticsServiceDelegate mDelegate;
    private long mStartTime;
    private String mTerminationCause;

    public AnalyticsService(Context context, AnalyticsServiceDelegate delegate) {
        super(context);
        mDelegate = delegate;
    }

    /**
     * Marks the moment the call connected.
     */
    public void start() {
        // A start time of 0 means no call is running, and stop() relies on that to skip the
        // recording.
        mStartTime = System.currentTimeMillis();
        // Clears the cause left by the previous call, so it cannot be recorded against this one.
        mTerminationCause = null;
    }

    /**
     * The last cause set before stop is the one recorded.
     */
    public void setTerminationCause(String cause) {
        mTerminationCause = cause;
    }

    /**
     * Records the duration and cause of a call that connected, then tells the delegate; a call that
     * never connected (or one already stopped) records nothing.
     */
    public void stop() {
        if (mStartTime == 0) {
            return;
        }
        // Integer division drops the remainder, so 1999 ms logs as 1 second.
        Logger.log("Call ended after %d seconds, cause: %s",
                (System.currentTimeMillis() - mStartTime) / 1000, mTerminationCause);
        // Reset so a second stop() returns early and the delegate hears about each call only once.
        mStartTime = 0;

        if (mDelegate != null) {
            mDelegate.onAnalyticsServiceHandleCallTerminated();
        }
    }
}
