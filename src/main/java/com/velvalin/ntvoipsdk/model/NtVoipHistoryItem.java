/*
 * Records one call history entry: id, start and end dates, the remote address, a
 * direction-and-missed type and a success or failure status. Type and status are passed as ints
 * and mapped to their enums by the int setters. Each enum's getId gives the same int back, so
 * values can be stored as numbers and rebuilt. The short constructor builds a new entry. The long
 * one restores a stored entry with all its fields.
 */
package com.velvalin.ntvoipsdk.model;

import java.util.Date;

public class NtVoipHistoryItem {

	private int mId;

	private Date mCreationDate;

	private Date mEndDate;

	private String mAddress;

	public enum HISTORY_TYPE {
		TYPE_INCOMING,
		TYPE_OUTGOING,
		TYPE_INCOMING_MISSED,
		TYPE_OUTGOING_MISSED;

		/**
		 * The inverse of setType(int). Outgoing missed is the default branch and returns 3.
		 */
		public int getId() {
			switch (this) {
				case TYPE_INCOMING:
					return 0;
				case TYPE_OUTGOING:
					return 1;
				case TYPE_INCOMING_MISSED:
					return 2;
			}
			return 3;
		}
	}

	private HISTORY_TYPE mType;

	public enum HISTORY_STATUS {
		STATUS_SUCCESSFUL,
		STATUS_FAILED;

		/**
		 * Only success maps to 0. Failed returns 1.
		 */
		public int getId() {
			switch (this) {
				case STATUS_SUCCESSFUL:
					return 0;
			}
			return 1;
		}
	}

	private HISTORY_STATUS mStatus;

	public NtVoipHistoryItem(String address, int statusId, int typeId) {
		// -1 marks an entry with no assigned id yet. The creation date is taken now, and the end
		// date stays null until setEndDate.
		this.mId = -1;
		this.mCreationDate = new Date();

		this.mAddress = address;
		setStatus(statusId);
		setType(typeId);
	}

	public NtVoipHistoryItem(int id, Date creationDate, Date endDate, String address, int statusId, int typeId) {
		this.mId = id;
		this.mCreationDate = creationDate;
		this.mEndDate = endDate;
		this.mAddress = address;
		setStatus(statusId);
		setType(typeId);
	}

	public int getId() {
		return mId;
	}

	public Date getCreationDate() {
		return mCreationDate;
	}

	public Date getEndDate() {
		return mEndDate;
	}

	public String getAddress() {
		return mAddress;
	}

	public HISTORY_TYPE getType() {
		return mType;
	}

	public HISTORY_STATUS getStatus() {
		return mStatus;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public void setCreationDate(Date creationDate) {
		this.mCreationDate = creationDate;
	}

	public void setEndDate(Date endDate) {
		this.mEndDate = endDate;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public void setType(HISTORY_TYPE type) {
		this.mType = type;
	}

	/**
	 * Ids outside 0 to 3 change nothing, so after construction the type can stay null.
	 */
	public void setType(int typeId) {
		switch (typeId) {
			case 0:
				this.mType = HISTORY_TYPE.TYPE_INCOMING;
				break;
			case 1:
				this.mType = HISTORY_TYPE.TYPE_OUTGOING;
				break;
			case 2:
				this.mType = HISTORY_TYPE.TYPE_INCOMING_MISSED;
				break;
			case 3:
				this.mType = HISTORY_TYPE.TYPE_OUTGOING_MISSED;
				break;
		}
	}

	public void setStatus(HISTORY_STATUS status) {
		this.mStatus = status;
	}

	/**
	 * Ids other than 0 or 1 change nothing. As with setType, an unknown id at construction leaves
	 * the status null.
	 */
	public void setStatus(int statusId) {
		switch (statusId) {
			case 0:
				this.mStatus = HISTORY_STATUS.STATUS_SUCCESSFUL;
				break;
			case 1:
				this.mStatus = HISTORY_STATUS.STATUS_FAILED;
				break;
		}
	}
}
