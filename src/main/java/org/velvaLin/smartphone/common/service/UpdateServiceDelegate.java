/*
 * Callbacks UpdateService makes on the UI thread: request started, request finished, then the
 * update verdict with its server message.
 */
package org.velvaLin.smartphone.common.service;

public interface UpdateServiceDelegate {
    public void onUpdateServiceRequestFinished();
    
    public void onUpdateServiceRequestStarted();
    
	public void onUpdateServiceFinished(boolean newVersionAvailable, String message);
}
