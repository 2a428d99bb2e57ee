/*
 * Collects address book contacts into a "contacts" JSON array on the inherited json object, each
 * entry a display name plus an array of its phone numbers.
 */
package org.velvaLin.smartphone.common.ws.json;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.PhoneNumber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velvaLin.smartphone.common.utils.Logger;

/**
 * Address book upload: {"contacts":[{"name":..., "numbers":[...]}, ...]}, one entry per
 * addContact call, in call order.
 */
public class ContactData extends RequestData
{
	/**
	 * JSON request fields
	 */
	public final static String FIELD_REQUEST_CONTACTS = "contacts";
	public final static String FIELD_REQUEST_NAME     = "name";
	public final static String FIELD_REQUEST_NUMBERS  = "numbers";
	
	/**
	 * Grows with every addContact call and is never cleared.
	 */
	private JSONArray mContacts = new JSONArray();
	
	public ContactData()
	{
		super();
	}
	
	public boolean addContact(Contact contact)
	{
		try
		{
			JSONArray numbers = new JSONArray();
			// A contact with no phone list still gets an entry, with an empty numbers array.
			if (contact.getPhoneNumbers() != null)
			{
				for (PhoneNumber number : contact.getPhoneNumbers())
					numbers.put(number.getNumber());
			}
			
			JSONObject item = new JSONObject();
			item.put(FIELD_REQUEST_NAME, contact.getDisplayName());
			item.put(FIELD_REQUEST_NUMBERS, numbers);
			// JSONArray.put returns the same array, so the key is set again to the whole growing
			// list on each call.
			json.put(FIELD_REQUEST_CONTACTS, mContacts.put(item));
			return true;
		}
		catch (JSONException ex)
		{
			Logger.log("Unable to add contact: " + ex.getMessage());
			// The failure is logged and reported as false.
			return false;
		}
	}
}
