/*
 * Turns raw messaging addresses into the text shown for a conversation. Each lookup tries
 * FriendsService first, shown as "name (alias)", then ContactService by phone, and falls back to
 * the address itself. Group records join the names of up to two other recipients. parseAddress
 * keeps the part before "@", and the record lookup and compareEqualAddresses both use it, so
 * "bob@host" and "bob" resolve alike. All methods are static and keep no state.
 */
package org.velvaLin.smartphone.messaging.utils;

import com.alvalix.velvalin.messaging.mqsdk.account.MessagingAccount;
import com.alvalix.velvalin.messaging.mqsdk.model.RecordItem;
import com.github.tamir7.contacts.Contact;

import java.util.List;

import org.velvaLin.smartphone.common.model.DisplayItem;
import org.velvaLin.smartphone.common.model.FriendItem;
import org.velvaLin.smartphone.common.service.ContactService;
import org.velvaLin.smartphone.common.service.FriendsService;
import org.velvaLin.smartphone.common.utils.StrUtils;

/**
 * Messaging Utils
 *
 */
public class MessagingUtils {




    /**
     * Strips the number down to digits; a 10-digit result gets a leading "1", so "(555) 123-4567"
     * and "555.123.4567" become "15551234567". Null or empty input comes back unchanged.
     */
    public static String formatTo(String to) {
        if (StrUtils.isNullOrEmpty(to)){
            return to;
        }
        String digits = to.replaceAll("[^\\d]", "");
        if (digits.length() == 10) {
            digits = "1"+digits;
        }
        return digits;
    }

    /**
     * Return the display name associated with the message address.
     *
     * @param address to lookup
     * @return display name
     */
    public static DisplayItem getDisplayNameForAddress(String address) {
        // contact stays null unless the friend lookup misses and a phone contact is found; it is
        // passed on into the DisplayItem.
        Contact contact = null;
        // Stays "" unless a matched contact has a non-empty photo URI.
        String photoUri = "";
        FriendItem friendItem = FriendsService.getInstance().fetch(address);
        if (friendItem != null) {
            address = String.format("%s (%s)", friendItem.getName(), friendItem.getAlias());
        } else {
            contact = ContactService.getInstance().loadContactWithPhone(address);
            if (contact != null) {
                address = contact.getDisplayName();
                if (!StrUtils.isNullOrEmpty(contact.getPhotoUri())) {
                    photoUri = contact.getPhotoUri();
                }
            }
        }

        // The voicemail check runs on the resolved name, so it matches only when neither lookup
        // replaced the "*98" address.
        if (address.equalsIgnoreCase("*98")) {
            address = "Voicemail";
        }
        return new DisplayItem(address, photoUri, contact);
    }

    /**
     * Return the display name associated with the record group.
     *
     * @param group to lookup
     * @return display name
     */
    public static DisplayItem getDisplayNameForRecordGroup(RecordItem group) {
        String displayName = "";
        if (group.isGroup()) {
            if (group != null && group.isGroup()) {
                String remoteAddress = "";
                // The signed-in user's full username is skipped in the loop, and the match uses
                // the raw address before parseAddress trims it.
                String currentAddress = MessagingAccount.getInstance().getFullUsername();
                List<String> addresses = group.recipientList();
                final int MAX_SIZE = 3;

                int count = 0, remaining = 0;

                for (String address : addresses) {
                    if (address.equalsIgnoreCase(currentAddress)) {
                        continue;
                    }
                    // With MAX_SIZE 3 the loop stops after two names. For example, recipients [me,
                    // a, b, c, d] build "A,B," before the suffix is added.
                    if (count == (MAX_SIZE - 1)) {
                        break;
                    }

                    address = parseAddress(address);
                    FriendItem friendItem = FriendsService.getInstance().fetch(address);
                    if (friendItem != null) {
                        remoteAddress += String.format("%s (%s)", friendItem.getName(), friendItem.getAlias());
                    } else {
                        Contact contact = ContactService.getInstance().loadContactWithPhone(address);
                        if (contact != null) {
                            remoteAddress += contact.getDisplayName();
                        } else {
                            remoteAddress += address;
                        }
                    }

                    remoteAddress += ",";
                    count++;
                }

                // remaining subtracts MAX_SIZE from the full list size, which includes the user's
                // own entry. For the five recipients above it is 2, giving "A,B,+2"; for [me, a,
                // b] it is 0, so the else branch yields "A,B".
                remaining = addresses.size() - MAX_SIZE;
                if (remaining > 0) {
                    remoteAddress += "+" + remaining;
                } else if (remoteAddress.length() > 0) {
                    // The last name's trailing comma is trimmed; with no names the display is empty.
                    remoteAddress = remoteAddress.substring(0, remoteAddress.length() - 1);
                }
                displayName = remoteAddress;
            }

        } else {
            // A single conversation resolves its one address, trimmed at "@", in the same friend,
            // contact, raw-address order.
            String address = parseAddress(group.getAddress());
            FriendItem friendItem = FriendsService.getInstance().fetch(address);
            if (friendItem != null) {
                displayName = String.format("%s (%s)", friendItem.getName(), friendItem.getAlias());
            } else {
                Contact contact = ContactService.getInstance().loadContactWithPhone(address);
                if (contact != null) {
                    displayName = contact.getDisplayName();
                } else {
                    displayName = address;
                }
            }
        }

        // Only the name is passed, with null as the second argument; no photo or contact is
        // carried, unlike getDisplayNameForAddress.
        return new DisplayItem(displayName, null);
    }


    /**
     * Returns the text before the first "@", so "alice@host" gives "alice" and "a@b@c" gives "a".
     * Null, empty or @-free input comes back as is.
     */
    public static String parseAddress(String address) {
        if (!StrUtils.isNullOrEmpty(address)) {
            if (address.contains("@")) {
                return address.split("@")[0];
            }
        }

        return address;
    }


    /**
     * Verify if the two addresses correspond to the same one.
     *
     * @param addr1 first address
     * @param addr2 second address
     * @return true in case both addresses corresponds to the same reference.
     */
    public static boolean compareEqualAddresses(String addr1, String addr2) {
        // Null or empty on either side counts as no match, even when both sides are empty.
        if (StrUtils.isNullOrEmpty(addr1) || StrUtils.isNullOrEmpty(addr2)) {
            return false;
        }

        addr1 = parseAddress(addr1);
        addr2 = parseAddress(addr2);

        // Only the parts before "@" are compared, ignoring case, so "Bob@one" and "bob@two" are
        // equal.
        return addr1.equalsIgnoreCase(addr2);
    }
}
