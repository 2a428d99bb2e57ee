package com.alvalix.velvalin.messaging.mqsdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.alvalix.velvalin.messaging.mqsdk.model.MessageItem;
import com.alvalix.velvalin.messaging.mqsdk.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * <pre>
 *     Data access object class that provides access to message data from SQLite KitMessage
 * </pre>
 **/

public class MessageDAO {

    private static final String NT_MESSAGE_ID = "nt_messageid";

    private static final String NT_STATUS = "nt_status";

    private static final String NT_EXTRAS = "nt_extras";

    private static final String NT_TYPE = "nt_type";

    private static final String NT_MEDIA_TYPE = "nt_media_type";

    private static final String NT_ADDRESS = "nt_address";

    private static final String NT_SENDER = "nt_sender";

    private static final String NT_MESSAGE_TEXT = "nt_message_text";

    private static final String NT_CREATION_DATE = "nt_creation_date";

    private static final String NT_ISNEW = "nt_isnew";

    private static final String NT_URI = "nt_uri";

    private static final String NT_MEDIA = "nt_media";

    private static final String NT_ID = "id";

    public static final String SMS_MESSAGE_TABLE = "nt_messages";

    public static final String SMS_MESSAGE_INDEX_CREATE = "CREATE INDEX " + SMS_MESSAGE_TABLE + "_" + NT_ADDRESS + "_idx ON " + SMS_MESSAGE_TABLE + "(" + NT_ADDRESS + ");";

