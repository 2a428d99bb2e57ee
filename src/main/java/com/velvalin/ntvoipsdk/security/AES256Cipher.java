/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. Each static method
 * builds its key and IV specs, sets up a new Cipher and finishes in a single doFinal call, so the
 * two share no state.
 */
package com.velvalin.ntvoipsdk.security;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Cipher {

    public static byte[] encrypt(byte[] iv, byte[] keyBytes, byte[] plaintextBytes)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {


        // CBC needs a 16-byte IV, or init throws InvalidAlgorithmParameterException; decrypting
        // needs the IV used for encrypting.
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        // The key length picks the AES variant: 16, 24 or 32 bytes, else InvalidKeyException.
        SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);
        // Padding rounds up to the next 16-byte block and always adds some: 20 bytes give 32, and
        // 16 give 32.
        return cipher.doFinal(plaintextBytes);
    }

    public static byte[] decrypt(byte[] iv, byte[] keyBytes, byte[] encryptedData)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
        // Input not a multiple of 16 bytes throws IllegalBlockSizeException; a wrong key mostly
        // gives BadPaddingException.
        return cipher.doFinal(encryptedData);
    }
}
