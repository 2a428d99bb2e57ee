package com.velvalin.ntvoipsdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velvalin.ntvoipsdk.model.NtVoipContactItem;
import com.velvalin.ntvoipsdk.util.Logger;
import com.velvalin.ntvoipsdk.util.VoipGlobalConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads and writes nt_voip_contact. Every query, update and delete is limited to the client id and
 * res id that VoipGlobalConfiguration holds at the time of the call.
 */
public class DbContactAdapter {
	private static final String LOG_TAG = DbContactAdapter.class.getCanonicalName();
	
	/** Data **/
	private SQLiteDatabase mDb;
	private DbHelper	   mDBHelper;
	private SimpleDateFormat mSdf = new SimpleDateFormat(DATE_SAVING_FORMAT, Locale.US);
	
	private static final String DATE_SAVING_FORMAT = "MM d, yyyy HH:mm:ss";
	
	//table nt_voip_contact
	public static final String VOIP_CONTACT_TABLE = "nt_voip_contact";
	private static final String NT_ID = "id";
	private static final String NT_CLIENT_ID = "nt_client_id";
	private static final String NT_RES_ID = "nt_res_id";
	private static final String NT_AVATAR = "nt_avatar";
	private static final String NT_NAME = "nt_name";
	private static final String NT_LAST = "nt_last";
	private static final String NT_PHONE = "nt_phone";
	private static final String NT_STATE_ROOM = "nt_state_room";
	private static final String NT_TYPE = "nt_type";
	
	/**
	 * Column order fixes createItem's indexes: 0 id, 3 avatar, 4 name, 5 last, 6 phone, 7 state
	 * room, 8 type. Columns 1 and 2 hold the scope ids and are never read back into the item.
	 */
	public static final String NT_VOIP_CONTACT_CREATE = "CREATE TABLE IF NOT EXISTS " + VOIP_CONTACT_TABLE + " ("
			+ NT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ NT_CLIENT_ID + " int, " 
			+ NT_RES_ID + " int, "
			+ NT_AVATAR + " BLOB, "
			+ NT_NAME + " text," 
			+ NT_LAST + " text,"
			+ NT_PHONE + " text,"
			+ NT_STATE_ROOM + " text,"
			+ NT_TYPE + "  int"
			+ ");";
	
    /** 
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param context the Context within which to work
     */
    public DbContactAdapter(Context context) {
    	// Each adapter builds its own DbHelper, so close only affects this adapter's helper.
    	mDBHelper = new DbHelper(context);
    	open();
    }

    /**
     * Open the nt_voip contacts database. If it cannot be opened, try to create a
     * new instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @throws SQLException if the database could be neither opened nor created
     */
    private void open() throws SQLException 
    {
        mDb = mDBHelper.getWritableDatabase();
    }

    public void close() 
    {
    	mDBHelper.close();
    	mDb = null;
    }
    
    /**
     * Name and last name go through EscapeChars.unescapeChars on every read.
     */
    private NtVoipContactItem createItem(Cursor cursor) 
    {
		int id = cursor.getInt(0);
		byte[] avatar = cursor.getBlob(3);
		String name = EscapeChars.unescapeChars(cursor.getString(4));
		String lastName = EscapeChars.unescapeChars(cursor.getString(5));
		String phone = cursor.getString(6);
		String stateRoom = cursor.getString(7);
		int type = cursor.getInt(8);
		return new NtVoipContactItem(id, avatar, name, lastName, phone, stateRoom, type);
	}
	
