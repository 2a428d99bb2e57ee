/*
 * Derives a 32-character key by inserting a secret at the midpoint of an address (or of the
 * account's full username when the address is null), hashing the result with SHA-1, and keeping
 * the first 32 of its 40 hex digits.
 */
package com.alvalix.velvalin.messaging.mqsdk.security;

import android.content.Context;

import com.alvalix.velvalin.messaging.mqsdk.account.MessagingAccount;

public class Security {

    public static String generateKeyFor(Context forContext, final String address, final String secret) {

        String keyMessage = address;


        if (keyMessage == null)
            keyMessage = MessagingAccount.getInstance().getFullUsername();


        // For address "abc" and secret "S", the hashed text is "aSbc", since the first half is 3 /
        // 2 = 1 character.
        String hash = Hash.sha1(keyMessage.substring(0, keyMessage.length() / 2) +
                secret + keyMessage.substring(keyMessage.length() / 2, keyMessage.length()));

        //let's return the hash.....
        if (hash == null)
            return "";

        return hash.substring(0, 32);


    }

}
