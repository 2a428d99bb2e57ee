/*
 * Callbacks ContactService uses for upload start and finish, recoverable failures, and success,
 * where newEntry is false on a conflict.
 */
package org.velvaLin.smartphone.common.service;

public interface ContactServiceDelegate {

	void onContactServiceRequestDidStart();
	void onContactServiceRequestDidFinished();
	void onContactServiceFailedWithError(String msg, boolean recoverable);
	void onContactServiceUploadedSuccessfully(boolean newEntry);

}
