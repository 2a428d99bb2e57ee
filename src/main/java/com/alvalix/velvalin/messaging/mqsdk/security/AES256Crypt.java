/*
 * String layer over AES256Cipher. encrypt turns text into single-line Base64 ciphertext, and
 * decrypt reverses it using the same key string and the same IV array. Neither method throws: any
 * failure is printed and an empty string is returned, so callers cannot tell a failure from an
 * empty result.
 */
package com.alvalix.velvalin.messaging.mqsdk.security;

import android.util.Base64;

import com.alvalix.velvalin.messaging.mqsdk.utils.Logger;

public class AES256Crypt {
    public String encrypt(final String original, final String key) {
        String encryptedData = "";

        try {
            byte[] ivBytes = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            // The key string's bytes form the AES key, so its length selects the variant; a
            // 32-character ASCII key, such as the one from Security.generateKeyFor, gives AES-256.
            byte[] keyBytes = key.getBytes();
            byte[] results = AES256Cipher.encrypt(ivBytes, keyBytes, original.getBytes());

            String baseString = Base64.encodeToString(results, Base64.DEFAULT); //encode

            if (baseString != null) {
                baseString = baseString.replaceAll("\n", "");

                encryptedData = baseString;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Logger.log("Here is the encrypted text: %s", encryptedData.replaceAll("\n", ""));

        return encryptedData;
    }

    public String decrypt(final String encrypted, final String key) {
        String results = "";

        Logger.log("Here is th base text %s", encrypted);
        String addedLiteral = encrypted.trim() + "\n";

        try {
            byte[] ivBytes = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            byte[] keyBytes = key.getBytes("UTF-8");


           byte[] b64Data = Base64.decode(addedLiteral.getBytes("UTF-8"),Base64.DEFAULT);
            byte[] finalResult = AES256Cipher.decrypt(ivBytes, keyBytes,b64Data);


            // Plaintext is read back as UTF-8 regardless of how it was encoded before encryption.
            results = new String(finalResult,"UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return results;

    }

}
