package com.velvalin.ntvoipsdk.security;

import android.util.Base64;

import com.velvalin.ntvoipsdk.util.Logger;

/**
 * Utility that encrypts data with AES 256
 */

public class AES256Crypt {


    public String encrypt(String value, String passphrase) {
        String encryptedString = "";
        try {
            byte[] plainTextBytes = value.getBytes();
            byte[] keyBytes = passphrase.getBytes();

            encryptedString = Base64.encodeToString(AES256Cipher.encrypt(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, keyBytes, plainTextBytes), Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.log("Here is the encrypted text: %s", encryptedString.replaceAll("\n", ""));
        return encryptedString.replaceAll("\n", "");
    }


    public String decrypt(String value, String passphrase) {
        Logger.log("Here is th base text %s",value);
        value = value.trim()+"\n";
        String decryptedString = "";
        try {
            //convert the passphrase and data to bytes
            byte[] passphraseBytes = passphrase.getBytes("UTF-8");
            byte[] dataBytes = Base64.decode(value.getBytes("UTF-8"), Base64.DEFAULT);
            byte[] result = AES256Cipher.decrypt(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, passphraseBytes, dataBytes);
            decryptedString = new String(result,"UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedString;
    }

}
