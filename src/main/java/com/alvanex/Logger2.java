package com.alvanex;

public interface Logger2 {

    /**
     * In LogDispatcher the tag holds for one message on the calling thread only, and a null tag is
     * ignored.
     */
    Logger2 withTag(String tag);

    /**
     * Sinks receive every later message; none is replayed.
     */
    void addSink(LogSink sink);

    void logJson(String jsonString);

	void info(String message, Object... args);
}
