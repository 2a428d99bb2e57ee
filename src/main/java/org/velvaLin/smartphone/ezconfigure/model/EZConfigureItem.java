/*
 * Gathers SIP credentials and domain, a device id, hardware access credentials, a MAC address, a
 * first-time Wi-Fi flag, the chosen Wi-Fi network and a provisioning DeviceItem in one mutable
 * object. Every field has a plain setter and getter, so callers can fill it in steps and read it
 * back later. Nothing is validated.
 */
package org.velvaLin.smartphone.ezconfigure.model;

import org.velvaLin.smartphone.provisioning.model.DeviceItem;

public class EZConfigureItem {

	private String mSipUsername;	
	private String mSipPassword;
	private String mSipDomain;	
	private String mDeviceId;	
	private EZHardwareAccessItem mHardwareAccess;	
	private String mMacAddress;
	private boolean mIsFirstTimeWifiConfigured;
	private EZLinkWifiItem mSelectedWifiItem;
	private DeviceItem mDeviceItem;
	
	/**
	 * Leaves every reference field null and mIsFirstTimeWifiConfigured false until a setter runs.
	 */
	public EZConfigureItem()
	{		
		
	}
	
	/**
	 * Runs the no-argument constructor first, then sets only the three SIP fields and the device
	 * id. Hardware access, MAC, Wi-Fi item and device item stay null.
	 */
	public EZConfigureItem(String sipUsername, String sipPassword, String sipDomain, String deviceId)
	{
		this();
		
		this.mSipUsername = sipUsername;
		this.mSipPassword = sipPassword;
		this.mSipDomain = sipDomain;
		this.mDeviceId = deviceId;
	}
	
	
	public void setSipUsername(String sipUsername)
	{
		this.mSipUsername = sipUsername;
	}
	
	public void setSipPassword(String sipPassword)
	{
		this.mSipPassword = sipPassword;
	}
	
	public void setSipDomain(String sipDomain)
	{
		this.mSipDomain = sipDomain;
	}
	
	public void setDeviceId(String deviceId)
	{
		this.mDeviceId = deviceId;
	}
	
	public void setHardwareAccess(EZHardwareAccessItem item)
	{
		this.mHardwareAccess = item;
	}
	
	public void setMacAddress(String value)
	{
		this.mMacAddress = value;
	}
	
	public void setIsFirstTimeWifiConfigured(boolean value)
	{
		this.mIsFirstTimeWifiConfigured = value;
	}
	
	public void setSelectedWifiItem(EZLinkWifiItem item)
	{
		this.mSelectedWifiItem = item;
	}
	
	public void setDeviceItem(DeviceItem deviceItem)
	{
		this.mDeviceItem = deviceItem;
	}
	
	
	
	public String getSipUsername()
	{
		return this.mSipUsername;
	}
	
	public String getSipPassword()
	{
		return this.mSipPassword;
	}
	
	public String getSipDomain()
	{
		return this.mSipDomain;
	}
	
	public String getDeviceId()
	{
		return this.mDeviceId;
	}
	
	public EZHardwareAccessItem getHardwareAccess()
	{
		return this.mHardwareAccess;
	}
	
	
	public String getMacAddress()
	{		
		return this.mMacAddress;
	}
	
	public boolean isFirstTimeWifiConfigured()
	{
		return this.mIsFirstTimeWifiConfigured;
	}
	
	public EZLinkWifiItem getSelectedWifiItem()
	{
		return this.mSelectedWifiItem;
	}
	
	public DeviceItem getDeviceItem()
	{
		return this.mDeviceItem;
	}
	

}
