package org.velvaLin.smartphone.common.service;

/**
 * Callbacks from PushService. Finished follows every started request and every failure, so it is
 * the place to clear an in-progress flag.
 */
public interface PushServiceDelegate {

    void onPushServiceRequestStarted();

    void onPushServiceRequestFinished();

    /**
     * Always followed by Finished; the reason is a readable sentence, not a code.
     */
    void onPushServiceRequestFailed(String reason);

    void onPushServiceSuccessfullyRegistered();

    void onPushServiceSuccessfullyUnRegistered();
}
