/*
 * Callback interface through which the connection reports initialization, disconnection or
 * connection failure with an error message, and the stages of recovery.
 */
package com.alvalix.velvalin.messaging.mqsdk.delegate;

public interface ConnectionDelegate {
	public void onConnectionInitialized();
	public void onConnectionDisconnectedWithError(String message);
	public void onConnectionFailedToConnectWithError(String message);
	public void onConnectionWillStartRecovery();
	public void onConnectionRecovered();
	public void onConnectionStartingRecovery();
}
