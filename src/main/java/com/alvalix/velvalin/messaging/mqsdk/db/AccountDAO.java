/*
 * Reads and writes the nt_account table, which holds the account's username, encrypted password,
 * service, domain, port and TLS flag. The constructor opens a writable database from the helper at
 * once. Every query and write goes through that handle until close drops it. Rows become
 * AccountItem objects by column position, so the column order in SMS_ACCOUNT_CREATE and the
 * indexes in create must match. save and delete are synchronized on the DAO; the reads are not.
 */
package com.alvalix.velvalin.messaging.mqsdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.alvalix.velvalin.messaging.mqsdk.model.AccountItem;
import com.alvalix.velvalin.messaging.mqsdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class AccountDAO {

    public static final String SMS_ACCOUNT_TABLE = "nt_account";
    private static final String NT_ID = "id";
    private static final String NT_USERNAME = "nt_username";
    private static final String NT_PASSWORD = "nt_password";
    private static final String NT_SERVICE = "nt_service";
    private static final String NT_DOMAIN = "nt_domain";
    private static final String NT_PORT = "nt_port";
    private static final String NT_TLS = "nt_tls";
    private SQLiteDatabase mDb;
    private DatabaseHelper mDBHelper;

    /**
     * DatabaseHelper.onCreate runs this statement; the trailing index comments are the column
     * positions that create reads.
     */
    public static final String SMS_ACCOUNT_CREATE =
            "CREATE TABLE IF NOT EXISTS nt_account ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "//0
                    + "nt_username text,"//1
                    + "nt_password text,"//2
                    + "nt_service text,"//3
                    + "nt_domain text,"//4
                    + "nt_port int,"//5
                    + "nt_tls int"//6
                    + ");";

    public AccountDAO(DatabaseHelper dbHelper, Context ctx) {
        this.mDBHelper = dbHelper;
        open();
    }

    private void open() throws SQLException {
        this.mDb = mDBHelper.getWritableDatabase();
    }

    /**
     * close must be the last call on this DAO, since mDb is set only by the constructor's open
     * call.
     */
    public void close() {
        this.mDBHelper.close();
        this.mDb = null;
    }

    /**
     * Reads columns 0 to 6 by index in table order, so it depends on a SELECT * over the columns
     * in their declared order.
     */
    private AccountItem create(Cursor cursor) {
        final int id = cursor.getInt(0);
        final String username = cursor.getString(1);
        final String password = cursor.getString(2);
        final String service = cursor.getString(3);
        final String domain = cursor.getString(4);
        final int port = cursor.getInt(5);
        final int tls = cursor.getInt(6);

        return new AccountItem(username, password, service, domain, port, tls);
    }

    /**
     * Walks every row from the first. A null or empty cursor gives an empty list, and the finally
     * block closes the cursor even if create throws.
     */
    private List<AccountItem> getList(Cursor cursor) {
        List<AccountItem> list = new ArrayList<AccountItem>();

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        final AccountItem dbRecord = this.create(cursor);
                        list.add(dbRecord);
                        cursor.moveToNext();
                    }
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    public boolean hasAccount() {
        final String query = String.format("select * from %s", SMS_ACCOUNT_TABLE);

        Cursor cursor = this.mDb.rawQuery(query, null);
        // Any row counts; the cursor is only counted, never read.
        boolean hasAccount = (cursor != null && cursor.getCount() > 0);

        if (cursor != null) {
            cursor.close();
        }

        return hasAccount;
    }

    public AccountItem getAccount() {

        // LIMIT 1 takes whichever row SQLite returns first; with the single row setAccount keeps,
        // that row is the saved account.
        final String query = String.format("SELECT * FROM %s LIMIT 1", SMS_ACCOUNT_TABLE);
        Cursor cursor = this.mDb.rawQuery(query, null);
        List<AccountItem> list = this.getList(cursor);

        if (list != null && list.size() > 0)
            return list.get(0);

        return null;
    }

    public synchronized int save(AccountItem item) {
        Logger.log("Will try to save the account");
        ContentValues initialValues = new ContentValues();
        initialValues.put(NT_USERNAME, item.getUsername());
        initialValues.put(NT_PASSWORD, item.getPassword());
        initialValues.put(NT_SERVICE, item.getService());
        initialValues.put(NT_DOMAIN, item.getDomain());
        initialValues.put(NT_PORT, item.getPort());
        initialValues.put(NT_TLS, item.getTls());

        Logger.log("Inserting new record.");

        // insert returns the new row id, or -1 when the insert fails; the cast to int keeps -1 as
        // -1.
        final long newId = this.mDb.insert(SMS_ACCOUNT_TABLE, null, initialValues);

        if(newId == -1) {
            Logger.log("Some error occurred");
        }

        return (int) newId;
    }

    public synchronized boolean delete() {
        // The where clause " 1 " is true for every row, so the whole table is cleared; the result
        // is true only when at least one row existed.
        return this.mDb.delete(SMS_ACCOUNT_TABLE," 1 ",null) > 0;
    }
}
