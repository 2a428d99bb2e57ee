/*
 * Builds a catalogue request for items: the constructor sets type to category, and the setters add
 * category, subcategory, action and item data type, each rejecting null or empty strings. The
 * DEFAULT_ constants are string values grouped under section comments named after those fields.
 * The FIELD_REQUEST_DATA_ and FIELD_RESPONSE_ keys name entries that no method in this class
 * writes or reads. addItemDataWithKey writes nothing, so item data cannot be added through it.
 */
package org.velvaLin.smartphone.common.ws.json;

import org.velvaLin.smartphone.common.utils.StrUtils;

public class ShowItemsData extends RequestData
{
	//-----------Type------------------
	public static final String DEFAULT_REQUEST_TYPE_CATEGORY = "category";
	public static final String DEFAULT_REQUEST_DATA_TYPE_INFO = "info";
	public static final String DEFAULT_REQUEST_DATA_TYPE_DB   = "db";
	 
	//-----------Category--------------
	public static final String DEFAULT_REQUEST_CATEGORY_CREDIT = "credit";
	/**
	 * Same text as DEFAULT_REQUEST_DB_ATTRIBUTE_DID, so the two are interchangeable as strings.
	 */
	public static final String DEFAULT_REQUEST_CATEGORY_DID = "did";
		
	 
	//-----------SubCategory-----------
	public static final String DEFAULT_REQUEST_SUBCATEGORY_DID_CA = "didSubscription38"; 
	public static final String DEFAULT_REQUEST_SUBCATEGORY_DID_USA = "didSubscription225"; 
	public static final String DEFAULT_REQUEST_SUBCATEGORY_CALLPLAN = "callplanBasic";
	public static final String DEFAULT_REQUEST_SUBCATEGORY_CREDIT = "credit";
	public static final String DEFAULT_REQUEST_TYPE_CATEGORY_ADVANCED = "categoryadvanced";
	public static final String DEFAULT_REQUEST_CATEGORY_CALLPLAN = "callplan";
	 
	//-----------Action----------------
	public static final String DEFAULT_REQUEST_ACTION_RENEW = "renewal";
		
	//-------itemdatatype--------------
	public static final String DEFAULT_REQUEST_DB_TABLE_DID = "cc_did";
	public static final String DEFAULT_REQUEST_DB_ATTRIBUTE_DID = "did";
	 
	 
	/**
	 * JSON request fields
	 */
	public final static String FIELD_REQUEST_CATEGORY= "category";
	public final static String FIELD_REQUEST_SUBCATEGORY= "subcategory";
	/**
	 * FIELD_REQUEST_DATA_ACTION below has the same key text, so setAction and a direct put under
	 * that constant write the same entry.
	 */
	public final static String FIELD_REQUEST_ACTION = "action";
	public final static String FIELD_REQUEST_ITEM_DATA_TYPE= "itemdatatype";
	public final static String FIELD_REQUEST_ITEM_DATA= "itemdata";
	
	/**
	 * No setter here writes these keys; they can be stored by key with the inherited put methods.
	 */
	public final static String FIELD_REQUEST_DATA_DATA= "data";
	public final static String FIELD_REQUEST_DATA_ACTION= "action";
	public final static String FIELD_REQUEST_DATA_SUCCESS_MESSAGE= "success";
	public final static String FIELD_REQUEST_DATA_DISPLAY_MESSAGE= "message";
	public final static String FIELD_REQUEST_DATA_LATE= "late";
	public final static String FIELD_REQUEST_DATA_URL_ROUTE= "urlroute";
	public final static String FIELD_REQUEST_DATA_EXPIRES= "expires";
	public final static String FIELD_REQUEST_DATA_DB_TABLE = "table";
	public final static String FIELD_REQUEST_DATA_DB_ATTRIBUTE = "attribute";
	public final static String FIELD_REQUEST_DATA_DB_VALUE = "value";
	public final static String FIELD_REQUEST_DATA_DB_ID = "id";
	
	
	/**
	 * JSON response fields
	 */
	public final static String FIELD_RESPONSE_ITEMS= "items";
	public final static String FIELD_RESPONSE_QUANTITY= "quantity";
	public final static String FIELD_RESPONSE_ID= "id";
	public final static String FIELD_RESPONSE_UNIT= "unit";
	public final static String FIELD_RESPONSE_PRICE= "price";
	public final static String FIELD_RESPONSE_CATEGORY= "category";
	public final static String FIELD_RESPONSE_ENDDATE= "enddate";
	public final static String FIELD_RESPONSE_STARTDATE= "startdate";
	public final static String FIELD_RESPONSE_TYPE= "type";
	public final static String FIELD_RESPONSE_DESCRIPTION= "description";
	public final static String FIELD_RESPONSE_NAME= "name";
	public final static String FIELD_RESPONSE_AVAILABLE= "available";
	public final static String FIELD_RESPONSE_FEES= "fees";
	public final static String FIELD_RESPONSE_STATUS= "status";
	public final static String FIELD_RESPONSE_PROMOTIONAL= "promotional";
	public final static String FIELD_RESPONSE_CODE= "code";
	public final static String FIELD_RESPONSE_ERRORS= "errors";
	
	
	
	public ShowItemsData()
	{
		super(); 
		// This runs after super(), so the brand domain is already present when type is added.
		setType(DEFAULT_REQUEST_TYPE_CATEGORY);
	}
	/*
	 * FIELD_REQUEST_CATEGORY
	 */
	public boolean setCategory(String category)
	{
		if ( !StrUtils.isNullOrEmpty(category))
			return putString(FIELD_REQUEST_CATEGORY, category);
		else 
			return false;
	}
	
	/*
	 * FIELD_REQUEST_SUBCATEGORY
	 */
	public boolean setSubCategory(String subCategory)
	{
		// A subcategory value such as didSubscription38 is stored unchanged apart from trimming.
		if ( !StrUtils.isNullOrEmpty(subCategory))
			return putString(FIELD_REQUEST_SUBCATEGORY, subCategory);
		else 
			return false;
	}
	
	
	/*
	 * FIELD_REQUEST_ACTION
	 */
	public boolean setAction(String action)
	{
		if ( !StrUtils.isNullOrEmpty(action))
			return putString(FIELD_REQUEST_ACTION, action);
		else 
			return false;
	}
	
	
	
	/*
	 * FIELD_REQUEST_ITEM_DATA_TYPE
	 */
	public boolean setItemDataType(String itemDataType)
	{
		if ( !StrUtils.isNullOrEmpty(itemDataType))
			return putString(FIELD_REQUEST_ITEM_DATA_TYPE, itemDataType);
		else 
			return false;
	}
	
	/*
	 * FIELD_REQUEST_ITEM_DATA (not supported, always returns false)
	 */
	public boolean addItemDataWithKey(String key, String value)
	{
		return false;
	}
}
