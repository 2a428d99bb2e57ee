/*
 * Carries one voicemail message: id, caller id, timestamp, duration, an int tag, a status and the
 * audio bytes. The shorter constructor leaves the status null, the tag 0 and the data null. The
 * longer one chains to it and adds the status. Every other value is stored and returned as given.
 */
package com.velvalin.ntvoipsdk.model;

import java.util.Date;

public class NtVoicemailItem {

	private int mId;
	private String mCallerId;
	private Date mTimeStamp;
	private int mDuration;
	private int mTag;

	/**
	 * Kept apart from the int tag. Nothing here keeps the two in agreement.
	 */
	public enum kTagStatus {
		kTagStatus_new,
		kTagStatus_read,
		kTagStatus_saved
	}

	/**
	 * Null until setData. The array reference is kept, not copied, so later changes by the caller
	 * show through here.
	 */
	private byte[] mData;

	private kTagStatus mStatus;

	/**
	 * The status stays null here, so readers of getStatus must handle null.
	 */
	public NtVoicemailItem(int id, String callerId, Date timeStamp, int duration) {
		this.mId = id;
		this.mCallerId = callerId;
		this.mTimeStamp = timeStamp;
		this.mDuration = duration;
	}

	public NtVoicemailItem(int id, String callerId, Date timeStamp, int duration, kTagStatus status) {
		this(id, callerId, timeStamp, duration);
		this.mStatus = status;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public void setCallerId(String callerId) {
		this.mCallerId = callerId;
	}

	public void setTimeStamp(Date timeStamp) {
		this.mTimeStamp = timeStamp;
	}

	public void setDuration(int duration) {
		this.mDuration = duration;
	}

	public void setTag(int tag) {
		this.mTag = tag;
	}

	public void setData(byte[] data) {
		this.mData = data;
	}

	public void setStatus(kTagStatus status) {
		this.mStatus = status;
	}

	public int getId() {
		return mId;
	}

	public String getCallerId() {
		return mCallerId;
	}

	public Date getTimeStamp() {
		return mTimeStamp;
	}

	public int getDuration() {
		return mDuration;
	}

	public int getTag() { return mTag; }

	public byte[] getData() {
		return mData;
	}

	public kTagStatus getStatus() {
		return mStatus;
	}
}
