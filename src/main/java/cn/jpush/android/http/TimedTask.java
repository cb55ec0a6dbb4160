/*
 * Times one piece of work from construction until stop, on the elapsed-realtime clock, which keeps
 * counting through deep sleep. stop logs the elapsed milliseconds and returns them, and each call
 * measures from the same start.
 */
package cn.jpush.android.http;

import android.os.SystemClock;

/**
 * Measures one piece of work and logs its duration when stopped.
 */
public final class TimedTask {

    private final String tag;
    private final String name;
    private final long start;

    public TimedTask(String tag, String name) {
        this.tag = tag;
        this.name = name;
        this.start = SystemClock.elapsedRealtime();
    }

    public long stop() {
        long elapsed = SystemClock.elapsedRealtime() - start;
        Logger.verbose(tag == null || tag.length() == 0 ? "JPush" : tag, name + " took " + elapsed + " ms");
        return elapsed;
    }
}
