/*
 * Builds the JSON body for an account-creation request on top of RequestData. Each setter checks
 * its argument and writes one key through the inherited putString. It returns false when the value
 * is null or empty or when the write fails. No type is set here, so the object holds the brand
 * domain from the base constructor plus whatever setters the caller invokes, and it is read back
 * through json() or url().
 */
package org.velvaLin.smartphone.common.ws.json;

import org.velvaLin.smartphone.common.utils.StrUtils;

public class NewAccountData extends RequestData
{
	/**
	 * JSON request fields
	 */
	public final static String FIELD_REQUEST_FIRST_NAME     = "firstname";
	public final static String FIELD_REQUEST_LAST_NAME      = "lastname";
	public final static String FIELD_REQUEST_TOKEN          = "token";
	public final static String FIELD_REQUEST_CONFIRMATION_CODE = "code";
	
	/**
	 * JSON response fields
	 */
	public final static String FIELD_RESPONSE_FIRST_NAME    = "firstname";
	public final static String FIELD_RESPONSE_LAST_NAME     = "lastname";
	public final static String FIELD_RESPONSE_EMAIL         = "email";
	
	
	public NewAccountData() {
		super();
	}
	
	
	/*
	 * FIELD_REQUEST_FIRST_NAME
	 */
	public boolean setName(String name) {
		if (!StrUtils.isNullOrEmpty(name)) {
			return putString(FIELD_REQUEST_FIRST_NAME, name);
		}
		else {
			return false;
		}
	}
	
	
	/*
	 * FIELD_REQUEST_LAST_NAME
	 */
	public boolean setLName(String lastName) {
		if (!StrUtils.isNullOrEmpty(lastName)) {
			return putString(FIELD_REQUEST_LAST_NAME, lastName);
		}
		else {
			return false;
		}
	}
	
	
	/*
	 * FIELD_REQUEST_USERNAME
	 */
	public boolean setEmail(String email) {
		if (!StrUtils.isNullOrEmpty(email)) {
			// The email goes under the inherited username key, so a later setUsername call
			// replaces it, and the reverse also holds.
			return putString(FIELD_REQUEST_USERNAME, email);
		}
		else {
			return false;
		}
	}
	
	
	/*
	 * FIELD_REQUEST_PASSWORD
	 */
	@Override
	public boolean setPassword(String password) {
		if (!StrUtils.isNullOrEmpty(password)) {
			return putString(FIELD_REQUEST_PASSWORD,password);
		}
		else {
			return false;
		}
	}
	
	
	/*
	 * FIELD_REQUEST_TOKEN
	 */
	public boolean setToken(String token) {
		if (!StrUtils.isNullOrEmpty(token)) { 
			return putString(FIELD_REQUEST_TOKEN, token);
		}
		else {
			return false;
		}
	}
	
	
	/*
	 * FIELD_REQUEST_CONFIRMATION_CODE
	 */
	public boolean setConfirmationCode(String confirmationCode)
	{
		if (!StrUtils.isNullOrEmpty(confirmationCode)) {
			return putString(FIELD_REQUEST_CONFIRMATION_CODE, confirmationCode);
		}
		else {
			return false;
		}
	}
}
