package com.velvalin.ntvoipsdk.security;

import android.util.Base64;

import com.velvalin.ntvoipsdk.util.Logger;

import java.security.SecureRandom;

/**
 * Utility that encrypts data with AES 256; each value gets a random IV, written before it as
 * "iv:data". A value without that part was made with an all-zero IV and still decrypts.
 */

public class AES256Crypt {


    /**
     * Any failure is caught and gives "". The key is the passphrase bytes in the platform charset,
     * so that byte length must suit AES256Cipher.
     */
    public String encrypt(String value, String passphrase) {
        String encryptedString = "";
        try {
            byte[] plainTextBytes = value.getBytes();
            byte[] keyBytes = passphrase.getBytes();

            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);

            // The IV uses NO_WRAP so no newline comes before ':'. DEFAULT wraps the data every 76
            // characters, and those newlines are removed below.
            encryptedString = Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(AES256Cipher.encrypt(iv, keyBytes, plainTextBytes), Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.log("Here is the encrypted text: %s", encryptedString.replaceAll("\n", ""));
        return encryptedString.replaceAll("\n", "");
    }


    /**
     * Any failure, including a bad key or padding, is caught and returns "".
     */
    public String decrypt(String value, String passphrase) {
        Logger.log("Here is th base text %s",value);
        value = value.trim()+"\n";
        String decryptedString = "";
        try {
            //convert the passphrase and data to bytes
            byte[] passphraseBytes = passphrase.getBytes("UTF-8");
            byte[] iv = new byte[16];
            // Only the first ':' splits the value: the text before it is the Base64 IV, the text
            // after it is the data.
            if (value.contains(":")) {
                iv = Base64.decode(value.substring(0, value.indexOf(':')), Base64.DEFAULT);
                value = value.substring(value.indexOf(':') + 1);
            }
            byte[] dataBytes = Base64.decode(value.getBytes("UTF-8"), Base64.DEFAULT);
            byte[] result = AES256Cipher.decrypt(iv, passphraseBytes, dataBytes);
            decryptedString = new String(result,"UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedString;
    }

}
