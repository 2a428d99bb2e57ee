/*
 * Callbacks FriendsService uses for request start and finish, failures (always flagged
 * recoverable), add success and the re-read friend list.
 */
package org.velvaLin.smartphone.common.service;

import java.util.List;

import org.velvaLin.smartphone.common.model.FriendItem;

public interface FriendsServiceDelegate {

	void onFriendsServiceRequestDidStart();
	void onFriendsServiceRequestDidFinished();
	void onFriendsServiceRequestFailed(String msg, boolean recoverable);
	void onFriendsServiceRequestAddSuccess();
	void onFriendsServiceRequestAllSuccess(List<FriendItem> list);
}
