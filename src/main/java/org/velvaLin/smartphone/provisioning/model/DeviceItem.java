/*
 * Mutable holder for one device's alias, name, type, group, id, link state, phone and username.
 * The values are set through either constructor and can then be changed one field at a time with
 * setters.
 */
package org.velvaLin.smartphone.provisioning.model;

public class DeviceItem {

	// Data
	private String mName;
	private String mAlias;
	private String mType;
	private int mGroup;
	private int mDeviceId;
	private boolean mLinked;
	/**
	 * After the first constructor this is an empty string, not null; the second constructor sets
	 * whatever phone the caller passes.
	 */
	private String mPhone;
	private String mUsername;
	
	// Construction
	public DeviceItem(String alias, String name, String type, int group, int deviceId, boolean linked) {
		// This constructor takes the link state from the caller, sets the phone to an empty string
		// and leaves the username null.
		mAlias = alias;
		mName = name;
		mType = type;
		mGroup = group;
		mDeviceId = deviceId;
		mLinked = linked;
		mPhone = "";
	}

    /**
     * This constructor always marks the device as linked and takes the phone and username from the
     * caller.
     */
    public DeviceItem(String alias, String name, String type, int group, int deviceId, String phone, String username) {
        mAlias = alias;
        mName = name;
        mType = type;
        mGroup = group;
        mDeviceId = deviceId;
        mLinked = true;
        mPhone = phone;
        mUsername = username;
    }

	// Accessors
	public void setAlias(String alias) {
		mAlias = alias;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public void setType(String type) {
		mType = type;
	}
	
	public void setGroup(int group) {
		mGroup = group;
	}

	public void setDeviceId(int deviceId) {
		mDeviceId = deviceId;
	}

	public void setLinked(boolean linked) {
		mLinked = linked;
	}

	public void setPhone(String phone) {
		mPhone = phone;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getAlias() {
		return mAlias;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getType() {
		return mType;
	}
	
	public int getGroup() {
		return mGroup;
	}

	public int getDeviceId() {
		return mDeviceId;
	}

	public boolean getLinked() {
		return mLinked;
	}

	public String getPhone() {
		return mPhone;
	}

	public String getUsername() {
		return mUsername;
	}
}
