package com.alvalix.velvalin.messaging.mqsdk.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Database
    private static final String DATABASE_NAME = "velvalin_sms";
    /**
     * Raising this runs onUpgrade, which drops all tables, including the saved account.
     */
    private static final int DATABASE_VERSION = 5;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Every table is created here because one database file holds messages, records and the
        // account.
        db.execSQL("CREATE TABLE IF NOT EXISTS nt_messages (id INTEGER PRIMARY KEY AUTOINCREMENT, nt_status int, nt_type int,nt_media_type int,nt_address text,nt_sender text,nt_message_text text,nt_creation_date datetime,nt_isnew int, nt_uri text,nt_media text, nt_messageid text, nt_extras text);");
        db.execSQL("CREATE TABLE IF NOT EXISTS nt_record (id INTEGER PRIMARY KEY AUTOINCREMENT, nt_name text,nt_address text);");
        db.execSQL(AccountDAO.SMS_ACCOUNT_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade deletes the current tables to recreate them
        db.execSQL("DROP TABLE IF EXISTS nt_messages");
        db.execSQL("DROP TABLE IF EXISTS nt_record");
        db.execSQL("DROP TABLE IF EXISTS " + AccountDAO.SMS_ACCOUNT_TABLE);

        // Recreates the tables after the drops; all stored data is lost on any version change.
        onCreate(db);
    }

    public SQLiteDatabase open() throws SQLException {
        SQLiteDatabase mDb = getWritableDatabase();
        return mDb;
    }

    @Override
    public void close() {
        super.close();
    }
}
