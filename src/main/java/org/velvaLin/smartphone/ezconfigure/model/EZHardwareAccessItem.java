/*
 * Holds two credential pairs as plain strings: an SSID with its password, and an admin name with
 * its password. Each value has its own setter, and nothing is checked.
 */
package org.velvaLin.smartphone.ezconfigure.model;

public class EZHardwareAccessItem {

	private String mSSID;
	private String mSSIDPassword;
	private String mAdmin;
	private String mAdminPassword;
	
	/**
	 * All four arguments are Strings in positional order. Passing the admin values in the SSID
	 * slots compiles without error.
	 */
	public EZHardwareAccessItem(String ssid, String ssidPassword, String admin, String adminPassword)
	
	{
		this.mSSID = ssid;
		this.mSSIDPassword = ssidPassword;
		this.mAdmin = admin;
		this.mAdminPassword = adminPassword;
	}
	
	
	public void setSSID(String value)
	{
		this.mSSID = value;
	}
	
	public void setSSIDPassword(String value)
	{
		this.mSSIDPassword = value;
	}
	
	public void setAdmin(String value)
	{
		this.mAdmin = value;
	}
	
	public void setAdminPassword(String value)
	{
		this.mAdminPassword = value;
	}
	
	
	public String getSSID()
	{
		return this.mSSID;
	}
	
	public String getSSIDPassword()
	{
		return this.mSSIDPassword;
	}
	
	public String getAdmin()
	{
		return this.mAdmin;
	}
	
	public String getAdminPassword()
	{
		return this.mAdminPassword;
	}
}
