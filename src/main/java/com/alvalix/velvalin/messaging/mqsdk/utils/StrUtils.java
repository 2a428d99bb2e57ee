/*
 * Treats null and "" alike; a string of spaces counts as not empty.
 */
package com.alvalix.velvalin.messaging.mqsdk.utils;

public class StrUtils {

    public static boolean isNullOrEmpty(String str) {
        return ((str == null) || (str.equals("")));
    }
}
