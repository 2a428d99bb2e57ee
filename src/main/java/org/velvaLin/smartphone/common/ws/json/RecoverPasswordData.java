/*
 * Builds a password-recovery request: the constructor sets type to password, and the two setters
 * add the code and the new password, refusing null or empty input before any write.
 */
package org.velvaLin.smartphone.common.ws.json;

import org.velvaLin.smartphone.common.utils.StrUtils;

public class RecoverPasswordData extends RequestData
{
	// Possible values for FIELD_REQUEST_TYPE
	public final static String DEFAULT_TYPE_PASSWORD  = "password";
		
	/**
	 * JSON request fields
	 */
	private final static String FIELD_REQUEST_CODE  = "code";
	private final static String FIELD_REQUEST_NEW_PASSWORD = "newpassword";

	public RecoverPasswordData ()
	{
		super();
		
		setType (DEFAULT_TYPE_PASSWORD);
	}

	/*
	 * FIELD_REQUEST_CODE
	 */
	public boolean setCode(String code) 
	{
		if ( StrUtils.isNullOrEmpty(code)) 
			return false;
		
		return super.putString(FIELD_REQUEST_CODE, code);
	}
	
	/*
	 * FIELD_REQUEST_NEW_PASSWORD
	 */
	public boolean setNewPassword(String newPassword) 
	{
		if ( StrUtils.isNullOrEmpty(newPassword)) 
			return false;
		
		return super.putString(FIELD_REQUEST_NEW_PASSWORD, newPassword);
	}
}
