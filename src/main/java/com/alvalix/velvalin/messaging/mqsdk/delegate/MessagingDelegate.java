package com.alvalix.velvalin.messaging.mqsdk.delegate;

import com.alvalix.velvalin.messaging.mqsdk.model.IQItem;
import com.alvalix.velvalin.messaging.mqsdk.model.MessageItem;

/**
 * The MessagingDelegate is informed about the status of sent and received messages and about incoming IQs.
 */
public interface MessagingDelegate {
	/**
	 * On message sent
	 * @param message
	 */
	void onMessageSent(MessageItem message);
	
	/**
	 * On message received
	 * @param message
	 */
	void onMessageReceived(MessageItem message);
	
	/**
	 * On message sent failed
	 * @param message
	 * @param error
	 */
	void onMessageSentFailed(MessageItem message, String error);
	
	/**
	 * On IQ message fired/received
	 * @param iq
	 */
	void onIQReceived(IQItem iq);
}
