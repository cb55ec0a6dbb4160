/*
 * Puts plain text on the system clipboard under the label "text", replacing what was there;
 * nothing happens when the clipboard service is unavailable.
 */
package com.britevio.eccalc.ichat.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Copies a text to the clipboard.
 */
public class ClipboardUtils {

    public static void copy(Context context, CharSequence text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }
}
