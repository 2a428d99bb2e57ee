package org.velvaLin.smartphone.common.utils;

/**
 * Base64 text to bytes and back, on one line with no wrapping.
 */
public class Base64 {

    public static String encode(byte[] data) {
        // NO_WRAP keeps the text on one line with no trailing newline; 3 bytes become 4
        // characters.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Line breaks and other whitespace in the text are skipped.
     */
    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
