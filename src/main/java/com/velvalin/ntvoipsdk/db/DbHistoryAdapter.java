package com.velvalin.ntvoipsdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velvalin.ntvoipsdk.model.NtVoipHistoryItem;
import com.velvalin.ntvoipsdk.util.Logger;
import com.velvalin.ntvoipsdk.util.StrUtils;
import com.velvalin.ntvoipsdk.util.VoipGlobalConfiguration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Call history in nt_voip_history. All access is limited to the client id and res id current in
 * VoipGlobalConfiguration.
 */
public class DbHistoryAdapter {
	private static final String LOG_TAG = DbHistoryAdapter.class.getCanonicalName();
	
	/** Data **/
	private SQLiteDatabase mDb;
	private DbHelper	   mDBHelper;
	/**
	 * SimpleDateFormat keeps state while formatting and parsing, so these two instances must not
	 * be used from several threads at once.
	 */
	private SimpleDateFormat mSdf = new SimpleDateFormat(DATE_SAVING_FORMAT, Locale.US);
	private SimpleDateFormat mOldSdf = new SimpleDateFormat(OLD_DATE_SAVING_FORMAT, Locale.US);
	
	// 24-hour dates compare and sort as text; rows saved before in the 12-hour form still read
	private static final String DATE_SAVING_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Locale.US fixes the marker at the end of this form to AM or PM, which parseDate relies on.
	 */
	private static final String OLD_DATE_SAVING_FORMAT = "yyyy-MM-dd hh:mm:ss a";
	
	//table nt_voip_history
	public static final String VOIP_HISTORY_TABLE = "nt_voip_history";
	private static final String NT_ID = "id";
	private static final String NT_CLIENT_ID = "nt_client_id";
	private static final String NT_RES_ID = "nt_res_id";
	private static final String NT_ADDRESS = "nt_address";
	private static final String NT_CREATION_DATE = "nt_creation_date";
	private static final String NT_END_DATE = "nt_end_date";
	private static final String NT_STATUS = "nt_status";
	private static final String NT_TYPE = "nt_type";
	private static final String NT_NEW = "nt_new";
	
	/**
	 * Column order fixes createItem's indexes: 0 id, 3 address, 4 creation date, 5 end date, 6
	 * status, 7 type. nt_new (8) is not read. Dates are stored as text in DATE_SAVING_FORMAT
	 * despite the datetime type.
	 */
	public static final String NT_VOIP_HISTORY_CREATE = "CREATE TABLE IF NOT EXISTS " + VOIP_HISTORY_TABLE + " ("
			+ NT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ NT_CLIENT_ID + " int, " 
			+ NT_RES_ID + " int, "
			+ NT_ADDRESS + " text, "
			+ NT_CREATION_DATE + " datetime,"
			+ NT_END_DATE + " datetime,"
			+ NT_STATUS + " int,"
			+ NT_TYPE + " int, "
			+ NT_NEW + " int);";
	
    /** 
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param context the Context within which to work
     */
    public DbHistoryAdapter(Context context) {
    	mDBHelper = new DbHelper(context);
    	open();
    }

    /**
     * Open the nt_voip history database. If it cannot be opened, try to create a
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
    
    private NtVoipHistoryItem createItem(Cursor cursor) 
    {
		int id = cursor.getInt(0);
		String address = cursor.getString(3);
		int status = cursor.getInt(6);
		int type = cursor.getInt(7);
		Date createDate = null;
		Date endDate = null;
		// Both dates share one try. If the creation date fails to parse, the end date is not
		// attempted, and both stay null.
		try{
			String creationDate = cursor.getString(4);
			if(!StrUtils.isNullOrEmpty(creationDate)){
				createDate = parseDate(creationDate);
			}
			String endDateString = cursor.getString(5);
			if(!StrUtils.isNullOrEmpty(endDateString)){
				endDate = parseDate(endDateString);
			}
		}catch (Exception e) {
			Logger.log("Unable to parse the date");
		}
		return new NtVoipHistoryItem(id, createDate, endDate, address, status, type);
	}

	/** A date in the old 12-hour form ends in AM or PM; a 24-hour one doesn't. */
	private Date parseDate(String date) throws ParseException {
		return (date.endsWith("M") ? mOldSdf : mSdf).parse(date);
	}
	
