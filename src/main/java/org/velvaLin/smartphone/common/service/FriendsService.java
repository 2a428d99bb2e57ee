/*
 * Keeps a local SQLite table of friends and syncs it with the server's friend list over REST.
 * requestAll() fetches up to 300 friends; when that response arrives, WSRESTRequestDidFinish
 * empties the table, saves each parsed friend and gives the delegate the table re-read in name
 * order. add() posts one friend to the server without touching the table, while save, delete,
 * fetch and the search methods work only on the table. Both kinds of request share one WSRest
 * callback, which tells them apart by tag, and every delegate call is skipped while no delegate is
 * set.
 */
package org.velvaLin.smartphone.common.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvalix.velvalin.messaging.mqsdk.model.QRItem;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.model.FriendItem;
import org.velvaLin.smartphone.common.model.Settings;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.common.ws.WSRest;
import org.velvaLin.smartphone.common.ws.WSRestDelegate;
import org.velvaLin.smartphone.common.ws.json.FriendData;

public class FriendsService extends SQLiteOpenHelper implements WSRestDelegate {

	private static FriendsService sInstance;
	/**
	 * Raising this number makes onUpgrade drop and recreate the table, which discards the stored
	 * friends until requestAll() fills it again.
	 */
	private static final int kTagDBVersion = 2;

	private WSRest mRestClient;
	private FriendsServiceDelegate mDelegate;

	/**
	 * Tags passed to WSRest.execute and compared case-insensitively in WSRESTRequestDidFinish to
	 * route each response.
	 */
	private static final String kTagPayload_add = "kTagPayload_add";
	private static final String kTagPayload_requestall = "kTagPayload_requestall";

    public static FriendsService getInstance() {
    	if(sInstance == null) sInstance = new FriendsService();
        return sInstance;
    }

    private FriendsService() { super(TalkApplication.getInstance(), Table.tableName, null, kTagDBVersion); }

    @Override
	public void onCreate(SQLiteDatabase db) {
		// The column order here fixes the cursor positions that the fetch methods read: id at 0,
		// then name at 1, alias at 2, account at 3 and number at 4. Adding a column in the middle
		// or reordering them shifts those indexes.
		String sql = "CREATE TABLE IF NOT EXISTS " + Table.tableName + " ( " +
				Table.id      + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				Table.name    + " TEXT, " +
				Table.alias   + " TEXT, " +
				Table.account + " TEXT, " +
				Table.number  + " TEXT)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + Table.tableName);
		onCreate(db);
	}

    public void setDelegate(FriendsServiceDelegate delegate) { mDelegate = delegate; }
    public void delegateStart() { if(mDelegate != null) mDelegate.onFriendsServiceRequestDidStart(); }
	public void delegateFinish() { if(mDelegate != null) mDelegate.onFriendsServiceRequestDidFinished(); }
	public void delegateError(String msg) { if(mDelegate != null) mDelegate.onFriendsServiceRequestFailed(msg, true); }
	public void delegateAddSuccess() { if(mDelegate != null) mDelegate.onFriendsServiceRequestAddSuccess(); }

	/**
	 * Asks for a single page of at most 300 friends; friends past that are never requested.
	 */
	public void requestAll() {

		String url = String.format(Settings.API_FRIENDS, AccountDAO.getInstance().getUserId());
		url += "?page_size=300";

		mRestClient = new WSRest();
		mRestClient
				.withURL(url)
				.withDefaultHeaders()
				.withBearerAuthentication()
				.withDelegate(this)
				.withRequestType(WSRest.WSType.kWsRestTypeGET)
				.execute(kTagPayload_requestall);
	}

