/*
 * Represents a conversation partner as one address string: either a single full username or
 * several recipients joined with ":" after sorting. isGroup and recipientList split on that
 * separator, so they rely on ":" never appearing inside a username.
 */
package com.alvalix.velvalin.messaging.mqsdk.model;

import com.alvalix.velvalin.messaging.mqsdk.utils.MessageUtils;
import com.alvalix.velvalin.messaging.mqsdk.utils.StrUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RecordItem implements Serializable {

    private String mName;
    private String mAddress;


    public RecordItem(String address) {
        this.mAddress = MessageUtils.generateFullUsername(address);
        this.mName = "";
    }

    /**
     * Sorts the caller's list in place, so the same members in any order give the same address;
     * ["bob", "alice"] becomes "alice:bob". Members are joined as given and are not passed through
     * generateFullUsername.
     */
    public RecordItem(List<String> recipients) {

        Collections.sort(recipients);

        this.mAddress = this.recipientString(recipients);
        this.mName = "";
    }


    public RecordItem(String name, String address) {
        this.mAddress = MessageUtils.generateFullUsername(address);
        this.mName = name;
    }

    public void setName(String name) {

        this.mName = name;
    }

    /**
     * Stores the value as given, unlike the constructors, which pass single addresses through
     * generateFullUsername.
     */
    public void setAddress(String address) {

        this.mAddress = address;
    }

    public String getName() {

        return this.mName;
    }

    public String getAddress() {

        return this.mAddress;
    }

    /**
     * Used to check if the item is a group item or not.
     * We use the ":" as a separator, to separate all the
     * users from each other and it must not appear in username.
     */
    public boolean isGroup() {

        return this.mAddress.contains(":");
    }

    public String recipientString(List<String> members)
    {
        String addressString = "";

        Iterator<String> iterator = members.iterator();
        // Each member is followed by ":" and the trailing one is cut below, so ["a", "b"] gives
        // "a:b" and an empty list gives "".
        while (iterator.hasNext())
            addressString += iterator.next() + ":";

        if (addressString != null && addressString.length() > 0)
            addressString = addressString.substring(0, addressString.length() - 1);

        return addressString;

    }


    public List<String> recipientList() {

        List<String> result = new ArrayList<String>();


        if(!StrUtils.isNullOrEmpty(this.mAddress))
        {
            String[] recipientArray = this.mAddress.split(":");
            // Arrays.asList returns a fixed-size list backed by the split array, so adding or
            // removing elements throws. The result for an empty address is a mutable ArrayList
            // instead.
            result  = Arrays.asList(recipientArray);
        }

        return  result;
    }


}
