package com.alvalix.velvalin.messaging.mqsdk.delegate;

/**
 * The MessagingPushDelegate is responsible for handling any push notification, and specific operations based on the user's login account.
 */
public interface MessagingPushDelegate {
	
	/**
	 * Received a new voicemail for the logged in user.
	 * At this point the application should do what ever is necessary.
	 * @param message
	 */
	void onMessagePushVoicemail(String message);
	
	/**
	 * Perform a logout operation based on the queue configuration.
	 * @param username
	 * @param password
	 * @param service
	 * @param domain
	 * @param port
	 * @param tls
	 */
	void onMessagePushLogout(String username, String password, String service, String domain, String port, String tls);
}
