package org.velvaLin.smartphone.common.ws.json;

import org.velvaLin.smartphone.common.utils.StrUtils;

/**
 * Adds a device (line) with an alias and a phone number to the account named by the username.
 */
public class AddDeviceData extends RequestData
{
	/**
	 * JSON request fields
	 */
	public final static String FIELD_REQUEST_ALIAS = "alias";
	public final static String FIELD_REQUEST_PHONE = "phone";
	
	public AddDeviceData()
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
	 * FIELD_REQUEST_PHONE: a blank phone passes the check and is stored trimmed, as "".
	 */
	public boolean setPhone(String phone)
	{
		if (!StrUtils.isNullOrEmpty(phone))
			return putString(FIELD_REQUEST_PHONE, phone);
		else
			return false;
	}
}
