/*
 * Holds request parameters in one JSONObject and turns them into either a JSON body through json()
 * or a query string through url(). The constructor creates the object and stores the brand domain,
 * so every instance, subclasses included, starts with that key; subclass constructors then add
 * defaults such as type. Typed setters reject null or empty strings and go through putString,
 * which trims. The put methods report a JSONException by logging it and returning false instead of
 * throwing. Writing a key that already exists replaces its value.
 */
package org.velvaLin.smartphone.common.ws.json;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;

public class RequestData 
{
	public final static String FIELD_REQUEST_USERNAME      = "username";
	public final static String FIELD_REQUEST_PASSWORD      = "password";
	public final static String FIELD_REQUEST_TYPE          = "type";
	public final static String FIELD_REQUEST_PRIMARY       = "primary";
	public final static String FIELD_REQUEST_DEVICE_ID     = "deviceid";
	public final static String FIELD_REQUEST_BRAND_DOMAIN  = "branddomain";
	public final static String FIELD_REQUEST_PROVIDER	   = "provider";
	
	
	/*
	 * For error responses
	 */
	public final static String FIELD_RESPONSE_ERROR 		   = "errors";
	public final static String FIELD_RESPONSE_ERROR_CODE 	   = "code";
	public final static String FIELD_RESPONSE_ERROR_DATA 	   = "data";
	public final static String FIELD_RESPONSE_ERROR_TRANSACTION= "transaction";
	public final static String FIELD_RESPONSE_ERROR_USR_MESSAGE= "usrmsg";
	public final static String FIELD_RESPONSE_ERROR_SUGGESTIONS= "suggestions";

	protected final static String FIELD_REQUEST_CUSTOM_HEADER_NAME = "Auth-Api-Key";
	
	/* Used in shenetics requests */
	protected final static String FIELD_REQUEST_SHENETICS_KEY	  = "key";
	protected final static String FIELD_REQUEST_SHENETICS_SECRET  = "secret";
	protected final static String FIELD_REQUEST_SHENETICS_PASSWORD= "pwd";
	protected final static String FIELD_REQUEST_SHENETICS_ID	  = "id";
	protected final static String FIELD_REQUEST_SHENETICS_ACTION  = "action";
	
	private final static String FIELD_REQUEST_HEADER_NAME = "headerName";
	private final static String FIELD_REQUEST_HEADER_VALUE = "headerValue";
	
	
	
	private final static String TAG= RequestData.class.getCanonicalName();

	/**
	 * Protected so subclasses can read it; it is created once in the constructor and never
	 * reassigned in this class.
	 */
	protected JSONObject json;
	
	private final static String START_SYMBOL= "?";

	private final static String  EQUALS_SYMBOL= "=";

	private final static String  DIVISOR_SYMBOL= "&";
	
	
	
	public RequestData() 
	{
		json= new JSONObject();
		
		
		try 
		{
			// A failure here is only logged, which leaves json present but without the brand
			// domain.
			json.put(FIELD_REQUEST_BRAND_DOMAIN, "brand.example");
		} 
		catch (Exception e) 
		{
			Logger.log("Unable to create the RequestData object: %s", e.getMessage());
		}
	}
	
	
	/*
	 * FIELD_REQUEST_TYPE
	 */
	public boolean setType(String type) 
	{
		if (!StrUtils.isNullOrEmpty(type))
			return putString(FIELD_REQUEST_TYPE, type);
		else
			return false;
	}
	
	
	/*
	 * FIELD_REQUEST_USERNAME
	 */
	public boolean setUsername(String username) 
	{
		if (!StrUtils.isNullOrEmpty(username))
			return putString(FIELD_REQUEST_USERNAME, username);
		else
			return false;
	}
	
	
	/*
	 * FIELD_REQUEST_PASSWORD
	 */
	public boolean setPassword(String password) 
	{
		if (!StrUtils.isNullOrEmpty(password)) 
			return putString(FIELD_REQUEST_PASSWORD, password);
		else
			return false;
	}
	
	
	/*
	 * FIELD_REQUEST_DEVICE_ID
	 */
	
	public boolean setDeviceId(String deviceId)
	{
		if (!StrUtils.isNullOrEmpty(deviceId)) 
			return putString(FIELD_REQUEST_DEVICE_ID, deviceId);
		else
			return false;
	}//setDeviceId
	
	
	
	public boolean putInt(String name, int value)
	{
		try
		{
			json.put(name, value);
			return true;
		}
		catch (JSONException ex)
		{
			Logger.log("Unable to put Int with name: " + name);
			return false;
		}
	}//putInt
	
	
	/**
	 * Trims before storing, so "  bob " is kept as "bob". The value must be non-null, because the
	 * try block only catches JSONException, and a NullPointerException from trim() would propagate
	 * to the caller.
	 */
	public boolean putString(String name, String value)
	{
		try
		{
			json.put(name, value.trim());
			return true;
		}
		catch (JSONException ex)
		{
			Logger.log("Unable to put String with name: " + name);
			return false;
		}
	}//putString
	
	
	public boolean putBoolean(String name, boolean value)
	{
		try
		{
			json.put(name, value);
			return true; 
		}
		catch (JSONException ex)
		{
			Logger.log("Unable to put boolean with name: " + name);
			return false;
		}
	}//putBoolean
	
	
	
	/**
	 * Parses value as JSON object text and nests the result, so {"a":1} becomes a sub-object
	 * rather than a string. Text that does not parse makes the JSONObject constructor throw
	 * JSONException, and the method returns false.
	 */
	public boolean putObject(String name, String value)
	{
		try
		{
			json.put(name, new JSONObject(value));
			return true;
		}
		catch (JSONException ex)
		{
			Logger.log("Unable to put object with name: " + name);
			return false;
		}	
	}//putObject
	
	
	/**
	 * Same as putObject, except value must be JSON array text such as [1,2].
	 */
	public boolean putArray(String name, String value)
	{
		try
		{
			json.put(name, new JSONArray(value));
			return true;
		}
		catch (JSONException ex)
		{
			Logger.log("Unable to put array with name: " + name);
			return false;
		}	
	}//putArray
	
	
	
	public String stringForKey(String key)
	{
		// optString yields an empty string for a missing key and the string form of a non-string
		// value.
		return json.optString(key);
	}//stringForKey
	
	
	public String json()
	{
		return json.toString();
	}//json
	
	
	
	public String url()
	{
		String query= START_SYMBOL;
		
		Iterator<String> it= json.keys();
		String key, value;
		
		while (it.hasNext())
		{
			key= it.next();
			// Concatenation turns every value, including numbers, booleans and nested objects,
			// into its string form before encoding.
			value= json.opt(key) + "";
			
			try
			{
				// If encoding throws, the unencoded value is still appended, because value keeps
				// its earlier content.
				if ( !StrUtils.isNullOrEmpty(value))
					value= URLEncoder.encode(value, "utf-8");
			}
			catch (Exception ex)
			{
				Logger.log("Unable to encode key (%s)", key);
			}

			
			// With fields type=device and phonenumber=+1 555, the loop builds
			// ?type=device&phonenumber=%2B1+555& plus the brand domain pair, in key iteration
			// order. URLEncoder turns + into %2B and a space into +.
			query+= key + EQUALS_SYMBOL + value + DIVISOR_SYMBOL;
		}
		
		// drop the trailing divisor (or the start symbol when there are no fields)
		return query.substring(0, query.length() - 1);
	}//url
}
