/*
 * Produces a lowercase hexadecimal SHA-1 digest of a string, two characters per digest byte. It
 * returns null after logging if hashing fails.
 */
package com.alvalix.velvalin.messaging.mqsdk.security;

import com.alvalix.velvalin.messaging.mqsdk.utils.Logger;

import java.security.MessageDigest;

public class Hash {

    public static String sha1(final String original) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 gives one byte per Latin-1 character, so for such input the length passed
            // covers the whole array.
            md.update(original.getBytes("iso-8859-1"), 0, original.length());
            byte[] sha1hash = md.digest();

            return convertToHex(sha1hash);

        } catch (Exception exception) {
            Logger.log("Unable to hash the result: %s", exception.getMessage());
        }
        return null;
    }


    private static String convertToHex(final byte[] data) {
        final StringBuilder builder = new StringBuilder();


        for (byte byteData : data) {

            int currentByte = byteData;
            // The mask drops the sign-extension bits of negative bytes. Byte 0xAF widens to -81,
            // and (>>> 4) & 0x0F yields 10, written as 'a'; the low nibble, 15, then gives 'f'.
            int highByte = (currentByte >>> 4) & 0x0F;

            // first pass writes the high nibble, second pass the low nibble
            for (int i = 0; i <= 1; i++) {

                if ((highByte >= 0) && (highByte <= 9))
                    builder.append((char) (highByte + 0x30));
                else
                    builder.append((char) (highByte - 0x0A + 0x61));

                highByte = currentByte & 0x0F;
            }

        }

        return builder.toString();
    }

}
