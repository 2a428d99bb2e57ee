/*
 * Opens one SQLite database that holds the contact, history and account tables, creating all three
 * on first open from the create statements those classes expose. Raising the version drops and
 * recreates all three tables.
 */
package com.velvalin.ntvoipsdk.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "velvalin_voip";
	private static final int DATABASE_VERSION = 2;
	
	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DbContactAdapter.NT_VOIP_CONTACT_CREATE);
		db.execSQL(DbHistoryAdapter.NT_VOIP_HISTORY_CREATE);
		db.execSQL(AccountDAO.NT_VOIP_ACCOUNT_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rows are not carried over, so moving from, say, version 1 to 2 empties stored contacts,
		// call history and accounts.
		db.execSQL("DROP TABLE IF EXISTS " + DbContactAdapter.VOIP_CONTACT_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + DbHistoryAdapter.VOIP_HISTORY_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + AccountDAO.VOIP_ACCOUNT_TABLE);
		onCreate(db);
	}
	
	public SQLiteDatabase open() throws SQLException {
		return this.getWritableDatabase();
	}

	@Override
	public void close() {
		super.close();
	}

}