	/**
	 * Always returns a list, which is empty for a null or empty cursor. The cursor is closed even
	 * if building an item throws.
	 */
	private List<NtVoipContactItem> getItemList(Cursor cursor) 
	{
		List<NtVoipContactItem> itemList = new ArrayList<NtVoipContactItem>();
		try 
		{
			if(cursor != null && cursor.moveToFirst())
			{
				while (!cursor.isAfterLast()) 
				{
					NtVoipContactItem item = createItem(cursor);
					itemList.add(item);
					cursor.moveToNext();
				}
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return itemList;
	}

	/** USE FOR BOTH CONTACTS & DIRECTORY **/
    public NtVoipContactItem fetchContactById(int id) {
    	// A row with this id that belongs to another client or res is not found, and the method
    	// returns null.
    	String selectQuery = "SELECT * FROM " + VOIP_CONTACT_TABLE + " WHERE " + NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId() + " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId() + " AND " + NT_ID + " = " + id;
        Cursor cursor = mDb.rawQuery(selectQuery, null);
    	List<NtVoipContactItem> list = getItemList(cursor);
    	if(list!=null && list.size()>0){
			return list.get(0);
		}
    	return null;
    }
    
    /** USE FOR BOTH CONTACTS & DIRECTORY Logic**/
    public NtVoipContactItem fetchContactByPhoneOrStateRoom(String phoneOrStateroom) {
    	// One value is matched against both phone and state room. If several rows match, SQLite
    	// decides which one is returned first.
    	String selectQuery = "SELECT * FROM " + VOIP_CONTACT_TABLE + " WHERE " 
    			+ NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId() 
    			+ " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId() 
    			+ " AND (" + NT_PHONE + " = ? OR " + NT_STATE_ROOM + " = ?)";
    	String selectionArgs[] = {String.valueOf(phoneOrStateroom), String.valueOf(phoneOrStateroom)};
        Cursor cursor = mDb.rawQuery(selectQuery, selectionArgs);
    	List<NtVoipContactItem> list = getItemList(cursor);
    	if(list!=null && list.size()>0){
			return list.get(0);
		}
    	return null;
    }
    
    
    /** USE FOR BOTH CONTACTS & DIRECTORY **/
    public List<NtVoipContactItem> fetchContactItemsWithCondition(String operationStatement) {
    	// operationStatement follows " AND ", so it must be a complete condition, for example a
    	// column, an operator and a value.
    	String selectQuery = "SELECT * FROM " + VOIP_CONTACT_TABLE + " WHERE "
    			+ NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId() 
    			+ " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId()
    			+ " AND " + operationStatement; //example: let operationStatement = NT_PHONE + " = " + _phone;
        Cursor cursor = mDb.rawQuery(selectQuery, null);
    	return getItemList(cursor);
    }

    /** DIRECTORY Only **/
    public List<NtVoipContactItem> fetchGuestContactItemsWithCondition(String operationStatement) {
    	// operationStatement is appended after a single space with no connector. It must bring its
    	// own, such as "AND ..." or an ORDER BY clause, or be empty.
    	String selectQuery = "SELECT * FROM " + VOIP_CONTACT_TABLE + " WHERE "
    			+ NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId() 
    			+ " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId()
    			+ " AND " + NT_TYPE + " = " + NtVoipContactItem.CONTACT_TYPE.TYPE_GUEST.getId() + " " + operationStatement;
        Cursor cursor = mDb.rawQuery(selectQuery, null);
    	return getItemList(cursor);
    }
    
    /** DIRECTORY Only **/
    public List<NtVoipContactItem> fetchDirectoryContactItemsWithCondition(String operationStatement) {
    	// Same rule as the guest query: operationStatement must start with its own AND or clause,
    	// or be empty.
    	String selectQuery = "SELECT * FROM " + VOIP_CONTACT_TABLE + " WHERE "
    			+ NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId() 
    			+ " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId()
    			+ " AND " + NT_TYPE + " = " + NtVoipContactItem.CONTACT_TYPE.TYPE_DIRECTORY.getId() + " " + operationStatement;
        Cursor cursor = mDb.rawQuery(selectQuery, null);
    	return getItemList(cursor);
    }
    
    /** USE FOR BOTH CONTACTS & DIRECTORY **/
    /**
     * Create a NEW contact or directory item.
     * 
     * @param dirItem
     * a dirItem class to get value from
     * 
     * @return true if the item was successfully saved, false otherwise
     */
    public boolean saveContactItem(NtVoipContactItem dirItem) 
    {
    	Logger.log("Will try to save the contact: %s", dirItem);
    	
    	ContentValues newVals = new ContentValues();
        // The scope ids come from the configuration, not from the item, so the contact is saved
        // under whichever client and res are current.
        newVals.put(NT_CLIENT_ID, VoipGlobalConfiguration.getInstance().getClientId());
        newVals.put(NT_RES_ID, VoipGlobalConfiguration.getInstance().getResId());
        newVals.put(NT_AVATAR, dirItem.getAvatar());
        // Names are unescaped here before storing and unescaped again on read. updateContactItem
        // stores them unchanged.
        newVals.put(NT_NAME, EscapeChars.unescapeChars(dirItem.getName()));
        newVals.put(NT_LAST, EscapeChars.unescapeChars(dirItem.getLast()));
        newVals.put(NT_PHONE, dirItem.getPhone());
        newVals.put(NT_STATE_ROOM, dirItem.getStateRoom());
        // getType() must not be null, or this throws before anything is inserted.
        newVals.put(NT_TYPE, dirItem.getType().getId());
        
        Logger.log("Inserting new contact.");
        long rowId = mDb.insert(VOIP_CONTACT_TABLE, null, newVals);
        if(rowId == -1) {
        	Logger.log("Some error occurred");
        	return false;
        }
        return true;
    }
    
    /** USE FOR BOTH CONTACTS & DIRECTORY **/
	/**
	 * Create a list of NEW contact or directory.
	 * 
	 * @param dirItemsList
	 * @return true
	 */
	public boolean saveContactItems(List<NtVoipContactItem> dirItemsList) 
	{
		// The result of each save is ignored. This returns true even if some inserts failed, and
		// an empty list saves nothing.
		for (NtVoipContactItem item : dirItemsList) 
		{
			saveContactItem(item);
		}
		return true;
	}
	
	/** USE FOR BOTH CONTACTS & DIRECTORY **/
    /**
     * Delete the contact or directory with the given rowId
     * 
     * @param rowId id of the contact to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteContact(int rowId) {
    	String where = NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId()
    			+ " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId()
    			+ " AND " + NT_ID + " = ?" ;
    	String whereArgs[] = {Integer.toString(rowId)};
        // Returns false when no row with that id exists in the current scope.
        return mDb.delete(VOIP_CONTACT_TABLE, where, whereArgs) > 0;
    }
    
    /** USE FOR BOTH CONTACTS & DIRECTORY **/
    /**
     * Delete all contacts or directory
     * 
     * @return true if deleted, false otherwise
     */
    public boolean deleteAllContacts() {
    	String where = NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId()
    			+ " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId();
        // Removes only rows of the current client and res. Other scopes keep their contacts.
        return mDb.delete(VOIP_CONTACT_TABLE, where , null) > 0;
    }

    /** USE FOR BOTH CONTACTS & DIRECTORY **/
    /**
     * Update the avatar, name, last name, phone and state room of the contact or directory.
     * 
     * @param dirItem
     * @return true
     */
    public boolean updateContactItem(NtVoipContactItem dirItem) 
    {
        // Type and scope ids are not part of the update, so they keep their stored values.
        ContentValues newVals = new ContentValues();
        newVals.put(NT_AVATAR, dirItem.getAvatar());
        newVals.put(NT_NAME, dirItem.getName());
        newVals.put(NT_LAST, dirItem.getLast());
        newVals.put(NT_PHONE, dirItem.getPhone());
        newVals.put(NT_STATE_ROOM, dirItem.getStateRoom());
        
    	String where = NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId()
    			+ " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId()
    			+ " AND " + NT_ID + " = ?";
    	String whereArgs[] = {Integer.toString(dirItem.getId())};
    	
        // The updated-row count is not checked; true is returned even when no row matched.
        mDb.update(VOIP_CONTACT_TABLE, newVals, where, whereArgs);
        return true;
    }
    /************************************* CONTACT END ***************************************************/
}
