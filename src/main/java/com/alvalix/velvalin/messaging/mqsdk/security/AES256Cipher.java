/*
 * Wraps the standard crypto API for AES in CBC mode with PKCS5 padding. Each call creates and
 * initialises a new Cipher, so no state is shared between calls. The AES variant follows the key
 * length: 16, 24 or 32 bytes, with any other length failing with InvalidKeyException. The IV must
 * be 16 bytes.
 */
package com.alvalix.velvalin.messaging.mqsdk.security;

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
    public static byte[] encrypt(final byte[] iv, final byte[] key,final byte[] clear)
            throws UnsupportedEncodingException,NoSuchAlgorithmException,NoSuchPaddingException,
            InvalidKeyException,InvalidAlgorithmParameterException,IllegalBlockSizeException,BadPaddingException {
        final IvParameterSpec ivSpec = new IvParameterSpec(iv);
        final SecretKeySpec newKey = new SecretKeySpec(key,"AES");

        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,newKey, ivSpec);

        // Padding always adds at least one byte, so the output grows to the next multiple of 16: 5
        // bytes give 16, and 16 bytes give 32.
        return cipher.doFinal(clear);
    }



    public static byte[] decrypt(final byte[] iv, final byte[] key,final byte[] encrypted) throws
            UnsupportedEncodingException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException
    {
        final IvParameterSpec ivSpec = new IvParameterSpec(iv);

        final SecretKeySpec newKey = new SecretKeySpec(key,"AES");
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,newKey,ivSpec);

        // Input whose length is not a multiple of 16 raises IllegalBlockSizeException, and a wrong
        // key usually shows up as BadPaddingException.
        return cipher.doFinal(encrypted);
    }

}//class end
