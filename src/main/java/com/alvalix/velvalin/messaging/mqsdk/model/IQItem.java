package com.alvalix.velvalin.messaging.mqsdk.model;

import com.alvalix.velvalin.messaging.mqsdk.utils.Logger;
import com.alvalix.velvalin.messaging.mqsdk.utils.MessageUtils;
import com.alvalix.velvalin.messaging.mqsdk.utils.StrUtils;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The IQItem is another sort of mechanism where a message get transported over the engine. Parsed inside the body in the fired
 * message.
 */
public class IQItem implements Serializable{
	
	// STATIC TAGS
	//
	public static final int kTagIQType_messagestatuschange = 0;
	/**
	 * Type values skip 2. They travel as the JSON type field, so existing numbers must keep their
	 * meaning.
	 */
	public static final int kTagIQType_addressstatuschange = 1;
	public static final int kTagIQType_typingstatuschange = 3;
	public static final int kTagIQType_addtoqrlist = 4;
	public static final int kTagIQType_vitals = 5;
	public static final int kTagIQType_sms = 6;
	public static final int kTagIQType_calendardelete = 7;
	public static final int kTagIQType_zonestatuschange = 8;
	public static final int kTagIQType_delete = 9;
	//
	public static final int kTagIQStatus_typing = 0;
	public static final int kTagIQStatus_donetyping = 1;
	public static final int kTagIQStatus_enter = 2;
	public static final int kTagIQStatus_exit = 3;
	public static final int kTagIQStatus_zoneread = 4;
	//
	// 
	private final static String kTagKey_messageid = "messageid";
	private final static String kTagKey_sender = "sender";
	private final static String kTagKey_address = "address";
	private final static String kTagKey_type = "type";
	private final static String kTagKey_status = "status";
	/**
	 * The JSON key is "payload". getData writes "IQ" under it, and isIQ checks for that value.
	 */
	private final static String kTagKey_payloadtype = "payload";
	private final static String kTagKey_extra = "extra";
	private final static String kTagKey_date = "date";
	
	// Properties
	private String mMessageId;
	private String mSender;
	private String mAddress;
	private int mType;
	private int mStatus;
	private String mExtras;
	private Date mDate;
	
	// Data object
	transient protected JSONObject mDataObject;
	
	/**
	 * Public constructor for an IQ
	 * @param messageId
	 * @param sender
	 * @param address
	 * @param type
	 * @param status
	 */
	public IQItem(String messageId, String sender, String address, int type, int status){
		this.mMessageId = messageId;
		this.mSender = sender;
		// Only these constructors normalise the address through generateFullUsername; the JSON
		// constructor and setSimpleAddress store it unchanged.
		this.mAddress = MessageUtils.generateFullUsername(address);
		this.mType = type;
		this.mStatus = status;
		this.mDate = new Date();
	}
	
	/**
	 * Public constructor for an IQ
	 * @param messageId
	 * @param sender
	 * @param address
	 * @param type
	 * @param status
	 * @param extras extra information that can be added to the IQ
	 */
	public IQItem(String messageId, String sender, String address, int type, int status, String extras){
		this(messageId, sender, address, type, status);
		this.mExtras = extras;
	}
	
	/**
	 * Constructor an IQ item for a specific json string
	 * @param json
	 */
	public IQItem(String json){
		// The type is read with getInt, so a missing or non-numeric type stops parsing here.
		// Fields read before it are kept, and the rest stay zero or null, including the date.
		try {
			JSONObject jo = new JSONObject(json);
			this.mMessageId = jo.optString(kTagKey_messageid);
			this.mSender = jo.optString(kTagKey_sender);
			this.mAddress = jo.optString(kTagKey_address);
			this.mType = jo.getInt(kTagKey_type);
			this.mStatus = jo.optInt(kTagKey_status);
			this.mExtras = jo.optString(kTagKey_extra);
			// date
			String dateString = jo.optString(kTagKey_date);
			if(!StrUtils.isNullOrEmpty(dateString)){
				// Dates travel as GMT in yyyy-MM-dd HH:mm:ss, the same pattern getData writes.
				// Parsing with a ParsePosition returns null on bad text instead of throwing, which
				// the null check below handles.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				this.mDate = sdf.parse(dateString, new ParsePosition(0));
			}
			else{
				this.mDate = new Date();
			}
			// ...if was not able to parse the date...
			if(mDate == null){
				Logger.log("For some reason, I was not able to parse the date.... Will put todays date....");
				this.mDate = new Date();
			}
		} catch (Exception ex) {
			Logger.log("Unable to load IQ item: %s", ex.getMessage());	
		}
	}
	
