package com.britevio.eccalc.ichat.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Collection;

/**
 * Text checks used by the forms and the message lists.
 */
public class StringUtils {

    /** For a text: empty; for a Bundle or a collection: without entries; for anything else: null. */
    public static boolean isEmpty(Object o) {
        if (o instanceof CharSequence) {
            return TextUtils.isEmpty((CharSequence) o);
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Bundle) {
            return ((Bundle) o).isEmpty();
        }
        return o == null;
    }

    /** The opposite of isEmpty. */
    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean isNotNull(Object o) {
        return o != null;
    }

    public static boolean isEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }

    /** True when both ids are given and equal. */
    public static boolean isSameId(String a, String b) {
        return a != null && a.equals(b);
    }

    public static boolean isEmail(String s) {
        return CheckUtils.isValidEmail(s);
    }

    public static boolean isLengthValid(String s) {
        return CheckUtils.isLengthValid(s);
    }

    public static CharSequence formatError(Context context, String text) {
        return CheckUtils.errorText(context, text);
    }

    public static CharSequence errorTip(Context context, String text) {
        return CheckUtils.errorText(context, text);
    }
}
