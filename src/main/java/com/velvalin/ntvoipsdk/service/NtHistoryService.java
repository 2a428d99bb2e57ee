package com.velvalin.ntvoipsdk.service;

import android.content.Context;

import com.velvalin.ntvoipsdk.db.DbHistoryAdapter;
import com.velvalin.ntvoipsdk.model.NtVoipHistoryItem;

import java.util.List;

/**
 * A wrapping class for the history database adapter
 * which is used to perform database level interactions
 * with a local database
 */
public class NtHistoryService extends BaseService {

    /**
     * Storage for the database helper so we can get and set data
     */
    private DbHistoryAdapter mDbHistory;

    /**
     * A default constructor that creates the
     * database adapter instance
     */
    public NtHistoryService(Context context) {
        // Like NtContactService, every method forwards to this adapter with unchanged arguments
        // and returns its result as is.
        super(context);

        /**
         * Create a database connector
         */
        mDbHistory = new DbHistoryAdapter(context);
    }

    /**
     * This method saves a single history item to the database
     *
     * @param historyItem The incoming history item object to save to
     *                    the database
     * @return The result reported by the database adapter
     */
    public int saveHistoryItem(NtVoipHistoryItem historyItem) {

        // Unlike the other writes this returns an int, and its meaning is set by the adapter.
        return mDbHistory.saveHistoryItem(historyItem);
    }

    /**
     * This method updates a single history item in the database
     *
     * @param historyItem The incoming history item object to update
     * @return True if successful or false if a failure
     */
    public boolean updateHistoryItem(NtVoipHistoryItem historyItem) {

        return mDbHistory.updateHistoryItem(historyItem);
    }

    /**
     * Clear out the existing data
     */
    public boolean deleteAllHistory() {

        return mDbHistory.deleteAllHistory();
    }

    /**
     * This method deletes all existing stored history items for an address
     */
    public boolean deleteHistoryForAddress(String address) {

        return mDbHistory.deleteHistoryForAddress(address);
    }

    /**
     * This method deletes the stored history items for an address whose creation date matches
     * the condition
     */
    public boolean deleteHistoryForAddress(String address, String conditionStatement) {

        // Unlike the single-argument overload, this narrows the delete with conditionStatement,
        // which is passed through as given.
        return mDbHistory.deleteHistoryForAddress(address, conditionStatement);
    }

    /**
     * This method fetches the history items whose creation date matches a condition
     *
     * @param condition The comparison put after the creation date column
     * @param dateValue The text put after the condition
     * @return The list of matching history items
     */
    public List<NtVoipHistoryItem> fetchHistoryItemsWithDateCondition(String condition, String dateValue) {

        // The condition and the date are passed separately, and the adapter joins them.
        return mDbHistory.fetchHistoryItemsWithDateCondition(condition, dateValue);
    }

    /**
     * This method fetches the history items for an address
     */
    public List<NtVoipHistoryItem> fetchHistoryByAddress(String address, int limit, String order) {

        // This calls fetchHistoryItemsForAddress; limit and order are passed unchanged.
        return mDbHistory.fetchHistoryItemsForAddress(address, limit, order);
    }

    /**
     * This method fetches the number of history items not yet seen
     */
    public int fetchTotalNewCount() {

        return mDbHistory.fetchTotalNewCount();
    }

    /**
     * This method fetches the number of history items not yet seen
     */
    public int fetchTotalNewCount(String address) {

        return mDbHistory.fetchTotalNewCount(address);
    }

    /**
     * This method fetches the number of history items not yet seen
     */
    public int fetchTotalNewCount(String address, String timeCondition) {

        // The three counts narrow step by step: all unseen items, then by address, then by address
        // and timeCondition.
        return mDbHistory.fetchTotalNewCount(address, timeCondition);
    }

    /**
     * This method marks all items in the database as "seen"
     */
    public boolean markAsSeen() {

        // No address filter: every stored item is marked.
        return mDbHistory.markAsSeen();
    }
}
