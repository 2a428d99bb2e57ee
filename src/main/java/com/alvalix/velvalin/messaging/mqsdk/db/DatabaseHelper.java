/*
 * Manages the velvalin_sms SQLite database, creating the message, record and account tables from
 * the DAOs' CREATE statements and rebuilding them whenever the version changes.
 */
package com.alvalix.velvalin.messaging.mqsdk.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Database
    private static final String DATABASE_NAME = "velvalin_sms";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases, which wipes
     * all stored messages, records and the account.
     */
    private static final int DATABASE_VERSION = 5;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(MessageDAO.SMS_MESSAGE_CREATE);
        db.execSQL(RecordDAO.SMS_RECORD_CREATE);
        db.execSQL(AccountDAO.SMS_ACCOUNT_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade deletes the current tables to recreate them
        db.execSQL("DROP TABLE IF EXISTS " + MessageDAO.SMS_MESSAGE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + RecordDAO.SMS_RECORD_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + AccountDAO.SMS_ACCOUNT_TABLE);

        // Recreating through onCreate keeps the schema defined in one place.
        onCreate(db);
    }

    public SQLiteDatabase open() throws SQLException {
        return getWritableDatabase();
    }

    @Override
    public void close() {
        super.close();
    }
}
