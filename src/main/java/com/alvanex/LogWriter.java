package com.alvanex;

/**
 * Writes one finished log line somewhere (logcat, a file...). Priorities are android.util.Log's.
 */
public interface LogWriter {

    void log(int priority, String tag, String message);
}
