package com.britevio.eccalc.ichat.util;

/**
 * Numbers to text and back.
 */
public class NumberUtils {

    public static String intToString(int value) {
        return String.valueOf(value);
    }

    public static String longToString(long value) {
        return String.valueOf(value);
    }

    /** True for a non-empty text of digits only. */
    public static boolean isDigits(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The number in the text, or 0 when it is not one. */
    public static int parseIntSafe(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
