/*
 * Callback contract for a VoIP engine's events: registration success or failure with status text
 * and code, and the call invite lifecycle from incoming or trying through ringing, session
 * progress, answered and connected to closed or failed. It also covers transfer progress and
 * results, raw video frames and BLF item updates. Most callbacks identify their call by the long
 * cid.
 */
package com.velvalin.ntvoipsdk.util.delegate;

import com.velvalin.ntvoipsdk.model.NtBLFItem;

public interface NtVoipEventDelegate {
	public void onRegisterSuccess(String statusText, int statusCode);
	public void onRegisterFailure(String statusText, int statusCode);
	public void onVoipInviteIncoming(long cid, String callerName, String callerNumber, String callerUri, String destinationName, String destinationNumber, String destinationUri, boolean isVideoCall, boolean onHold, String headers);
	/**
	 * These two are the only callbacks that return a value: the implementer answers with a boolean
	 * whether to ring and whether to vibrate.
	 */
	public boolean onVoipInvitePlayRingtone();
	public boolean onVoipInviteVibrate();
	public void onVoipInviteFailure(long cid, String reason, int error);
	public void onVoipInviteRinging(long cid, String reason, int error);
	public void onVoipInviteAnswered(long cid, String callerName, String callerNumber, String callerUri, String destinationName, String destinationNumber, String destinationUri, boolean isVideoCall, boolean onHold);
	public void onVoipInviteClosed(long cid);
	public void onVoipVideoRawCallback(long cid, int width, int height, int orientation, byte[] data, int dataLength);
	public void onVoipInviteConnected(long cid);
	public void onVoipTransferRinging(long cid);
	public void onVoipTransferTrying(long cid);
	public void onVoipACTVTransferFailure(long cid, String reason, int error);
	public void onVoipACTVTransferSuccess(long cid);
	/**
	 * The three exists-flags say whether the session progress carries early media, audio and video.
	 */
	public void onVoipInviteSessionProgress(long cid, String audioCodecs, String videoCodecs, boolean existsEarlyMedia, boolean existsAudio, boolean existsVideo);
	public void onVoipBLFUpdate(NtBLFItem blfItem);
	public void onVoipInviteTrying(long cid);
}
