/*
 * Carries one contact: id, avatar bytes, first and last name, phone, state room and a guest or
 * directory type. The type travels as an int. The constructor turns it into the enum through
 * setType(int), and CONTACT_TYPE.getId turns it back. getFullName joins the two name parts for
 * display.
 */
package com.velvalin.ntvoipsdk.model;

import com.velvalin.ntvoipsdk.util.StrUtils;

public class NtVoipContactItem {

	private int mId;
	private byte[] mAvatar;
	private String mName;
	private String mLast;
	private String mPhone;
	private String mStateRoom;

	public enum CONTACT_TYPE {
		TYPE_GUEST,
		TYPE_DIRECTORY;

		/**
		 * Only guest maps to 0; every other value returns 1.
		 */
		public int getId() {
			switch (this) {
				case TYPE_GUEST:
					return 0;
			}
			return 1;
		}
	}

	private CONTACT_TYPE mType;

	public NtVoipContactItem(int id, byte[] avatar, String name, String last, String phone, String stateRoom, int typeId) {
		this.mId = id;
		this.mAvatar = avatar;
		this.mName = name;
		this.mLast = last;
		this.mPhone = phone;
		this.mStateRoom = stateRoom;
		// An id other than 0 or 1 leaves the type null.
		setType(typeId);
	}

	public void setId(int id) {
		this.mId = id;
	}

	public void setAvatar(byte[] avatar) {
		this.mAvatar = avatar;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public void setLast(String last) {
		this.mLast = last;
	}

	public void setPhone(String phone) {
		this.mPhone = phone;
	}

	public void setStateRoom(String stateRoom) {
		this.mStateRoom = stateRoom;
	}

	public void setType(CONTACT_TYPE type) {
		this.mType = type;
	}

	/**
	 * Unknown ids are ignored, so the current type stays as it was.
	 */
	public void setType(int typeId) {
		switch (typeId) {
			case 0:
				this.mType = CONTACT_TYPE.TYPE_GUEST;
				break;
			case 1:
				this.mType = CONTACT_TYPE.TYPE_DIRECTORY;
				break;
		}
	}

	public int getId() {
		return mId;
	}

	public byte[] getAvatar() {
		return mAvatar;
	}

	public String getName() {
		return mName;
	}

	public String getFullName() {
		// A space is added only when a last name exists. For example, "Ann" and "Lee" give "Ann
		// Lee", and "Ann" with a null last name gives "Ann". A null first name prints as "null".
		return mName+(StrUtils.isNullOrEmpty(mLast) ? "" : " "+mLast);
	}

	public String getLast() {
		return mLast;
	}

	public String getPhone() {
		return mPhone;
	}

	public String getStateRoom() {
		return mStateRoom;
	}

	public CONTACT_TYPE getType() {
		return mType;
	}
}