	/**
	 * Sends only the friend's name and account, the account as the voip field; alias and number
	 * are not sent, and the table is not updated here.
	 */
	public void add(FriendItem friend) {

		String url = String.format(Settings.API_FRIENDS, AccountDAO.getInstance().getUserId());

		FriendData data = new FriendData();
		data.setName(friend.getName());
		data.setVoip(friend.getAccount());

		mRestClient = new WSRest();
		mRestClient
				.withURL(url)
				.withDefaultHeaders()
				.withBearerAuthentication()
				.withDelegate(this)
				.withBody(data.json())
				.withRequestType(WSRest.WSType.kWsRestTypePOST)
				.execute(kTagPayload_add);
	}

	/**
	 * Inserts a new row on every call with no duplicate check, so saving the same friend twice
	 * gives two rows.
	 */
	public void save(FriendItem item) {
    	SQLiteDatabase db = getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put(Table.name, item.getName());
    	values.put(Table.alias, item.getAlias());
    	values.put(Table.account, item.getAccount());
    	values.put(Table.number, item.getNumber());
    	db.insert(Table.tableName, null, values);
	}

	/**
	 * Removes every row whose account or number matches address; LIKE wildcards in address widen the
	 * match.
	 */
	public void delete(String address) {
    	SQLiteDatabase db = getWritableDatabase();
		String arg = String.valueOf(address);
		db.delete(Table.tableName, Table.account + " like ? OR " + Table.number + " like ?", new String[] { arg, arg });
	}

