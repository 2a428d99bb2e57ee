package org.velvaLin.smartphone.common.ws.json;

import org.velvaLin.smartphone.common.utils.StrUtils;

/**
 * An emergency contact: its name and the VoIP account (device) that receives the drop-in.
 */
public class EmergencyData extends RequestData
{
	/**
	 * JSON request fields
	 */
	public final static String FIELD_REQUEST_NAME         = "name";
	public final static String FIELD_REQUEST_CONTACT_VOIP = "contactVoip";
	
	public EmergencyData()
	{
		super();
	}
	
	/*
	 * FIELD_REQUEST_NAME
	 */
	public boolean setName(String name)
	{
		// A null or empty name is not stored, and the call returns false. Any value set earlier
		// stays in the request.
		if (!StrUtils.isNullOrEmpty(name))
			return putString(FIELD_REQUEST_NAME, name);
		else
			return false;
	}
	
	/*
	 * FIELD_REQUEST_CONTACT_VOIP
	 */
	public boolean setContactVoip(String contactVoip)
	{
		// A null or empty contactVoip is not stored, and the call returns false.
		if (!StrUtils.isNullOrEmpty(contactVoip))
			return putString(FIELD_REQUEST_CONTACT_VOIP, contactVoip);
		else
			return false;
	}
}
