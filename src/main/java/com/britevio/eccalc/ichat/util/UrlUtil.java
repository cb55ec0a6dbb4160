package com.britevio.eccalc.ichat.util;

import android.util.Patterns;

/**
 * Tells scanned texts apart: web addresses, and the app's own QR codes (the address of the app's
 * download page with "?action=...&amp;...Id=...", as QRcodeActivity makes them).
 */
public class UrlUtil {

    public static boolean isUrl(String text) {
        return text != null && Patterns.WEB_URL.matcher(text.trim()).matches()
                && (text.startsWith("http://") || text.startsWith("https://"));
    }

    public static boolean isAppQrCode(String text) {
        return isUrl(text) && text.contains("/im-download.html?action=") && text.indexOf('&') > text.indexOf("action=");
    }
}
