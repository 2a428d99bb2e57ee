/*
 * Holds a shared network's SSID and password together with either a MAC address or security and
 * WPA algorithm values. Which set is stored depends on the constructor used, and the fields that
 * constructor skips stay null.
 */
package org.velvaLin.smartphone.ezconfigure.model;

import org.velvaLin.smartphone.common.utils.StrUtils;

public class EZShareSSIDItem {

	private String mSSID;
	private String mPassword;
	private String mMac;
	private String mSecurity;
	private String mWPAAlgo;
	
	
	public EZShareSSIDItem(String ssid, String password, String mac)
	{
		this.mSSID = ssid;
		this.mPassword = password;
		this.mMac = mac;
	}
	
	public EZShareSSIDItem(String ssid, String password, String security, String wpaAlgo)
	{
		this.mSSID = ssid;
		this.mPassword = password;
		this.mSecurity = security;
		this.mWPAAlgo = wpaAlgo;
		
		// Keeps only the text before the first semicolon, so "a;b" becomes "a". Null, empty and
		// semicolon-free values are kept unchanged.
		if (!StrUtils.isNullOrEmpty(this.mSecurity)) {
			
			if (this.mSecurity.contains(";")) {
				
				String[] parts = this.mSecurity.split(";", -1);
				this.mSecurity = parts[0];
			}
		}
		
		// Applies the same first-segment trimming to the WPA algorithm.
		if (!StrUtils.isNullOrEmpty(this.mWPAAlgo)) {
			
			if (this.mWPAAlgo.contains(";")) {
				
				String[] parts = this.mWPAAlgo.split(";", -1);
				this.mWPAAlgo = parts[0];
			}
		}

	}
	
	
	public String getSSID()
	{
		return this.mSSID;
	}
	
	public String getPassword()
	{
		return this.mPassword;
	}
	
	public String getMac()
	{
		return this.mMac;
	}
	
	public String getSecurity()
	{
		return this.mSecurity;
	}
	
	public String getWPAAlgo()
	{
		return this.mWPAAlgo;
	}
}
