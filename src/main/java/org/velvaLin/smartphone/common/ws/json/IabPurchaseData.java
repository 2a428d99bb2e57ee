package org.velvaLin.smartphone.common.ws.json;

import org.velvaLin.smartphone.common.utils.StrUtils;

/**
 * A Google Play purchase sent to the server for crediting: payload, SKU, order id, state, the
 * Base64 purchase JSON and its signature, plus the device id and username.
 */
public class IabPurchaseData extends RequestData
{
	/**
	 * JSON request fields
	 */
	public final static String FIELD_REQUEST_PAYLOAD   = "payload";
	public final static String FIELD_REQUEST_SKU       = "sku";
	public final static String FIELD_REQUEST_ORDER_ID  = "orderid";
	public final static String FIELD_REQUEST_STATE     = "state";
	public final static String FIELD_REQUEST_DATA      = "data";
	public final static String FIELD_REQUEST_SIGNATURE = "signature";
	
	public IabPurchaseData()
	{
		super();
	}
	
	/**
	 * Null or empty values are not stored, and the call returns false. A field set earlier keeps
	 * its value. Every setter below goes through here.
	 */
	private boolean putIfSet(String name, String value)
	{
		if (!StrUtils.isNullOrEmpty(value))
			return putString(name, value);
		else
			return false;
	}
	
	public boolean setPayload(String payload)
	{
		return putIfSet(FIELD_REQUEST_PAYLOAD, payload);
	}
	
	public boolean setPurchaseSku(String sku)
	{
		return putIfSet(FIELD_REQUEST_SKU, sku);
	}
	
	/**
	 * The order id goes out under the "orderid" key.
	 */
	public boolean setPurchaseId(String orderId)
	{
		return putIfSet(FIELD_REQUEST_ORDER_ID, orderId);
	}
	
	public boolean setPurchaseState(String state)
	{
		return putIfSet(FIELD_REQUEST_STATE, state);
	}
	
	public boolean setPurchaseData(String data)
	{
		return putIfSet(FIELD_REQUEST_DATA, data);
	}
	
	public boolean setPurchseSignature(String signature)
	{
		return putIfSet(FIELD_REQUEST_SIGNATURE, signature);
	}
}
