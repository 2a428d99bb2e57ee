/*
 * Holds the four strings of a login: username, password, user domain and domain. The constructor
 * sets all four together, and each setter replaces one later. No field is checked, so any may be
 * null or empty.
 */
package com.velvalin.ntvoipsdk.model;

public class AccountItem {

	private String mUsername;

	private String mPassword;

	private String mUserDomain;

	private String mDomain;

	public AccountItem(String username, String password, String userDomain, String domain) {
		mUsername = username;
		mPassword = password;
		mUserDomain = userDomain;
		mDomain = domain;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		this.mUsername = username;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	public String getUserDomain() {
		return mUserDomain;
	}

	public void setUserDomain(String userDomain) {
		this.mUserDomain = userDomain;
	}

	public String getDomain() {
		return mDomain;
	}

	public void setDomain(String domain) {
		this.mDomain = domain;
	}

	@Override
	public String toString() {
		// Puts all four fields on one line, password included. A null field prints as the text
		// "null".
		return String.format("Username %s, password %s, userDomain %s, domain %s", mUsername, mPassword, mUserDomain, mDomain);
	}
}
