package com.alvalix.velvalin.messaging.mqsdk.model;

import com.alvalix.velvalin.messaging.mqsdk.utils.Logger;

import org.json.JSONObject;

/**
 * An IQZone item is an extended tag from the IQItem that supports sending IQ's with the zone tag
 */
public class IQZoneItem extends IQItem{
		
	// Properties
	private int mZone;
	
	/**
	 * Public constructor for an IQ
	 * @param messageId
	 * @param sender
	 * @param address
	 * @param type
	 * @param status
	 * @param zone
	 */
	public IQZoneItem(String messageId, String sender, String address, int type, int status, int zone){
		// The zone is only written on output; IQItem's JSON constructor does not read it back.
		super(messageId, sender, address, type, status);
		this.mZone = zone;
	}
	
	/**
	 * Pretends to fill in the data object and return any information about the item converted in a JSON OBJECT String
	 */
	@Override
	public String getData(){
		if(mDataObject == null)
			this.mDataObject = new JSONObject();
		// add order
		try {
			// The zone must be put before super.getData, which reuses this same object and adds
			// the common keys.
			this.mDataObject.put("zone", this.mZone);
		} catch (Exception e) {
			Logger.log("Unable to construct the IQ object");
		}
		return super.getData();
	}
	
	/**
	 * Being able to override the debug description tag
	 */
	@Override
	public String toString() {
		return String.format("IQ Zone with data: %s", this.getData()); 
	}
}
