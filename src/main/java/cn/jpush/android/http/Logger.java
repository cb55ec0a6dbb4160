package cn.jpush.android.http;

import android.util.Log;

/**
 * The push library's log. Calls without text (their messages are not kept in this build) log the
 * calling place, and only when the level is loggable for the tag "JPush".
 */
public final class Logger {

    private static final String TAG = "JPush";

    private Logger() {
    }

    public static void verbose() {
        where(Log.VERBOSE);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void verbose(String tag, String msg, Throwable tr) {
        Log.v(tag, String.valueOf(msg), tr);
    }

    public static void debug() {
        where(Log.DEBUG);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, String.valueOf(msg), tr);
    }

    public static void info() {
        where(Log.INFO);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn() {
        where(Log.WARN);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    public static void error() {
        where(Log.ERROR);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    /** Fine-grained tracing, logged at VERBOSE. */
    public static void trace() {
        where(Log.VERBOSE);
    }

    /** A failed network or file step, logged at WARN. */
    public static void logFailure() {
        where(Log.WARN);
    }

    /** A caught exception, logged at ERROR. */
    public static void exception() {
        where(Log.ERROR);
    }

    /** An unexpected failure, logged at ERROR. */
    public static void fatal() {
        where(Log.ERROR);
    }

    public static void logWithTag(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    private static void where(int level) {
        if (!Log.isLoggable(TAG, level)) {
            return;
        }
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // [0] is this method, [1] the level method, [2] its caller
        String place = trace.length > 2 ? trace[2].toString() : "";
        Log.println(level, TAG, place);
    }
}
