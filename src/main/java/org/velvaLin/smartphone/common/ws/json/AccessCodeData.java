package org.velvaLin.smartphone.common.ws.json;

import org.velvaLin.smartphone.common.utils.StrUtils;

/**
 * Request for an access code sent to the owner through the delivery channel (e.g. "email"); the
 * type says what the code is for.
 */
public class AccessCodeData extends RequestData
{
	/**
	 * JSON request fields
	 */
	public final static String FIELD_REQUEST_OWNER    = "owner";
	public final static String FIELD_REQUEST_DELIVERY = "delivery";
	
	public AccessCodeData()
	{
		super();
	}
	
	/*
	 * FIELD_REQUEST_OWNER
	 */
	public boolean setOwner(String owner)
	{
		// A null or empty owner is not stored, and the call returns false. Any value set earlier
		// stays in the request.
		if (!StrUtils.isNullOrEmpty(owner))
			return putString(FIELD_REQUEST_OWNER, owner);
		else
			return false;
	}
	
	/*
	 * FIELD_REQUEST_DELIVERY
	 */
	public boolean setDelivery(String delivery)
	{
		// A null or empty delivery is not stored, and the call returns false.
		if (!StrUtils.isNullOrEmpty(delivery))
			return putString(FIELD_REQUEST_DELIVERY, delivery);
		else
			return false;
	}
}
