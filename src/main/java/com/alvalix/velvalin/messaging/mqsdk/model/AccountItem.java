package com.alvalix.velvalin.messaging.mqsdk.model;

/**
 * The AccountItem holds information about the messaging.
 */
public class AccountItem {
	// Properties
	private String mUsername;
	private String mPassword;
	private String mService;
	private String mDomain;
	/**
	 * Port and tls are held as ints here, while the push logout callback passes them as strings.
	 */
	private int mPort;
	private int mTls;

	/**
	 * Builds an AccountItem
	 * @param username
	 * @param password
	 * @param service
	 * @param domain
	 * @param port
	 * @param tls
	 */
	public AccountItem(String username, String password, String service, String domain, int port, int tls){
		// Values are stored as given, with no checks for null, empty or out-of-range input.
		this.mUsername = username;
		this.mPassword = password;
		this.mService = service;
		this.mDomain = domain;
		this.mPort = port;
		this.mTls = tls;
	}
	
	/**
	 * Returns the username property
	 * @return
	 */
	public String getUsername() {
		return mUsername;
	}

	/**
	 * Sets the property username
	 * @param username
	 */
	public void setUsername(String username) {
		this.mUsername = username;
	}

	/**
	 * Returns the password property
	 * @return
	 */
	public String getPassword() {
		return mPassword;
	}

	/**
	 * Sets the property password
	 * @param password
	 */
	public void setPassword(String password) {
		this.mPassword = password;
	}

	/**
	 * Returns the service property
	 * @return
	 */
	public String getService() {
		return mService;
	}

	/**
	 * Sets the property service
	 * @param service
	 */
	public void setService(String service) {
		this.mService = service;
	}

	/**
	 * Returns the domain property
	 * @return
	 */
	public String getDomain() {
		return mDomain;
	}

	/**
	 * Sets the property domain
	 * @param domain
	 */
	public void setDomain(String domain) {
		this.mDomain = domain;
	}

	/**
	 * Returns the port property
	 * @return
	 */
	public int getPort() {
		return mPort;
	}

	/**
	 * Sets the property port
	 * @param port
	 */
	public void setPort(int port) {
		this.mPort = port;
	}

	/**
	 * Returns the tls property
	 * @return
	 */
	public int getTls() {
		return mTls;
	}

	/**
	 * Sets the property tls
	 * @param tls
	 */
	public void setTls(int tls) {
		this.mTls = tls;
	}
	
	/**
	 * Overrides the toString and prints in the readable string form.
	 */
	@Override
	public String toString() {
		// Password, port and tls are left out of the readable form, so printing an account does
		// not show the password.
		return String.format("Username %s, service %s, domain %s", mUsername, mService, mDomain); 
	}
}
