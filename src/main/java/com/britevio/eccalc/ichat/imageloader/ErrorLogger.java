package com.britevio.eccalc.ichat.imageloader;

import android.util.Log;

/**
 * Writes error text to the log under one tag.
 */
public class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    public static void log(String message) {
        Log.e(TAG, message == null ? "null" : message);
    }
}
