package com.britevio.eccalc.ichat.util;

import android.util.Log;

/**
 * The app's debug log. initLogger(false) keeps the detailed lines (log, logFxf, debug and the HTTP
 * lines) out of release runs; errors are always written.
 */
public class LogUtils {

    private static final String TAG = "ichat";
    private static volatile boolean enabled = true;

    /** @param release true for a release run, which writes no debug lines */
    public static void initLogger(boolean release) {
        enabled = !release;
    }

    public static void log(String msg) {
        if (enabled) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void logFxf(String msg) {
        if (enabled) {
            Log.d(TAG + "-file", String.valueOf(msg));
        }
    }

    public static void debug(String msg) {
        if (enabled) {
            Log.d(TAG + "-dev", String.valueOf(msg));
        }
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }

    public static void logRequestStart(String request) {
        if (enabled) {
            Log.d(TAG + "-http", "--> " + request);
        }
    }

    public static void logRequestResult(String url, String method, String result) {
        if (enabled) {
            Log.d(TAG + "-http", "<-- " + method + " " + url + " " + result);
        }
    }
}
