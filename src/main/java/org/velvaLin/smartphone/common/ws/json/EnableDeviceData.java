package org.velvaLin.smartphone.common.ws.json;

import org.velvaLin.smartphone.common.utils.StrUtils;

/**
 * Enables (links) the device with this alias on the account named by the username; the label
 * password is the one printed on the device.
 */
public class EnableDeviceData extends RequestData
{
	/**
	 * JSON request fields
	 */
	public final static String FIELD_REQUEST_ALIAS          = "alias";
	public final static String FIELD_REQUEST_LABEL_PASSWORD = "labelpassword";
	
	public EnableDeviceData()
	{
		super();
	}
	
	/*
	 * FIELD_REQUEST_ALIAS
	 */
	public boolean setAlias(String alias)
	{
		// A null or empty alias is not stored, and the call returns false. Any value set earlier
		// stays in the request.
		if (!StrUtils.isNullOrEmpty(alias))
			return putString(FIELD_REQUEST_ALIAS, alias);
		else
			return false;
	}
	
	/*
	 * FIELD_REQUEST_LABEL_PASSWORD
	 */
	public boolean setLabelPassword(String labelPassword)
	{
		// A null or empty labelPassword is not stored, and the call returns false.
		if (!StrUtils.isNullOrEmpty(labelPassword))
			return putString(FIELD_REQUEST_LABEL_PASSWORD, labelPassword);
		else
			return false;
	}
}
