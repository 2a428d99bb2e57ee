/*
 * Gives the app two static log calls: one takes a format string with arguments, the other a
 * message with a throwable.
 */
package org.velvaLin.smartphone.common.utils;

public class Logger {
	private static final String TAG = "TALK";

    public static void log(String format, Object... args)
    {

        return;
    }

    public static void log(String msg, Throwable t)
    {
        return;
    }
}
