/*
 * Keeps an app-wide list of the device's contacts that have phone numbers, and answers lookups
 * against the contacts provider through the Contacts query library. initialize() must run first:
 * it sets up that library and then calls loadContacts(), which fills the cached list on a
 * background thread and announces the end of loading with a broadcast. The phone, id, text and
 * favourite lookups query the provider on the calling thread each time and do not read the cache.
 * uploadContacts() posts the cached list to the server, and the REST callback turns the HTTP
 * status into ContactServiceDelegate calls, each skipped while no delegate is set.
 */
package org.velvaLin.smartphone.common.service;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Query;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.model.Settings;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.common.ws.WSRest;
import org.velvaLin.smartphone.common.ws.WSRestDelegate;
import org.velvaLin.smartphone.common.ws.json.ContactData;

public class ContactService extends BaseService implements WSRestDelegate {

	private static ContactService sInstance;

	private List<Contact> mContacts;
	private WSRest mRestClient;
	/**
	 * Volatile because the loading thread writes it and other threads read it through isLoaded().
	 */
	private volatile boolean mLoaded;
	private ContactServiceDelegate mDelegate;

	// Identifiers
	public final static String kTagNotificationContactServiceDoneLoading = "kTagNotificationContactServiceDoneLoading";
	/**
	 * Request tag passed to WSRest.execute for the upload; WSRESTRequestDidFinish compares it
	 * case-insensitively to pick the status handling.
	 */
	public static final String kTagPayload_upload = "kTagPayload_upload";

	private ContactService() { super(TalkApplication.getInstance()); }

    public static ContactService getInstance() {
    	if(sInstance == null) sInstance = new ContactService();
        return sInstance;
    }

    public void initialize() {
    	Contacts.initialize(mContext);
    	loadContacts();
    }

    public void setDelegate(ContactServiceDelegate delegate) { mDelegate = delegate; }

	/**
	 * Below Android 6.0 (API 23) the permission is granted at install, so only newer releases are
	 * checked at run time; loadContacts and each lookup method return early when this is false.
	 */
	public boolean hasPermission() {
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(mContext,
				Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			Logger.log("Oops..... Contacts permission not granted");
			granted = false;
		}
		return granted;
	}

    public boolean isLoaded() { return mLoaded; }

    /**
     * Without the permission this returns at once: isLoaded() stays false and no broadcast is
     * sent, so only a later call, made after the permission is granted, fills the cache.
     */
    public void loadContacts() {

		if(!hasPermission()) return;

    	new Thread(new Runnable() {
    		public void run() {

    			Logger.log("Will start loading the contacts...");
    			Query contactQuery = Contacts.getQuery();
    			// Limits the query to contacts with at least one phone number, so contacts without
    			// a number are left out of the cache.
    			contactQuery.hasPhoneNumber();

    			mContacts = contactQuery.find();

				// Set before the broadcast is sent, so a receiver that checks isLoaded() at once
				// sees true.
				mLoaded = true;

				Logger.log("Contacts are done loading (%d), will send the broadcast now", mContacts.size());
				Intent intent = new Intent();
				intent.setAction(kTagNotificationContactServiceDoneLoading);
				mContext.sendBroadcast(intent);

    		}}).start();
    }

    /**
     * Null until the first load finishes; each reload replaces the list and does not merge into
     * it.
     */
    public List<Contact> getContacts() { return mContacts; }

	/**
	 * Returns the first matching contact or null; number must not be null, because startsWith is
	 * called on it before any check.
	 */
	public Contact loadContactWithPhone(String number) {

		if(!hasPermission()) return null;

		// Drops a leading 1 from 11-digit numbers, so "15551234567" becomes "5551234567"; the
		// containment match below then also finds contacts whose stored number lacks that 1.
		if(number.startsWith("1") && number.length() == 11) {
			number = number.substring(1);
		}

		Logger.log("Will try to load the contact for phone: %s", number);

		Query contactQuery = Contacts.getQuery();

		// Numbers of five digits or fewer must equal a stored number exactly, because a substring
		// test on so short a string would match many unrelated contacts; longer numbers only need
		// to appear inside the normalized number.
		if (number.length() <= 5)
			contactQuery.whereEqualTo(Contact.Field.PhoneNumber, number);
		else
			contactQuery.whereContains(Contact.Field.PhoneNormalizedNumber, number);

		List<Contact> results = contactQuery.find();
		if(results != null && results.size() > 0) {
			return results.get(0);
		}

		Logger.log("Unable to find contact for phone: %s", number);

		return null;
	}

	public Contact loadContactWithId(long id) {

		Contact contact = null;

		if(!hasPermission()) return contact;

		Query contactQuery = Contacts.getQuery();
		contactQuery.whereEqualTo(Contact.Field.ContactId, id);
		List<Contact> results = contactQuery.find();

		if(results != null && results.size() > 0) {
			return results.get(0);
		}

		return contact;
	}