	public void deleteAll() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(Table.tableName, null, null);
	}

    /**
     * Returns every row sorted by name, or an empty list when the table is empty.
     */
    public List<FriendItem> fetchAll() {
    	List<FriendItem> friends = new ArrayList<FriendItem>();
		String sql = "SELECT * FROM " + Table.tableName + " ORDER BY " + Table.name + " ASC";
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			do {
				String name    = cursor.getString(1);
				String alias   = cursor.getString(2);
				String account = cursor.getString(3);
				String number  = cursor.getString(4);
				FriendItem item = new FriendItem(name, alias, account, number);
				friends.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return friends;
	}

	/**
	 * Wraps query in % wildcards, so "an" finds "Dana" in either name or alias, and SQLite's LIKE
	 * ignores ASCII case; any % or _ inside query also acts as a wildcard.
	 */
	public List<FriendItem> searchForQuery(String query) {

		List<FriendItem> friends = new ArrayList<FriendItem>();

		String sql = "SELECT * FROM " + Table.tableName + " WHERE " +
				Table.name + " like ? OR " +
				Table.alias + " like ?" +
				" ORDER BY " + Table.name + " ASC";
		String pattern = "%" + query + "%";

		SQLiteDatabase db = getWritableDatabase();

		Cursor cursor = db.rawQuery(sql, new String[] { pattern, pattern });
		if (cursor.moveToFirst()) {
			do {
				String name    = cursor.getString(1);
				String alias   = cursor.getString(2);
				String account = cursor.getString(3);
				String number  = cursor.getString(4);
				FriendItem item = new FriendItem(name, alias, account, number);
				friends.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return friends;
	}

	/**
	 * Compares address with account or number using LIKE and no added wildcards, which amounts to
	 * a whole-value match that ignores ASCII case. Because of LIMIT 1 the loop runs at most once,
	 * and null is returned when nothing matches; String.valueOf turns a null address into the text
	 * "null".
	 */
	public FriendItem fetch(String address) {
		FriendItem item = null;
		String sql = "SELECT * FROM " + Table.tableName + " WHERE " + Table.account + " like ? OR " + Table.number + " like ? LIMIT 1";
		String arg = String.valueOf(address);
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { arg, arg });
		if (cursor.moveToFirst()) {
			do {
				String name    = cursor.getString(1);
				String alias   = cursor.getString(2);
				String account = cursor.getString(3);
				String number  = cursor.getString(4);
				item = new FriendItem(name, alias, account, number);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return item;
	}

    // -----------------------------------------------------------------------------------------
	// # MARK: - Friend Calls
	// -----------------------------------------------------------------------------------------
	public void sendMyFriendRequest(String address) {
		// Sends a QRItem built from the account's name, SIP username and getDid() value to address
		// through the messaging service; nothing is stored locally.
		QRItem item = new QRItem(AccountDAO.getInstance().getName(), AccountDAO.getInstance().getSipUsername(), AccountDAO.getInstance().getDid());
		TalkApplication.getInstance().getMessagingService().sendQRItem(item, address);
	}
    // -----------------------------------------------------------------------------------------
	// # Mark:- WS Delegate
	// -----------------------------------------------------------------------------------------
	@Override
	public void WSRESTRequestDidStart(String tag) {
		delegateStart();
	}
	/**
	 * The finish callback fires first, then the outcome. For an add, 201, 200 and 409 all count as
	 * success and any other status gives an error. Any exception, including one from a response
	 * with no top-level _embedded object, reports "Unable to process request".
	 */
	@Override
	public void WSRESTRequestDidFinish(int status, Object data, String tag) {

		try {
			delegateFinish();
			if(tag.equalsIgnoreCase(kTagPayload_add)) {

				switch (status) {
					case HttpURLConnection.HTTP_CREATED:
						// Success
						if(mDelegate != null) mDelegate.onFriendsServiceRequestAddSuccess();
						break;
					case HttpURLConnection.HTTP_OK:
						// Success
						if(mDelegate != null) mDelegate.onFriendsServiceRequestAddSuccess();
						break;
					case HttpURLConnection.HTTP_CONFLICT:
						// Success
						if(mDelegate != null) mDelegate.onFriendsServiceRequestAddSuccess();
						break;
					default:
						delegateError("Unable to add friend. Please try again later");
						break;
				}

			} else if(tag.equalsIgnoreCase(kTagPayload_requestall)) {

				if(status == HttpURLConnection.HTTP_OK) {

					// Expected shape: _embedded.friends is an array whose items carry a name and
					// an _embedded.voip object with username and alias.
					JSONObject  json     = new JSONObject((String)data);
					JSONObject  embedded = json.optJSONObject("_embedded");
					JSONArray   contacts = embedded.optJSONArray("friends");

					// The local table is cleared before parsing, so an exception part way leaves
					// only the friends saved so far; a friend without a voip entry is skipped.
					deleteAll();

					if(contacts != null && contacts.length() > 0) {

						for(int i = 0; i < contacts.length(); i++) {

							JSONObject  contact     = contacts.optJSONObject(i);

							String name             = contact.optString("name");

							embedded                = contact.optJSONObject("_embedded");
							JSONObject voips        = embedded == null ? null : embedded.optJSONObject("voip");
							if(voips == null) {
								continue;
							}
							String account          = voips.optString("username");
							String alias            = voips.optString("alias");

							// Any alias containing ":Mobile" collapses to "Mobile", so "jo:Mobile"
							// becomes "Mobile".
							if(!StrUtils.isNullOrEmpty(alias) && alias.contains(":Mobile")) {
								alias = "Mobile";
							}

							// The server data carries no number, so each saved friend gets an
							// empty number.
							FriendItem item = new FriendItem(name, alias, account, "");
							save(item);
						}
					}

					// Passes the table re-read in name order, not the parsed list, so the delegate
					// sees the same rows that fetch and search return.
					if(mDelegate != null) {
						mDelegate.onFriendsServiceRequestAllSuccess(fetchAll());
					}

				} else {
					delegateError("Unable to get the friends");
				}

			}

		} catch (Exception e) {
			Logger.log("Unable to process the request %s", e.getMessage());
			delegateError("Unable to process request");
		}

	}

	/**
	 * Table and column names shared by the schema, the queries and the ContentValues keys.
	 */
	private static class Table {
		public static String tableName = "nt_friends";
		private static String id      = "id";
		private static String name    = "name";
		private static String alias   = "alias";
		private static String account = "account";
		private static String number  = "number";
	}
}
