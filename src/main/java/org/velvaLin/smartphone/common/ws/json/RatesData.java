/*
 * Builds a rate lookup request whose type is set to device at construction and whose phone number
 * is added by setPhoneNumber.
 */
package org.velvaLin.smartphone.common.ws.json;

import org.velvaLin.smartphone.common.utils.StrUtils;

public class RatesData extends RequestData
{
	// Possible values for FIELD_REQUEST_TYPE
	public final static String DEFAULT_TYPE_DEVICE   = "device";
	
	
	/* JSON request fields */
	public final static String FIELD_REQUEST_PHONE_NUMBER = "phonenumber";
	
	
	/**
	 * JSON response fields
	 */
	public final static String FIELD_RESPONSE_CALLED = "called";
	public final static String FIELD_RESPONSE_RATE   = "rate";
    public final static String FIELD_RESPONSE_RATES      = "rates";
    public final static String FIELD_RESPONSE_LOCATION   = "location";
    
	public RatesData()
	{
		super(); 
		// setType replaces any earlier value for the type key, so callers can still override
		// device after construction.
		setType(DEFAULT_TYPE_DEVICE);
	}
	/*
	 * FIELD_REQUEST_PHONE_NUMBER
	 */
	public boolean setPhoneNumber(String phoneNumber)
	{
		if ( !StrUtils.isNullOrEmpty(phoneNumber))
			return putString(FIELD_REQUEST_PHONE_NUMBER, phoneNumber);
		else 
			return false;
	}
}
