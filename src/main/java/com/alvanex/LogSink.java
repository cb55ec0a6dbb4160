package com.alvanex;

/**
 * A destination for log messages. LogDispatcher asks isLoggable before each write.
 */
public interface LogSink {

    boolean isLoggable(int priority, String tag);

    void write(int priority, String tag, String message);
}
