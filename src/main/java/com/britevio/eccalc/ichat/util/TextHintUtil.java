package com.britevio.eccalc.ichat.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

/**
 * Input hints in a smaller type (14sp) than the text typed into the field.
 */
public class TextHintUtil {

    public static CharSequence formatHint(String hint) {
        String text = hint == null ? "" : hint;
        SpannableString span = new SpannableString(text);
        span.setSpan(new AbsoluteSizeSpan(14, true), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
