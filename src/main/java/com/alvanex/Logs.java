/*
 * Static entry point that forwards sink registration and tagging to one shared LogDispatcher
 * created when the class loads.
 */
package com.alvanex;

public final class Logs {
    private static Logger delegate = new LogDispatcher();

    private Logs() {
    }

    public static void addSink(LogSink sink) {
        delegate.addSink(LogUtil.checkNotNull(sink));
    }

    public static Logger withTag(String tag) {
        return delegate.withTag(tag);
    }
}
