package com.britevio.eccalc.ichat.util;

import android.text.SpannableString;
import android.text.util.Linkify;

/**
 * Chat texts for display: web addresses, phone numbers and e-mail addresses made links.
 */
public class TextFormatUtil {

    public static CharSequence formatText(String text, boolean linkify) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        if (linkify) {
            Linkify.addLinks(span, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        }
        return span;
    }
}
