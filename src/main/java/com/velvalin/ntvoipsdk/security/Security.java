package com.velvalin.ntvoipsdk.security;

import android.content.Context;

/**
 * Main processor class that sends information back out
 * for hashing
 */
public class Security {

    /**
     * Generates a key that can be used against the aes256 encryption cipher
     *
     * @param context The application context
     * @param value   The value that will be hashed into a 32 character string
     * @param secret  The text put into the middle of the value before hashing
     * @return A 32 character hash string
     */
    public static String generateKeyFor(final Context context, final String value, String secret) {

        // For an odd length the extra char goes after the secret: "abcde" gives "ab" + secret +
        // "cde". The 40 hex chars are cut to 32, which are 32 ASCII bytes: an AES-256 key.
        final String hashedValue = Hash.sha1(value.substring(0, value.length() / 2) + secret + value.substring(value.length() / 2, value.length()));
        return hashedValue == null ? "" : hashedValue.substring(0, 32);
    }
}
