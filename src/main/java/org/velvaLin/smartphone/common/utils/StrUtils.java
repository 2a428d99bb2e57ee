/*
 * String predicates plus an HTML-to-styled-text helper. isAlpha is true only if every character is
 * a letter, so an empty string counts as alphabetic; isNullOrEmpty treats whitespace-only strings
 * as non-empty.
 */
package org.velvaLin.smartphone.common.utils;

import android.text.Html;

public class StrUtils {
	public static boolean isAlpha(CharSequence str)
	{
		return isAlpha(str.toString());
	}
	
	public static boolean isAlpha(String name)
	{
		char[] chars = name.toCharArray();

		for (char c : chars)
		{
			if (!Character.isLetter(c))
			{
				return false;
			}
		}

		return true;
	}
	
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.equals("");
	}
	
	public static CharSequence getAttributedString(String html) {
		return Html.fromHtml(html, null, new ExtendedTagHandler());
	}
}
