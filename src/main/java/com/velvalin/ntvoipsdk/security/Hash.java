package com.velvalin.ntvoipsdk.security;

import com.velvalin.ntvoipsdk.util.Logger;

import java.security.MessageDigest;

/**
 * Does the hashing of values
 */
public class Hash {

    /**
     * Performs the SHA-1 hashing of a value
     *
     * @param value The string value we will be hashing
     * @return The hex encoded hash of the incoming string, or null on failure
     */
    public static String sha1(final String value) {
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            // value.length() counts chars, and ISO-8859-1 writes one byte per char, so every byte
            // is hashed.
            messageDigest.update(value.getBytes("iso-8859-1"), 0, value.length());
            final byte[] sha1hash = messageDigest.digest();
            return convertToHex(sha1hash);
        } catch (final Exception e) {
            Logger.log("Unable to hash the result: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; 0x3A gives "3a", so a 20-byte
     * SHA-1 gives 40 chars.
     */
    private static String convertToHex(final byte[] data) {
        final StringBuilder buf = new StringBuilder();
        for (final byte b : data) {
            // The byte is sign-extended to int before the shift, so the mask is needed: 0xF0
            // becomes 0xFFFFFFF0, which shifts to 0x0FFFFFFF and masks to 0xF.
            int halfbyte = (b >>> 4) & 0x0F;
            int twoHalves = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (twoHalves++ < 1);
        }
        return buf.toString();
    }
}
