package com.alvalix.velvalin.messaging.mqsdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.alvalix.velvalin.messaging.mqsdk.model.RecordItem;
import com.alvalix.velvalin.messaging.mqsdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *     Data access object class that provides access to record data from SQLite KitRecord
 * </pre>
 **/

public class RecordDAO {

    private static final String NT_ID = "id";

    private static final String NT_NAME = "nt_name";

    private static final String NT_ADDRESS = "nt_address";


    public static final String SMS_RECORD_TABLE = "nt_record";

    /**
     * Columns are id, name, address in this order; create() reads them by position.
     */
    public static final String SMS_RECORD_CREATE = "CREATE TABLE IF NOT EXISTS " + SMS_RECORD_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, nt_name text,nt_address text" + ");";

    private SQLiteDatabase mDb;

    private DatabaseHelper mDBHelper;

    /**
     * Constructor
     *
     * @param databaseHelper {@link DatabaseHelper}
     * @param context        {@link Context}
     */
    public RecordDAO(DatabaseHelper databaseHelper, Context context) {
        this.mDBHelper = databaseHelper;
        open();
    }

    /**
     * Open and return database table
     *
     * @throws SQLException
     */

    private void open() throws SQLException {
        mDb = mDBHelper.getWritableDatabase();
    }

    /**
     * Close Database connection
     */

    public void close() {
        mDBHelper.close();
        mDb = null;
    }


    /**
     * The id in column 0 is read but not put into the item, so records built here carry no row id.
     */
    private RecordItem create(Cursor cursor) {
        int itemId = cursor.getInt(0);
        String name = cursor.getString(1);
        String address = cursor.getString(2);

        return new RecordItem(name, address);
    }

    /**
     * Return records from passed {@link Cursor} and close it
     *
     * @param cursor {@link Cursor}
     * @return list of {@link RecordItem}
     */
    private List<RecordItem> getList(Cursor cursor) {
        // Always returns a list, empty for a null cursor or no rows, and closes the cursor even if
        // building an item throws.
        List<RecordItem> items = new ArrayList<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    RecordItem item = create(cursor);
                    items.add(item);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Check if particular mobile number saved
     *
     * @return true if a record with this address exists
     */
    public boolean isAddress(String address) {
        // Only the row count is used; the cursor is closed before returning so it is not left
        // open.
        Cursor c = mDb.rawQuery("select * from " + SMS_RECORD_TABLE + " where " + NT_ADDRESS + " = ?", new String[]{address});
        boolean hasRecord = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }
        return hasRecord;
    }

    /**
     * Get record by address number
     *
     * @param address {@link RecordItem#setAddress(String)}
     * @return list of {@link RecordItem}
     */
    public List<RecordItem> getAddress(String address) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + SMS_RECORD_TABLE + " WHERE " + NT_ADDRESS + " = ? order by id asc", new String[]{address});
        return getList(cursor);
    }

    /**
     * Get all records
     *
     * @return list of {@link RecordItem}
     */
    public List<RecordItem> all() {
        // An empty argument array is passed because the query has no placeholders.
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + SMS_RECORD_TABLE + " ORDER BY id asc", new String[]{});
        return getList(cursor);
    }

    /**
     * Saving new record to particular table in SQLite KitRecord
     *
     * @param recordItem {@link RecordItem}
     * @return new record item ID
     */
    public synchronized int save(RecordItem recordItem) {
        // Synchronized with the delete methods of this instance. No uniqueness is enforced, so
        // saving the same address twice creates two rows.
        Logger.log("Will try to save the record: %s", recordItem);

        ContentValues values = new ContentValues();
        values.put(NT_ADDRESS, recordItem.getAddress());
        values.put(NT_NAME, recordItem.getName());

        Logger.log("Inserting new record.");
        // insert returns -1 on failure, and that -1 is what the caller receives.
        long recordId = mDb.insert(SMS_RECORD_TABLE, null, values);
        if (recordId == -1) {
            Logger.log("Some error occurred");
        }
        return (int) recordId;
    }

    /**
     * Remove all records from SQLite KitRecord
     *
     * @return true or false
     */
    public synchronized boolean deleteAll() {
        // The clause " 1 " matches every row; the result is false when the table was already
        // empty.
        return mDb.delete(SMS_RECORD_TABLE, " 1 ", null) > 0;
    }


    /**
     * Remove all records by particular mobile number from SQLite KitRecord
     *
     * @param address {@link RecordItem#setAddress(String)}
     * @return true or false
     */
    public synchronized boolean delete(String address) {
        // Removes every record with this address, including duplicates from repeated saves.
        return mDb.delete(SMS_RECORD_TABLE, NT_ADDRESS + " = ?", new String[]{address}) > 0;
    }

}
