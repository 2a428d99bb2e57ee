package com.alvalix.velvalin.messaging.mqsdk.db;

/**
 * Turns the HTML/XML character entities that server-side text may carry back into characters.
 */
public class EscapeChars {

    /**
     * "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and is not unescaped twice in one
     * call. Null stays null.
     */
    public static String unescapeChars(String text) {
        if (text == null) {
            return null;
        }

        // Both "&#39;" and "&apos;" become an apostrophe; any other entity, numeric or named, is
        // left in the text as it is.
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