	/**
	 * Always returns a list, which is empty for a null or empty cursor. The cursor is closed even
	 * if building an item throws.
	 */
	private List<NtVoipHistoryItem> getItemList(Cursor cursor) 
	{
		List<NtVoipHistoryItem> itemList = new ArrayList<NtVoipHistoryItem>();
		try 
		{
			if(cursor != null && cursor.moveToFirst())
			{
				while (!cursor.isAfterLast()) 
				{
					NtVoipHistoryItem item = createItem(cursor);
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
    
    /**
     * Create a NEW history item.
     * 
     * @param historyItem
     * 
     * @return the id of the new row, or -1 if failed
     */
    public int saveHistoryItem(NtVoipHistoryItem historyItem) 
    {
    	Logger.log("Will try to save the contact: %s", historyItem);
    	ContentValues newVals = new ContentValues();
        newVals.put(NT_CLIENT_ID, VoipGlobalConfiguration.getInstance().getClientId());
        newVals.put(NT_RES_ID, VoipGlobalConfiguration.getInstance().getResId());
        newVals.put(NT_ADDRESS, historyItem.getAddress());
        newVals.put(NT_STATUS, historyItem.getStatus().getId());
        newVals.put(NT_TYPE, historyItem.getType().getId());
        // New rows always start with nt_new = 0. Only updateHistoryItem sets it to 1, and only for
        // an incoming missed call.
        newVals.put(NT_NEW, 0);
        // A null date leaves the column NULL, which createItem reads back as null.
        if(historyItem.getCreationDate() != null){
        	newVals.put(NT_CREATION_DATE, mSdf.format(historyItem.getCreationDate()));
        }
        if(historyItem.getEndDate() != null){
        	newVals.put(NT_END_DATE, mSdf.format(historyItem.getEndDate()));
        }
        
        long rowId = mDb.insert(VOIP_HISTORY_TABLE, null, newVals);
        if(rowId == -1) {
        	Logger.log("Some error occurred");
        	return -1;
        }
        
        // last_insert_rowid() is per connection, so it yields the id of the insert just made on
        // mDb.
        Cursor cursor = mDb.rawQuery("SELECT last_insert_rowid()",null);
        cursor.moveToFirst();
        int lastId = cursor.getInt(0);
        cursor.close();
        return lastId;
    }
    
    /**
     * Update the history item.
     * 
     * @param historyItem
     * @return true
     */
    public boolean updateHistoryItem(NtVoipHistoryItem historyItem) {
        ContentValues newVals = new ContentValues();
        newVals.put(NT_ADDRESS, historyItem.getAddress());
        newVals.put(NT_STATUS, historyItem.getStatus().getId());
        newVals.put(NT_TYPE, historyItem.getType().getId());
        // Other types leave nt_new as stored; an update never resets it to 0.
        if(historyItem.getType().getId() == NtVoipHistoryItem.HISTORY_TYPE.TYPE_INCOMING_MISSED.getId()){
        	newVals.put(NT_NEW, 1);
        }
        // A null date here keeps the stored value rather than clearing it.
        if(historyItem.getCreationDate() != null){
        	newVals.put(NT_CREATION_DATE, mSdf.format(historyItem.getCreationDate()));
        }
        if(historyItem.getEndDate() != null){
        	newVals.put(NT_END_DATE, mSdf.format(historyItem.getEndDate()));
        }
        
    	String where = NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId()
    			+ " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId()
    			+ " AND " + NT_ID + " = ?";
    	String whereArgs[] = {Integer.toString(historyItem.getId())};
    	
        // The updated-row count is not checked; true is returned even when no row matched.
        mDb.update(VOIP_HISTORY_TABLE, newVals, where, whereArgs);
        return true;
    }
    
    /**
     * Delete all histories
     * 
     * @return true if deleted, false otherwise
     */
    public boolean deleteAllHistory() {
    	String where = NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId()
    			+ " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId();
        // Removes only history of the current client and res.
        return mDb.delete(VOIP_HISTORY_TABLE, where , null) > 0;
    }
    
    /**
     * Delete the history for the given address
     * 
     * @param address phone or stateroom
     * @return true if deleted, false otherwise
     */
    public boolean deleteHistoryForAddress(String address) {
    	String where = NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId()
    			+ " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId()
    			+ " AND " + NT_ADDRESS + " = ?" ;
    	String whereArgs[] = {address};
        return mDb.delete(VOIP_HISTORY_TABLE, where, whereArgs) > 0;
    }
    
    /**
     * Delete the history for the given address whose creation date matches the condition
     * 
     * @param address phone or stateroom
     * @param conditionStatement condition appended after the creation date column
     * @return true if deleted, false otherwise
     */
    public boolean deleteHistoryForAddress(String address, String conditionStatement) {
    	// conditionStatement directly follows the creation date column, so it must be an operator
    	// plus a value. A text date there needs single quotes. Comparison is textual, so only rows
    	// in the 24-hour form compare in time order.
    	String where = NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId()
    			+ " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId()
    			+ " AND " + NT_ADDRESS + " = ?"
    			+ " AND " + NT_CREATION_DATE + " " + conditionStatement ;
    	String whereArgs[] = {String.valueOf(address)};
        return mDb.delete(VOIP_HISTORY_TABLE, where, whereArgs) > 0;
    }
    
    /**
     * Return list of historyItem matching date
     * 
     * @param condition is the comparison operator: <, >, <=, >=, =
     * @param dateValue in format yyyy-MM-dd HH:mm:ss to compare with
     * @return a list of historyItem
     */
    public List<NtVoipHistoryItem> fetchHistoryItemsWithDateCondition(String condition, String dateValue) {
    	//example: let condition = "<" or ">" or "=";
    	String selectQuery = "SELECT * FROM " + VOIP_HISTORY_TABLE + " WHERE "
    			+ NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId() 
    			+ " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId()
    			+ " AND " + NT_CREATION_DATE + " " + condition + " " + dateValue;
        // dateValue is appended as given. A date in DATE_SAVING_FORMAT contains a space, so it
        // must arrive already wrapped in single quotes.
        Cursor cursor = mDb.rawQuery(selectQuery, null);
    	return getItemList(cursor);
    }
    
    /**
     * Return list of historyItem for an address
     * 
     * @param phoneOrStateRoom
     * @param limit 
     * @param order is DESC/ASC.
     * @return a list of historyItem
     */
    public List<NtVoipHistoryItem> fetchHistoryItemsForAddress(String phoneOrStateRoom, int limit, String order) {
    	//example: let order = "DESC" or "ASC";
    	String selectQuery = "SELECT * FROM " + VOIP_HISTORY_TABLE + " WHERE "
    			+ NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId() 
    			+ " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId()
    			+ " AND " + NT_ADDRESS + " = ? ORDER BY id " + order + " LIMIT " + limit;
    	// order is appended as given and must be ASC or DESC. Sorting is by id, which is insertion
    	// order, not creation date. A negative limit means no limit in SQLite.
    	String selectionArgs[] = {String.valueOf(phoneOrStateRoom)};
        Cursor cursor = mDb.rawQuery(selectQuery, selectionArgs);
    	return getItemList(cursor);
    }
    
    /**
     * count(*) always yields exactly one row, so the loop reads a single value. The result is 0
     * only if the cursor is null or nothing is new.
     */
    public int fetchTotalNewCount(){
    	int result = 0;
    	String selectQuery = "SELECT count(*) FROM " + VOIP_HISTORY_TABLE + " WHERE "
    			+ NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId() 
    			+ " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId()
    			+ " AND " + NT_NEW + " = 1";
        Cursor cursor = mDb.rawQuery(selectQuery, null);
        try 
		{
			if(cursor != null && cursor.moveToFirst())
			{
				while (!cursor.isAfterLast()) 
				{
					result = cursor.getInt(0);
					cursor.moveToNext();
				}
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
        return result;
    }
    
    public int fetchTotalNewCount(String address){
    	int result = 0;
    	String selectQuery = "SELECT count(*) FROM " + VOIP_HISTORY_TABLE + " WHERE "
    			+ NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId() 
    			+ " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId()
    			+ " AND " + NT_NEW + " = 1"
    			+ " AND " + NT_ADDRESS + " = ?";
    	String selectionArgs[] = {String.valueOf(address)};
        // address is bound as a parameter; String.valueOf turns null into the text "null", which
        // matches no real address.
        Cursor cursor = mDb.rawQuery(selectQuery, selectionArgs);
        try 
		{
			if(cursor != null && cursor.moveToFirst())
			{
				while (!cursor.isAfterLast()) 
				{
					result = cursor.getInt(0);
					cursor.moveToNext();
				}
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
        return result;
    }
    
    /**
     * timeCondition follows the creation date column with the same rule as
     * deleteHistoryForAddress: an operator plus a quoted value.
     */
    public int fetchTotalNewCount(String phoneOrStateRoom, String timeCondition){
    	int result = 0;
    	String selectQuery = "SELECT count(*) FROM " + VOIP_HISTORY_TABLE + " WHERE "
    			+ NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId() 
    			+ " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId()
    			+ " AND " + NT_NEW + " = 1"
    			+ " AND " + NT_ADDRESS + " = ?"
    			+ " AND " + NT_CREATION_DATE + " " + timeCondition;
    	String selectionArgs[] = {String.valueOf(phoneOrStateRoom)};
        Cursor cursor = mDb.rawQuery(selectQuery, selectionArgs);
        try 
		{
			if(cursor != null && cursor.moveToFirst())
			{
				while (!cursor.isAfterLast()) 
				{
					result = cursor.getInt(0);
					cursor.moveToNext();
				}
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
        return result;
    }
    
    /**
     * Clears nt_new on every current-scope row. Afterwards all fetchTotalNewCount variants return
     * 0 until a missed call is recorded again. Always returns true.
     */
    public boolean markAsSeen(){
    	ContentValues newVals = new ContentValues();
    	newVals.put(NT_NEW, 0);
	    	String where = NT_CLIENT_ID + " = " + VoipGlobalConfiguration.getInstance().getClientId()
	    			+ " AND " + NT_RES_ID + " = " + VoipGlobalConfiguration.getInstance().getResId()
	    			+ " AND " + NT_NEW + " = 1";
    	
        mDb.update(VOIP_HISTORY_TABLE, newVals, where, null);
    	
    	return true;
    }
    /************************************* HISTORY END ***************************************************/
}
