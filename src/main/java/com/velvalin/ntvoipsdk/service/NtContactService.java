package com.velvalin.ntvoipsdk.service;

import android.content.Context;

import com.velvalin.ntvoipsdk.db.DbContactAdapter;
import com.velvalin.ntvoipsdk.model.NtVoipContactItem;

import java.util.List;

/**
 * A management class that encapsulates the use of a physical database layer
 * so incoming and existing data can be stored & read locally on the disk
 */
public class NtContactService extends BaseService {

    /**
     * Storage for the database helper so we can get and set data
     */
    private DbContactAdapter mDbContact;

    /**
     * Default constructor so we can set the context
     */
    public NtContactService(Context context) {
        // Every method below hands its arguments to this one adapter unchanged and returns its
        // result as is. Null arguments, empty lists and failures are handled only by
        // DbContactAdapter.
        super(context);

        /**
         * Create a contact adapter
         */
        mDbContact = new DbContactAdapter(context);
    }

    /**
     * This method fetches a contact using id
     *
     * @param id The incoming ID to use
     * @return The contact object or null
     */
    public NtVoipContactItem fetchContactById(int id) {

        /**
         * The lookup we are picking from the database
         */
        return mDbContact.fetchContactById(id);
    }

    /**
     * This method fetches a contact using phone number as the search criteria
     *
     * @param phoneNumber The incoming phoneNumber to use
     * @return The contact object or null
     */
    public NtVoipContactItem fetchContactByPhoneOrStateRoom(String phoneNumber) {

        /**
         * The lookup we are picking from the database
         */
        return mDbContact.fetchContactByPhoneOrStateRoom(phoneNumber);
    }

    /**
     * This method fetches a collection of contact items from the
     * database based on custom condition
     *
     * @param condition to use
     * @return The list of matching contacts
     */
    public List<NtVoipContactItem> fetchContactItemsWithCondition(String condition) {

        /**
         * The lookup we are picking from the database
         */
        return mDbContact.fetchContactItemsWithCondition(condition);
    }


    /**
     * Same as fetchContactItemsWithCondition, but it uses the adapter's guest lookup. The
     * condition text is passed through untouched.
     */
    public List<NtVoipContactItem> fetchGuestContactItemsWithCondition(String condition) {

        /**
         * The lookup we are picking from the database
         */
        return mDbContact.fetchGuestContactItemsWithCondition(condition);
    }

    /**
     * This method fetches a collection of directory contact items from the
     * database based on custom condition
     *
     * @param condition to use
     * @return The list of matching contacts
     */
    public List<NtVoipContactItem> fetchDirectoryContactItemsWithCondition(String condition) {

        /**
         * The lookup we are picking from the database
         */
        return mDbContact.fetchDirectoryContactItemsWithCondition(condition);
    }


    /**
     * This method saves a single contact item to the database
     *
     * @param contactItem The incoming contact item object to save to
     *                    the database
     * @return True if successful or false if a failure
     */
    public boolean saveContactItem(NtVoipContactItem contactItem) {

        // No null check happens here; a null item goes straight to the adapter.
        return mDbContact.saveContactItem(contactItem);

    }

    /**
     * This method saves multiple contact items at once in the current
     * physical database
     *
     * @param contactItems The incoming list of contacts
     *                     that we're filling by request
     * @return True if successful or false if it fails
     */
    public boolean saveContactItems(List<NtVoipContactItem> contactItems) {

        // The whole list goes to the adapter in one call. Whether a failure part way through
        // leaves some rows saved depends on the adapter.
        return mDbContact.saveContactItems(contactItems);

    }

    /**
     * This method deletes a contact when given the id value
     *
     * @param id The incoming id of the contact that you want to delete
     * @return True if delete was successful or false if it fails
     */
    public boolean deleteContact(int id) {

        // An id with no matching contact gives whatever result the adapter reports.
        return mDbContact.deleteContact(id);

    }

    /**
     * This method deletes all contact items from the database
     *
     * @return True if everything deleted successfully or false if
     * the process fails
     */
    public boolean deleteAllContacts() {

        // A single call clears everything the adapter stores; there is no confirmation or backup
        // step in this class.
        return mDbContact.deleteAllContacts();
    }

    /**
     * This method updates a single contact item in the database
     *
     * @param contactItem the incoming contact item that you want to update
     * @return True if update was successful or false if it fails
     */
    public boolean updateContactItem(NtVoipContactItem contactItem) {

        // Saving and updating are separate adapter calls; this class never falls back from one to
        // the other.
        return mDbContact.updateContactItem(contactItem);

    }
}
