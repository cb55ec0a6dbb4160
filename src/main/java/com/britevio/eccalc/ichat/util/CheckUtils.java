/*
 * Static checks on input: null and empty tests, length and format rules for names, nicknames and
 * emails, and helpers that strip phone numbers, remove or decode HTML, take a file extension and
 * color error texts red. Many methods are aliases that call one base method, so changing the base
 * changes all of them.
 */
package com.britevio.eccalc.ichat.util;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Pattern;

/**
 * Checks of values and inputs, and the red error texts shown on input fields.
 */
public class CheckUtils {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    /** Letters (any script), digits, '_' and '-'. */
    private static final Pattern NICK_NAME = Pattern.compile("^[\\p{L}\\p{N}_\\- ]+$");
    /** Names, titles and companies: 1 to 30 characters. */
    private static final int MAX_NAME_LENGTH = 30;

    public static boolean isNull(Object o) {
        return o == null;
    }

    public static boolean isNotNull(Object o) {
        return o != null;
    }

    public static boolean isValid(Object o) {
        return o != null;
    }

    public static boolean isResponseValid(Object response) {
        return response != null;
    }

    public static boolean isEmpty(CharSequence s) {
        return TextUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !TextUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(java.util.Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static boolean hasText(String s) {
        return isNotBlank(s);
    }

    public static boolean isEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isSame(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isLengthValid(String s) {
        // Length is measured after trimming, so "   " fails, and a 32-character value with one
        // leading and one trailing space passes at 30.
        return s != null && s.trim().length() > 0 && s.trim().length() <= MAX_NAME_LENGTH;
    }

    public static boolean isNameLengthValid(String s) {
        return isLengthValid(s);
    }

    public static boolean isValidEmail(String s) {
        return s != null && EMAIL.matcher(s.trim()).matches();
    }

    public static boolean isEmailValid(String s) {
        return isValidEmail(s);
    }

    public static boolean isValidNickName(String s) {
        // The length check runs first and guards against null; the pattern also admits inner
        // spaces, while leading and trailing ones are trimmed before matching.
        return isLengthValid(s) && NICK_NAME.matcher(s.trim()).matches();
    }

    /** The text in red, for EditText.setError. */
    public static CharSequence errorText(Context context, String text) {
        String t = text == null ? "" : text;
        SpannableString span = new SpannableString(t);
        // The span covers the whole text, and a null text gives an empty span over zero
        // characters.
        span.setSpan(new ForegroundColorSpan(Color.RED), 0, t.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static CharSequence formatError(Context context, String text) {
        return errorText(context, text);
    }

    public static CharSequence getErrorText(Context context, String text) {
        return errorText(context, text);
    }

    public static CharSequence getErrorText(Context context, int resId) {
        return errorText(context, context.getString(resId));
    }

    /** Digits of a phone number (a leading '+' kept), without spaces, dashes or brackets. */
    public static String formatPhoneNumber(String number) {
        if (number == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            // A '+' is kept only while nothing has been appended yet, so "+1 (555) 123-4567"
            // becomes "+15551234567" and "12+3" becomes "123".
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String formatNumber(String number) {
        return formatPhoneNumber(number);
    }

    /** Turns HTML entities (&amp;lt; ...) back into characters. */
    public static String unescapeText(String s) {
        if (s == null) {
            return null;
        }
        // Html.fromHtml treats a newline as plain whitespace, so each one is turned into <br>
        // first to keep the line breaks.
        return Html.fromHtml(s.replace("\n", "<br>")).toString();
    }

    /** The text without HTML tags. */
    public static String filterText(String s) {
        if (s == null) {
            return "";
        }
        // Removes each run from '<' to the next '>'; a '<' with no later '>' stays in the text.
        return s.replaceAll("<[^>]+>", "");
    }

    /** "photo.GIF" -> "gif"; "" when there is none. */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder, and a trailing dot has no extension. So
        // "dir.v2/file" gives "" because the dot at 3 is before the slash at 6, and "file." also
        // gives "".
        if (dot <= slash || dot == path.length() - 1) {
            return "";
        }
        return path.substring(dot + 1).toLowerCase();
    }
}
