package com.velvalin.ntvoipsdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velvalin.ntvoipsdk.model.AccountItem;
import com.velvalin.ntvoipsdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the login account in nt_account. The database comes from the helper passed in, so that
 * helper may be shared with other code.
 */
public class AccountDAO {
	
	/** Data **/
	private SQLiteDatabase mDb;
	private DbHelper	   mDBHelper;
	
	//table nt_account
	public static final String VOIP_ACCOUNT_TABLE = "nt_account";
	private static final String NT_ID = "id";
	private static final String NT_USERNAME = "nt_username";
	private static final String NT_PASSWORD = "nt_password";
	private static final String NT_USERDOMAIN = "nt_userdomain";
	private static final String NT_DOMAIN = "nt_domain";
	/**
	 * Column order fixes the cursor indexes used in create: 0 id, 1 username, 2 password, 3 user
	 * domain, 4 domain.
	 */
	public static final String NT_VOIP_ACCOUNT_CREATE = "CREATE TABLE IF NOT EXISTS " + VOIP_ACCOUNT_TABLE + " ("
			+ NT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ NT_USERNAME + " text," 
			+ NT_PASSWORD + " text," 
			+ NT_USERDOMAIN + " text," 
			+ NT_DOMAIN + " text);";
	
    /** 
     * Constructor - takes the helper used to open the database
     * 
     * @param dbHelper the helper that opens/creates the database
     * @param context the Context within which to work
     */
    public AccountDAO(DbHelper dbHelper, Context context) {
    	mDBHelper = dbHelper;
    	// Opens at construction, so a database that can be neither opened nor created throws
    	// SQLException here.
    	open();
    }

    /**
     * Open the nt_voip database. If it cannot be opened, try to create a
     * new instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @throws SQLException if the database could be neither opened nor created
     */
    private void open() throws SQLException 
    {
        mDb = mDBHelper.getWritableDatabase();
    }

    /**
     * Closes the helper passed in, so every other user of that same helper loses its database too.
     * This DAO can't be used again afterwards.
     */
    public void close() 
    {
    	mDBHelper.close();
    	mDb = null;
    }
    
    private AccountItem create(Cursor cursor) 
    {
		String username = cursor.getString(1);
		String password = cursor.getString(2);
		String userDomain = cursor.getString(3);
		String domain = cursor.getString(4);
		return new AccountItem(username, password, userDomain, domain);
	}
	
	/**
	 * Always returns a list, which is empty when the cursor is null or has no rows. The cursor is
	 * closed even if reading a row throws.
	 */
	private List<AccountItem> getList(Cursor cursor) 
	{
		List<AccountItem> list = new ArrayList<AccountItem>();
		try 
		{
			if(cursor != null && cursor.moveToFirst())
			{
				while (!cursor.isAfterLast()) 
				{
					list.add(create(cursor));
					cursor.moveToNext();
				}
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
    
    /*-------------------------------- nt_account ----------------------------------------*/
	
    //check to see if there is any account
    public boolean hasAccount() {
    	boolean result = false;
    	String selectQuery = "select * from " + VOIP_ACCOUNT_TABLE;
        Cursor cursor = mDb.rawQuery(selectQuery, null);
        if(cursor!=null && cursor.getCount()>0){
        	result = true;
        }
        
        if(cursor!=null) {
			cursor.close();
		}
        
    	return result;
    }
    
    //get the first stored account
    public AccountItem getAccount() {
    	// LIMIT 1 has no ORDER BY, so when several accounts exist SQLite decides which row comes
    	// first.
    	String selectQuery = "SELECT * FROM " + VOIP_ACCOUNT_TABLE + " LIMIT 1";
        Cursor cursor = mDb.rawQuery(selectQuery, null);
    	List<AccountItem> list = getList(cursor);
    	if(list!=null && list.size()>0){
			return list.get(0);
		}
    	return null;
    }
        
    /**
     * Create a NEW account.
     * 
     * @param accountItem
     * 
     * @return rowId or -1 if failed
     */
    public synchronized int save(AccountItem accountItem) 
    {
    	Logger.log("Will try to save the account");
    	
    	ContentValues newVals = new ContentValues();
        newVals.put(NT_USERNAME, accountItem.getUsername());
        newVals.put(NT_PASSWORD, accountItem.getPassword());
        newVals.put(NT_USERDOMAIN, accountItem.getUserDomain());
        newVals.put(NT_DOMAIN, accountItem.getDomain());
        
        Logger.log("Inserting new record.");
        long rowId = mDb.insert(VOIP_ACCOUNT_TABLE, null, newVals);
        // insert reports failure as -1 instead of throwing.
        if(rowId == -1) {
        	Logger.log("Some error occurred");
        }
        
        // The row id is narrowed to int; ids above Integer.MAX_VALUE would wrap.
        return (int) rowId;
    }
    
    /**
     * Delete all accounts.
     * 
     * @return true if deleted, false otherwise
     */
    public synchronized boolean delete() {
        // Passing "1" instead of null makes delete return the number of removed rows. The result
        // is true only when at least one account existed.
        return mDb.delete(VOIP_ACCOUNT_TABLE, " 1 ", null) > 0;
    }
}
