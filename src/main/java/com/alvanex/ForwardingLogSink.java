/*
 * Adapts a LogWriter to the LogSink interface: every write goes straight to the writer, and
 * isLoggable accepts every priority and tag.
 */
package com.alvanex;

public class ForwardingLogSink implements LogSink {

    private final LogWriter target;

    public ForwardingLogSink(LogWriter writer) {
        this.target = LogUtil.checkNotNull(writer);
    }

    @Override
    public void write(int priority, String tag, String message) {
        target.log(priority, tag, message);
    }

    @Override
    public boolean isLoggable(int priority, String tag) {
        return true;
    }
}
