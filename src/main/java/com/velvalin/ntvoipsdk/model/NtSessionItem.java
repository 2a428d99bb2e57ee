/*
 * Holds the state of one call as shown to the user: its id, address, display name, status text and
 * direction, plus hold, mute, speaker, keypad and video toggles. It can also link a contact and a
 * history entry. Nothing is derived. Each value is just stored by a setter and read back by its
 * getter, so callers must keep the flags in step with the call themselves.
 */
package com.velvalin.ntvoipsdk.model;

public class NtSessionItem {

	private long mId;
	private boolean mIsHold;
	private boolean mIsMute;
	private boolean mIsSpeaker;
	private boolean mIsKeypad;
	private boolean mIsVideo;

	private String mCallAddress;
	private String mCallDisplayName;
	private String mCallStatus;

	/**
	 * Only the direction of the call; missed or failed outcomes belong to the history entry.
	 */
	public enum CALL_TYPE {
		TYPE_INCOMING,
		TYPE_OUTGOING
	}
	private CALL_TYPE mCallType;

	/**
	 * Both links start null and stay null until set, so readers must check before use.
	 */
	private NtVoipContactItem mContact;
	private NtVoipHistoryItem mHistory;

	/**
	 * Plain flags with no logic attached; both start false.
	 */
	private boolean mProgress;

	private boolean mAnswered;

	/**
	 * Hold, mute, speaker, keypad, progress and answered all start false. Video is also set false
	 * here, so every new call begins as audio.
	 */
	public NtSessionItem(long id, String callAddress, String callDisplayName, String callStatus, CALL_TYPE callType) {
		this.mId = id;
		this.mCallAddress = callAddress;
		this.mCallDisplayName = callDisplayName;
		this.mCallStatus = callStatus;
		this.mCallType = callType;
		mIsVideo = false;
	}

	/**
	 * The id can be replaced after creation, so code that keys on it must not cache the old value.
	 */
	public void setId(long id) {
		mId = id;
	}

	public void setIsHold(boolean isHold) {
		mIsHold = isHold;
	}

	public void setIsMute(boolean isMute) {
		mIsMute = isMute;
	}

	public void setIsSpeaker(boolean isSpeaker) {
		mIsSpeaker = isSpeaker;
	}

	public void setIsKeypad(boolean isKeypad) {
		mIsKeypad = isKeypad;
	}

	public void setIsVideo(boolean isVideo) {
		mIsVideo = isVideo;
	}

	public void setCallAddress(String callAddress) {
		mCallAddress = callAddress;
	}

	public void setCallDisplayName(String callDisplayName) {
		mCallDisplayName = callDisplayName;
	}

	public void setCallStatus(String callStatus) {
		mCallStatus = callStatus;
	}

	public void setCallType(CALL_TYPE callType) {
		mCallType = callType;
	}

	public void setContact(NtVoipContactItem contact) {
		mContact = contact;
	}

	public void setHistory(NtVoipHistoryItem history) {
		mHistory = history;
	}

	public void setProgress(boolean progress) {
		this.mProgress = progress;
	}

	public void setAnswered(boolean answered) {
		this.mAnswered = answered;
	}


	public long getId() {
		return mId;
	}

	public boolean isHold() {
		return mIsHold;
	}

	public boolean isMute() {
		return mIsMute;
	}

	public boolean isSpeaker() {
		return mIsSpeaker;
	}

	public boolean isKeypad() {
		return mIsKeypad;
	}

	public boolean isVideo() {
		return mIsVideo;
	}

	public String getCallAddress() {
		return mCallAddress;
	}

	public String getCallDisplayName() {
		return mCallDisplayName;
	}

	public String getCallStatus() {
		return mCallStatus;
	}

	public CALL_TYPE getCallType() {
		return mCallType;
	}

	public NtVoipContactItem getContact() {
		return mContact;
	}

	public NtVoipHistoryItem getHistory() {
		return mHistory;
	}

	public boolean getProgress() {
		return mProgress;
	}

	public boolean getAnswered() {
		return mAnswered;
	}

}
