/*
 * Null and "" both count as empty; whitespace does not.
 */
package com.velvalin.ntvoipsdk.util;

public class StrUtils {

	public static boolean isNullOrEmpty(String str) {
		return ((str == null) || (str.equals("")));
	}
}
