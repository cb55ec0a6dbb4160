/*
 * Declares the logging operations LogDispatcher implements: one-shot tagging, sink registration,
 * JSON and info output.
 */
package com.alvanex;

public interface Logger {

    Logger withTag(String tag);

    void addSink(LogSink sink);

    void logJson(String jsonString);

	void info(String message, Object... args);
}
