package org.velvaLin.smartphone.common.ws.json;

import org.velvaLin.smartphone.common.utils.StrUtils;

/**
 * A friend to add: the name and the friend's VoIP account (SIP username).
 */
public class FriendData extends RequestData
{
	/**
	 * JSON request fields
	 */
	public final static String FIELD_REQUEST_NAME = "name";
	public final static String FIELD_REQUEST_VOIP = "voip";
	
	public FriendData()
	{
		super();
	}
	
	/*
	 * FIELD_REQUEST_NAME
	 */
	public boolean setName(String name)
	{
		// A null or empty name is not stored, and the call returns false.
		if (!StrUtils.isNullOrEmpty(name))
			return putString(FIELD_REQUEST_NAME, name);
		else
			return false;
	}
	
	/*
	 * FIELD_REQUEST_VOIP
	 */
	public boolean setVoip(String voip)
	{
		// A null or empty voip is not stored, and the call returns false.
		if (!StrUtils.isNullOrEmpty(voip))
			return putString(FIELD_REQUEST_VOIP, voip);
		else
			return false;
	}
}
