/*
 * Holds a push-registration request: the constructor seeds the platform key with the GCM default,
 * and setToken adds the device token, both through the inherited putString.
 */
package org.velvaLin.smartphone.common.ws.json;

import org.velvaLin.smartphone.common.utils.StrUtils;

public class PushNotificationData extends RequestData
{
	// Possible values for FIELD_REQUEST_PLATFORM
	public final static String DEFAULT_PLATFORM = "GCM";
	
	
	/**
	 * JSON request fields
	 */
	public final static String FIELD_REQUEST_TOKEN	   = "token";
	public final static String FIELD_REQUEST_PLATFORM = "platform";
	
	/**
	 * JSON response fields
	 */
	public final static String FIELD_RESPONSE_ID = "id";
	public final static String FIELD_RESPONSE_TOKEN = "token";
	
	
	public PushNotificationData()
	{
		super(); 
		// This runs after the base constructor, so the JSON object already exists. A later
		// setPlatform call overwrites this value, while a null or empty argument returns false and
		// keeps the default.
		setPlatform(DEFAULT_PLATFORM);
	}
	
	/*
	 * FIELD_REQUEST_TOKEN
	 */
	public boolean setToken(String token) {
		if ( !StrUtils.isNullOrEmpty(token))
			return putString( FIELD_REQUEST_TOKEN, token);
		else 
			return false;
	}
	
	/*
	 * FIELD_REQUEST_PLATFORM
	 */
	public boolean setPlatform(String platform) {
		if (!StrUtils.isNullOrEmpty(platform))
			return putString( FIELD_REQUEST_PLATFORM, platform);
		else 
			return false;
	}
}