	/**
	 * Pretends to fill in the data object and return any information about the item converted in a JSON OBJECT String
	 */
	public String getData(){
		// The JSON object is cached and reused across calls, so keys put before this call, such as
		// a subclass's zone, are kept.
		if(mDataObject == null)
			this.mDataObject = new JSONObject();
		// add order
		try {
			this.mDataObject.put(kTagKey_messageid, this.mMessageId);
			this.mDataObject.put(kTagKey_sender, this.mSender);
			this.mDataObject.put(kTagKey_address, this.mAddress);
			this.mDataObject.put(kTagKey_type, this.mType);
			this.mDataObject.put(kTagKey_status, this.mStatus);
			// sort the date
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			this.mDataObject.put(kTagKey_date, sdf.format(this.mDate));
			// This marker lets isIQ recognise the JSON on the receiving side.
			this.mDataObject.put(kTagKey_payloadtype, "IQ");
			// Add extras if available
			if(!StrUtils.isNullOrEmpty(mExtras))
				this.mDataObject.put(kTagKey_extra, this.mExtras);
		} catch (Exception e) {
			Logger.log("Unable to construct the IQ object");
		}
		// retunr the generated data;
		return mDataObject.toString();
	}
	
	/**
	 * Set the customer simple address.
	 * @param address
	 */
	public void setSimpleAddress(String address){
		this.mAddress = address;
	}
	
	/**
	 * Will return the id value for this IQ item
	 * @return
	 */
	public String getMessageID(){
		return this.mMessageId;
	}
	
	/**
	 * Will return the sender value for this IQ item
	 * @return
	 */
	public String getSender(){
		return this.mSender;
	}
	
	/**
	 * Will return the address value for this IQ item
	 * @return
	 */
	public String getAddress(){
		return this.mAddress;
	}
	
	/** 
	 * Will return the type value for this IQ item
	 * @return
	 */
	public int getType(){
		return this.mType;
	}
	
	/**
	 * Will return the status value for this IQ item
	 * @return
	 */
	public int getStatus(){
		return this.mStatus; 
	}
	
	/**
	 * Will return any extra information associated with this message
	 * @return
	 */
	public String getExtras(){
		return this.mExtras;
	}
	
	/**
	 * Returns a boolean that explains is incoming json object is a IQ item
	 * @param json
	 * @return
	 */
	public static boolean isIQ(String json){
		// Invalid JSON, a missing payload key or any other payload counts as not an IQ. The
		// comparison ignores case.
		try{
			JSONObject jo = new JSONObject(json);
			String payload = jo.getString(kTagKey_payloadtype);
			return payload.equalsIgnoreCase("IQ");
		}
		catch(Exception ex){
			Logger.log("Unable to veryfy IQ: %s", ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Same like any other message, it can be possible to send a zone message over a regular message
	 * @param json
	 * @return
	 */
	public static boolean isZoneMessage(String json){
		// This checks for MessageItem's zone payload, not for the IQ marker.
		try{
			JSONObject jo = new JSONObject(json);
			String payload = jo.getString(kTagKey_payloadtype);
			return payload.equalsIgnoreCase(MessageItem.kTagDefaultPayloadZONE);
		}
		catch(Exception ex){
			Logger.log("Unable to veryfy IQ: %s", ex.getMessage());
			return false;
		}
	}
	
	/**
	 * To String
	 */
	@Override
	public String toString() {
		// Printing calls getData, which fills the cached JSON object as a side effect.
		return String.format("IQ with data: %s", this.getData()); 
	}
}
