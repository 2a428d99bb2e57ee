package org.velvaLin.smartphone.common.service;

/**
 * Callback from AnalyticsService once a connected call has been recorded as ended.
 */
public interface AnalyticsServiceDelegate {
    /**
     * Called at most once per start(), after the start time is reset, so a stop() made from here
     * returns early.
     */
    void onAnalyticsServiceHandleCallTerminated();
}
