/*
 * Holds a device's identity and network status as thirteen strings. The constructor sets them
 * once, and each has a getter but no setter, so an instance cannot change after it is built. No
 * value is checked or converted, so nulls and empty strings pass through to callers unchanged.
 */
package org.velvaLin.smartphone.ezconfigure.model;

public class EZBasicInfoItem {

	private String mModel;
	private String mMac;
	private String mLoadedVer;
	private String mSoftwareVer;
	private String mBuildTime;
	private String mSerialNumber;
	private String mLineStatus;
	private String mIPAddr;
	private String mSubnetMask;
	private String mPrimaryDNS;
	private String mSecondaryDNS;
	private String mGatewayAddr;
	private String mDHCPServer;
	
	/**
	 * All parameters are positional Strings. Swapping two of them, for example subnetMask and
	 * primaryDNS, still compiles, so call sites must follow this exact order. Each argument is
	 * stored as given.
	 */
	public EZBasicInfoItem(String model, String mac, String loadedVer, String softwareVer, String buildTime,
			String serialNumber, String lineStatus, String ipAddr, String subnetMask, String primaryDNS, String secondaryDNS,
			String gatewayAddr, String dhcpServer)
	{
		this.mModel = model;
		this.mMac = mac;
		this.mLoadedVer = loadedVer;
		this.mSoftwareVer = softwareVer;
		this.mBuildTime = buildTime;
		this.mSerialNumber = serialNumber;
		this.mLineStatus = lineStatus;
		this.mIPAddr = ipAddr;
		this.mSubnetMask = subnetMask;
		this.mPrimaryDNS = primaryDNS;
		this.mSecondaryDNS = secondaryDNS;
		this.mGatewayAddr = gatewayAddr;
		this.mDHCPServer = dhcpServer;
	}
	
	
	public String getModel()
	{
		return this.mModel;
	}
	
	public String getMac()
	{
		return this.mMac;
	}
	
	public String getLoadedVer()
	{
		return this.mLoadedVer;
	}
	
	public String getSoftwareVer()
	{
		return this.mSoftwareVer;
	}
	
	public String getBuildTime()
	{
		return this.mBuildTime;
	}
	
	public String getSerialNumber()
	{
		return this.mSerialNumber;
	}
	
	public String getLineStatus()
	{
		return this.mLineStatus;
	}
	
	
	public String getIPAddr()
	{
		return this.mIPAddr;
	}
	
	public String getSubnetMask()
	{
		return this.mSubnetMask;
	}
	
	
	public String getPrimaryDNS()
	{
		return this.mPrimaryDNS;
	}
	
	public String getSecondaryDNS()
	{
		return this.mSecondaryDNS;
	}
	
	
	public String getGatewayAddr()
	{
		return this.mGatewayAddr;
	}
	
	public String getDHCPServer()
	{
		return this.mDHCPServer;
	}

	
}
