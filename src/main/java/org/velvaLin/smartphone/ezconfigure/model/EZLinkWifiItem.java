/*
 * Describes a Wi-Fi network by channel, name, MAC, security label and signal. It also carries the
 * password, auth mode and encryption type used with it. The constructor derives auth mode and
 * encryption type from the security label, and compareTo orders items by signal, strongest first.
 */
package org.velvaLin.smartphone.ezconfigure.model;

public class EZLinkWifiItem implements Comparable {

	private int mSignal;
	private String mCh;
	private String mName;
	private String mMac;
	private String mSecurity;
	private String mPassword;
	
	private String mAuthMode;
	private String mEncryptionType;
	
	public EZLinkWifiItem(String ch, String name, String mac, String security, int signal)
	{
		this.mCh = ch;
		this.mName = name;
		this.mMac = mac;
		this.mSignal = signal;
		this.mSecurity = security;
		this.mAuthMode = "";
		this.mEncryptionType = "";
		// The password starts as a single space rather than an empty string, and setPassword
		// replaces it.
		this.mPassword = " ";
		
		// isProtected reads mSecurity, so that field must be assigned before this line. A null
		// security argument throws NullPointerException here. Example: "WPA2" yields WPA2PSK and
		// AES, while "none" yields a single space for both.
		if (isProtected()) {
			
			mAuthMode = "WPA2PSK";
			mEncryptionType = "AES";
		}
		else
		{
			mAuthMode = " ";
			mEncryptionType = " ";
		}
		
	}
	
	
	public void setCh(String ch)
	{
		this.mCh = ch;
	}
	
	public void setName(String name)
	{
		this.mName = name;
	}
	
	public void setMac(String mac)
	{
		this.mMac = mac;
	}
	
	public void setSecurity(String security)
	{
		this.mSecurity = security;
	}
	
	public void setSignal(int signal)
	{
		this.mSignal = signal;
	}
	
	public void setPassword(String password)
	{
		this.mPassword = password;
	}
	
	public void setAuthMode(String authMode)
	{
		this.mAuthMode = authMode;
	}
	
	public void setEncryptionType(String encryptionType)
	{
		this.mEncryptionType = encryptionType;
	}
	
	public String getCh()
	{
		return this.mCh;
	}
	
	public String getName()
	{
		return this.mName;
	}
	
	public String getMac()
	{
		return this.mMac;
	}
	
	public String getSecurity()
	{
		return this.mSecurity;
	}
	
	public int getSignal()
	{
		return this.mSignal;
	}
	
	public String getPassword()
	{
		return this.mPassword;
	}
	
	
	public String getAuthMode()
	{
		return this.mAuthMode;
	}
	
	public String getEncryptionType()
	{
		return this.mEncryptionType;
	}
	
	public boolean isProtected()
	{
		// Any label other than NONE, in any letter case, counts as protected.
		return !mSecurity.equalsIgnoreCase("NONE");		
	}

	@Override
	public int compareTo(Object another) {

		// Subtracts this signal from the other's. With other at 80 and this at 40 the result is
		// 40, so this sorts after the stronger network. A non-EZLinkWifiItem argument throws
		// ClassCastException.
		return ((EZLinkWifiItem) another).getSignal() - this.mSignal;
	}

}