	/**
	 * Emails and null or empty values come back unchanged; any other value keeps only digits and
	 * '*', so "+1 (555) 123-4567" becomes "15551234567".
	 */
	public static String stripPhoneOrEmail(String value) {

		if(StrUtils.isNullOrEmpty(value) || value.contains("@")) {
			return value;
		}

		return value.replaceAll("[^0-9*]", "");
	}

	/**
	 * Matches contacts whose display name or normalized number contains query; returns null, not
	 * an empty list, when the permission is missing.
	 */
	public List<Contact> searchForQuery(String query) {

		if(!hasPermission()) return  null;

		Query contactQuery = Contacts.getQuery();

		Query name = Contacts.getQuery();
		name.whereContains(Contact.Field.DisplayName, query);

		Query number = Contacts.getQuery();
		number.whereContains(Contact.Field.PhoneNormalizedNumber, query);

		List<Query> orList = new ArrayList<Query>();
		orList.add(name);
		orList.add(number);

		contactQuery.or(orList);

		return contactQuery.find();
	}

	/**
	 * Reads the starred rows straight from the provider, then looks up each id through the library
	 * so callers get full Contact objects; ids the library cannot resolve are skipped. Returns an
	 * empty list when the permission is missing.
	 */
	public List<Contact> getFavorites() {
		List<Contact> contacts = new ArrayList<Contact>();

		if(!hasPermission()) return  contacts;

		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.STARRED
		};
		String selection = ContactsContract.Contacts.STARRED + "='1'";
		String[] selectionArgs = null;
		String sortOrder = null;

		ContentResolver resolver = TalkApplication.getInstance().getContentResolver();

		Cursor cursor = resolver.query(uri, null, selection, selectionArgs, sortOrder);

		while(cursor.moveToNext()) {

			int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));

			Query contactQuery = Contacts.getQuery();
			contactQuery.whereEqualTo(Contact.Field.ContactId, contactId);
			List<Contact> results = contactQuery.find();

			if(results != null && results.size() > 0) {
				contacts.add(results.get(0));
			}

		}

		cursor.close();

		return contacts;
	}

	/**
	 * Fires the start callback on the caller's thread, then builds and posts the payload on a new
	 * thread; mContacts is read directly, so call this only once isLoaded() is true.
	 */
	public void uploadContacts() {
		delegateStart();
		new Thread(new Runnable() {
			public void run() {
				ContactData json = new ContactData();
				for(Contact c : mContacts) {
					json.addContact(c);
				}

				mRestClient = new WSRest();
				String url = String.format(Settings.API_CONTACTS, AccountDAO.getInstance().getUserId());

				mRestClient
						.withURL(url)
						.withDefaultHeaders()
						.withBearerAuthentication()
						.withDelegate(ContactService.this)
						.withBody(json.json())
						.withRequestType(WSRest.WSType.kWsRestTypePOST)
						.execute(kTagPayload_upload);

			}}).start();
	}

	// -----------------------------------------------------------------------------------------
	// # Mark:- Delegate
	// -----------------------------------------------------------------------------------------
	private void delegateStart() {
		if(mDelegate == null) return;
		mDelegate.onContactServiceRequestDidStart();
	}
	private void delegateFinished() {
		if(mDelegate == null) return;
		mDelegate.onContactServiceRequestDidFinished();
	}
	private void delegateError(String msg, boolean recoverable) {
		if(mDelegate == null) return;
		mDelegate.onContactServiceFailedWithError(msg, recoverable);
	}
	private void delegateSuccess(boolean newEntry) {
		if(mDelegate == null) return;
		mDelegate.onContactServiceUploadedSuccessfully(newEntry);
	}
	// -----------------------------------------------------------------------------------------
	// # Mark:- WS Delegate
	// -----------------------------------------------------------------------------------------
	@Override
	public void WSRESTRequestDidStart(String tag) {
		delegateStart();
	}
	/**
	 * The finish callback fires before the outcome callback. A 202 reports a new upload, a 409
	 * reports success with newEntry false, and any other status gives a recoverable error; an
	 * exception while handling the response, such as one from a null tag, becomes a generic
	 * recoverable error.
	 */
	@Override
	public void WSRESTRequestDidFinish(int status, Object data, String tag) {
		Logger.log("-------- Here is the response: %s", data);
		delegateFinished();
		try {

			if(tag.equalsIgnoreCase(kTagPayload_upload)) {

				switch (status) {
					case HttpURLConnection.HTTP_ACCEPTED:
						// Success, contacts added
						delegateSuccess(true);
						break;
					case HttpURLConnection.HTTP_CONFLICT:
						// Conflict, still treated as success
						delegateSuccess(false);
						break;
					default:
						delegateError("Unable to upload the contacts", true);
						break;
				}
			}
		} catch (Exception e) {
			Logger.log("Unable to process the request");
			delegateError("Unable to process request. Please try again later", true);
		}
	}
}
