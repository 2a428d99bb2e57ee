/*
 * Pairs two strings, sip and wifi, with a shared-SSID record. Only that record can be replaced
 * after construction, through setShareSSID.
 */
package org.velvaLin.smartphone.ezconfigure.model;

public class EZCurrentSettingItem {

	private String mSip;
	private String mWifi;
	private EZShareSSIDItem mShareSSID;
	
	public EZCurrentSettingItem(String sip, String wifi, EZShareSSIDItem shareSSID)
	{
		this.mSip = sip;
		this.mWifi = wifi;
		this.mShareSSID = shareSSID;
	}
	
	
	public void setShareSSID(EZShareSSIDItem shareSSID)
	{
		this.mShareSSID = shareSSID;
	}


	public String getSip()
	{
		return this.mSip;
	}
	
	public String getWifi()
	{
		return this.mWifi;
	}
	
	public EZShareSSIDItem getShareSSID()
	{
		return this.mShareSSID;
	}
}
