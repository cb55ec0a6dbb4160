package org.lorrevio.core.utils;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * Replaces every occurrence of from by to, literally (no regular expression). Null text gives
	 * null; an empty from leaves the text as it is.
	 */
	public static String replace(String text, String from, String to) {
		if (text == null || from == null || from.length() == 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int start = 0;
		int idx;
		while ((idx = text.indexOf(from, start)) >= 0) {
			sb.append(text, start, idx).append(to == null ? "" : to);
			start = idx + from.length();
		}
		sb.append(text.substring(start));
		return sb.toString();
	}
}