    public static final String SMS_MESSAGE_CREATE = "CREATE TABLE IF NOT EXISTS " + SMS_MESSAGE_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, nt_status int, nt_type int,nt_media_type int,nt_address text,nt_sender text,nt_message_text text,nt_creation_date datetime,nt_isnew int, nt_uri text,nt_media text, nt_messageid text, nt_extras text);";

    public static final String DATE_SAVING_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private SQLiteDatabase mDb;

    private SimpleDateFormat mSdf = new SimpleDateFormat(DATE_SAVING_FORMAT, Locale.US);

    private DatabaseHelper mDBHelper;

    /**
     * Constructor
     *
     * @param databaseHelper {@link DatabaseHelper}
     * @param context        {@link Context}
     */
    public MessageDAO(DatabaseHelper databaseHelper, Context context) {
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
     * Close database table
     */
    public void close() {
        mDBHelper.close();
        mDb = null;
    }

    /**
     * Create {@link MessageItem} from passed {@link Cursor}
     *
     * @param cursor {@link Cursor}
     * @return {@link MessageItem}
     */
    private MessageItem create(Cursor cursor) {
        // Columns are read by position, so this relies on SELECT * returning columns in the order
        // of SMS_MESSAGE_CREATE: id, status, type, media type, address, sender, text, date, isnew,
        // uri, media, messageid, extras. Reordering the table definition breaks every read here.
        int itemId = cursor.getInt(0);
        int status = cursor.getInt(1);
        int type = cursor.getInt(2);
        int mediaType = cursor.getInt(3);
        String address = cursor.getString(4);
        String sender = cursor.getString(5);
        String messageText = EscapeChars.unescapeChars(cursor.getString(6));
        // The current time is the fallback, so a row whose date cannot be parsed still gets a
        // non-null date instead of failing the whole list.
        Date itemDate = new Date();
        int isNew = cursor.getInt(8);
        String uri = cursor.getString(9);
        String media = cursor.getString(10);
        String messageId = cursor.getString(11);
        String extras = cursor.getString(12);
        try {
            // The stored date must match DATE_SAVING_FORMAT, for example "2020-01-31 14:05:09";
            // any other text lands in the catch and keeps the fallback date.
            String dateTime = cursor.getString(7);
            if (dateTime != null) {
                itemDate = mSdf.parse(dateTime);
            }
        } catch (ParseException e) {
            Logger.log("Unable to convert message date");
        }

        MessageItem messageItem = new MessageItem(address, messageText);
        messageItem.setId(itemId);
        messageItem.setType(type);
        messageItem.setMediaType(mediaType);
        messageItem.setStatus(status);
        messageItem.setDate(itemDate);
        messageItem.setUri(uri);
        // Only the value 1 counts as new; 0, or any other stored number, reads as not new.
        messageItem.setIsNew(isNew == 1);
        messageItem.setMedia(media);
        messageItem.setMessageId(messageId);
        messageItem.setSender(sender);
        messageItem.setExtras(extras);

        return messageItem;
    }

    /**
     * Return messages from passed {@link Cursor} and close it
     *
     * @param cursor {@link Cursor}
     * @return list of {@link MessageItem}
     */
    private List<MessageItem> getList(Cursor cursor) {
        // Always returns a list, empty when the cursor is null or has no rows, and the cursor is
        // closed even if building an item throws.
        List<MessageItem> items = new ArrayList<MessageItem>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    items.add(create(cursor));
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
     * Get addresses grouped by mobile number, most recent first
     *
     * @return list of {@link String}
     */
    public List<String> getGroupedAddress() {
        // One row per address, ordered by the highest id in that conversation, so the address with
        // the most recently inserted message comes first.
        String sql = "SELECT nt_address FROM nt_messages group by nt_address order by max(id) desc";
        Cursor cursorGetGroupedAddress = mDb.rawQuery(sql, null);
        List<String> addressList = new ArrayList<String>();
        try {
            if (cursorGetGroupedAddress != null && cursorGetGroupedAddress.moveToFirst()) {
                while (!cursorGetGroupedAddress.isAfterLast()) {
                    addressList.add(cursorGetGroupedAddress.getString(0));
                    cursorGetGroupedAddress.moveToNext();
                }
            }
        } finally {
            if (cursorGetGroupedAddress != null) {
                cursorGetGroupedAddress.close();
            }
        }

        return addressList;
    }

    /**
     * Get messages by unique id
     *
     * @param messageId id {@link MessageItem#setMessageId(String)}
     * @return {@link MessageItem}
     */
    public MessageItem getId(String messageId) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + SMS_MESSAGE_TABLE + " WHERE " + NT_MESSAGE_ID + " = ?", new String[]{messageId});
        List<MessageItem> messages = getList(cursor);
        // When several rows share a message ID, only the first one the query returns is used; no
        // match gives null.
        return messages != null && messages.size() > 0 ? messages.get(0) : null;
    }

    /**
     * Get messages by mobile number
     *
     * @param address address {@link MessageItem#setAddress(String)}
     * @return list of {@link MessageItem}
     */
    public List<MessageItem> getAddress(String address) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + SMS_MESSAGE_TABLE + " WHERE " + NT_ADDRESS + " = ? order by id asc", new String[]{address});
        return getList(cursor);
    }

    /**
     * Get latest messages by mobile number
     *
     * @param address address {@link MessageItem#setAddress(String)}
     * @return list of {@link MessageItem}
     */
    public List<MessageItem> getLatestAddress(String address) {
        // Since ids autoincrement, the highest id is the last inserted message; the list has at
        // most one element.
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + SMS_MESSAGE_TABLE + " WHERE " + NT_ADDRESS + " = ? order by id desc limit 1", new String[]{address});
        return getList(cursor);
    }

    /**
     * Get latest messages grouped by mobile number
     *
     * @return list of {@link MessageItem}
     */
    public List<MessageItem> getFrequent() {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + SMS_MESSAGE_TABLE + " group by " + NT_ADDRESS + " order by id desc", null);
        return getList(cursor);
    }

    /**
     * Get all addresses grouped by mobile number
     *
     * @return list of {@link String} mobile numbers
     */

    public List<String> getFrequentAddresses() {
        Cursor cursor = mDb.rawQuery("SELECT " + NT_ADDRESS + " FROM " + SMS_MESSAGE_TABLE + " group by " + NT_ADDRESS + " order by id desc", null);
        List<String> addressList = new ArrayList<String>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    addressList.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return addressList;
    }

    /**
     * Get unread message count for particular address
     *
     * @return int
     */
    public int getUnreadCountForAddress(String address) {
        int count = 0;
        // Only rows with type 0 and the new flag set to 1 are counted, so other message types
        // never add to the unread count.
        Cursor cursor = mDb.rawQuery("SELECT count(*) FROM " + SMS_MESSAGE_TABLE + " WHERE " + NT_ADDRESS + " = ? and " + NT_ISNEW + " = 1 and " + NT_TYPE + " = 0", new String[]{address});
        try {
            // count(*) always yields exactly one row, so the loop runs once and the result is 0
            // when nothing matches.
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    count = cursor.getInt(0);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Get total unread messages count
     *
     * @return int
     */
    public int getTotalCount() {
        int count = 0;
        // Same filter as getUnreadCountForAddress but across all addresses.
        Cursor cursorSql = mDb.rawQuery("SELECT count(*) FROM nt_messages WHERE nt_isnew = 1 and (nt_type = 0)", null);
        try {
            if (cursorSql != null && cursorSql.moveToFirst()) {
                while (!cursorSql.isAfterLast()) {
                    count = cursorSql.getInt(0);
                    cursorSql.moveToNext();
                }
            }
        } finally {
            if (cursorSql != null) {
                cursorSql.close();
            }
        }

        return count;
    }

    /**
     * Check if passed message ID is available
     *
     * @param messageId {@link MessageItem#setMessageId(String)}
     * @return true if a message with this ID exists, else false
     */
    public boolean isMessageIdAvailable(String messageId) {
        int count = 0;
        String sql = "SELECT count(*) FROM " + SMS_MESSAGE_TABLE + " WHERE " + NT_MESSAGE_ID + " = ?";
        Cursor cursor = mDb.rawQuery(sql, new String[]{String.valueOf(messageId)});
        try {
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    count = cursor.getInt(0);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * Update all unread status in particular address as read
     *
     * @param address address {@link MessageItem#setAddress(String)}
     * @return number of updated rows
     */
    public int clearUnreadCountForAddress(String address) {
        ContentValues values = new ContentValues();
        values.put(NT_ISNEW, 0);
        // The filter matches the one used by getUnreadCountForAddress, so after this call that
        // count for the address is 0.
        return mDb.update(SMS_MESSAGE_TABLE, values, NT_ADDRESS + " = ? and " + NT_ISNEW + " = 1 and " + NT_TYPE + " = 0", new String[]{address});
    }

    /**
     * Update status of particular message as read
     *
     * @param id {@link MessageItem#setId(int)}
     * @return number of updated rows
     */
    public int clearCountForId(int id) {
        ContentValues values = new ContentValues();
        values.put(NT_ISNEW, 0);
        // The id is an int, so concatenating it into the clause cannot add extra SQL text.
        return mDb.update(SMS_MESSAGE_TABLE, values, NT_ID + " = " + id, null);
    }

    /**
     * Update status of messages with the given message ID
     *
     * @param status    message status {@link MessageItem#setStatus(int)}
     * @param messageId message ID {@link MessageItem#setMessageId(String)}
     * @return number of updated rows
     */
    public int updateStatusByMessageId(int status, String messageId) {
        ContentValues values = new ContentValues();
        values.put(NT_STATUS, status);
        return mDb.update(SMS_MESSAGE_TABLE, values, NT_MESSAGE_ID + " = ?", new String[]{String.valueOf(messageId)});
    }

    /**
     * Update status of all messages in particular address, except those with status 4
     *
     * @param status  message status {@link MessageItem#setStatus(int)}
     * @param address address {@link MessageItem#setAddress(String)}
     * @return number of updated rows
     */
    public int updateStatusByAddress(int status, String address) {
        ContentValues values = new ContentValues();
        values.put(NT_STATUS, status);
        // Rows already at status 4 keep their status, so a bulk update for an address never
        // overwrites that value.
        return mDb.update(SMS_MESSAGE_TABLE, values, NT_ADDRESS + " = ? AND " + NT_STATUS + " != 4", new String[]{String.valueOf(address)});
    }

    /**
     * Executes particular query and returns integer value
     *
     * @param queryString query
     * @return integer value
     */
    private int makeQueryForInt(String queryString) {
        // Returns 0 when the query yields no rows; only the first column of the first row is read.
        int tot = 0;
        Cursor csr = null;
        try {
            csr = mDb.rawQuery(queryString, null);
            if (csr != null && csr.moveToFirst()) {
                tot = csr.getInt(0);
            }
        } finally {
            if (csr != null) {
                csr.close();
            }
        }
        return tot;
    }

    /**
     * Utility method returns unread message count
     *
     * @return integer value
     */
    public int getUnreadMessageCount() {
        String queryString = "SELECT count(*) FROM nt_messages WHERE nt_isnew = 1 and nt_type = 0";
        return makeQueryForInt(queryString);
    }

    /**
     * Saving new message to particular table in SQLite KitMessage
     *
     * @param messageItem {@link MessageItem}
     * @return new message item ID
     */
    public synchronized int save(MessageItem messageItem) {
        // Synchronized with the delete methods on this instance, so an insert and a delete through
        // the same DAO do not interleave.
        Logger.log("Will try to save the message: %s", messageItem);

        ContentValues values = new ContentValues();
        values.put(NT_STATUS, messageItem.getStatus());
        values.put(NT_TYPE, messageItem.getType());
        values.put(NT_MEDIA_TYPE, messageItem.getMediaType());
        values.put(NT_ADDRESS, messageItem.getAddress());
        values.put(NT_SENDER, messageItem.getSender());
        // The text is unescaped before storing and create() unescapes it again when reading.
        values.put(NT_MESSAGE_TEXT, EscapeChars.unescapeChars(messageItem.getMessageText()));
        values.put(NT_ISNEW, messageItem.isNew() ? 1 : 0);
        values.put(NT_URI, messageItem.getUri());
        values.put(NT_MEDIA, messageItem.getMedia());
        values.put(NT_MESSAGE_ID, messageItem.getMessageId());
        values.put(NT_EXTRAS, messageItem.getExtras());

        // With no date set, the column stays NULL; reading such a row then falls back to the time
        // of reading.
        if (messageItem.getDate() != null) {
            values.put(NT_CREATION_DATE, mSdf.format(messageItem.getDate()));
        }
        Logger.log("Inserting new message.");
        // insert returns -1 on failure, and that -1 is what the caller receives.
        long messageId = mDb.insert(SMS_MESSAGE_TABLE, null, values);
        if (messageId == -1) {
            Logger.log("Some error occurred");
        }
        // A row id beyond the int range would be truncated by this cast.
        return (int) messageId;
    }

    /**
     * Update existing message to particular table in SQLite KitMessage
     *
     * @param messageItem {@link MessageItem}
     * @return Total number of rows a successfully updated
     */
    public int update(MessageItem messageItem) {
        Logger.log("Will try to update the message: %s", messageItem);

        ContentValues values = new ContentValues();
        values.put(NT_STATUS, messageItem.getStatus());
        values.put(NT_TYPE, messageItem.getType());
        values.put(NT_MEDIA_TYPE, messageItem.getMediaType());
        values.put(NT_ADDRESS, messageItem.getAddress());
        values.put(NT_SENDER, messageItem.getSender());
        values.put(NT_MESSAGE_TEXT, EscapeChars.unescapeChars(messageItem.getMessageText()));
        // Every update marks the message as new again, whatever isNew() on the item says.
        values.put(NT_ISNEW, 1);
        values.put(NT_URI, messageItem.getUri());
        values.put(NT_MEDIA, messageItem.getMedia());
        // Extras are not written here, so an update keeps the stored extras.
        values.put(NT_MESSAGE_ID, messageItem.getMessageId());

        if (messageItem.getDate() != null) {
            values.put(NT_CREATION_DATE, mSdf.format(messageItem.getDate()));
        }
        return mDb.update(SMS_MESSAGE_TABLE, values, NT_ID + " = '" + messageItem.getId() + "'", null);
    }

    /**
     * Remove all messages from SQLite KitMessage
     *
     * @return true or false
     */
    public synchronized boolean deleteAllMessages() {
        // The clause " 1 " matches every row; the result is false when the table was already
        // empty.
        return mDb.delete(SMS_MESSAGE_TABLE, " 1 ", null) > 0;
    }

    /**
     * Remove all messages by particular mobile number from SQLite KitMessage
     *
     * @param address {@link MessageItem#setAddress(String)}
     * @return true or false
     */
    public synchronized boolean deleteMessages(String address) {
        return mDb.delete(SMS_MESSAGE_TABLE, NT_ADDRESS + " = ?", new String[]{address}) > 0;
    }

    /**
     * Remove particular messages from SQLite KitMessage
     *
     * @param messageId {@link MessageItem#setId(int)}
     * @return true or false
     */
    public synchronized boolean deleteMessagesById(int messageId) {
        // Removes only the row with this autoincrement id, not rows sharing a message ID.
        return mDb.delete(SMS_MESSAGE_TABLE, NT_ID + " = ?", new String[]{Integer.toString(messageId)}) > 0;
    }
}
