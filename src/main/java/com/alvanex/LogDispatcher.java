/*
 * Formats log calls and fans them out to registered sinks. Callers set an optional one-shot tag
 * with withTag, then call a level method. emit consumes that tag and applies String.format when
 * arguments are given. dispatch then appends any throwable's stack trace and offers the text to
 * each sink, in the order the sinks were added. Sink registration, emit and dispatch all hold the
 * instance lock.
 */
package com.alvanex;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LogDispatcher implements Logger {
    /**
     * Pending tag for each thread; the next emit on the same thread clears it, so a tag applies to
     * one message only.
     */
    private final ThreadLocal<String> tag = new ThreadLocal<String>();
    private final List<LogSink> sinks = new ArrayList<>();

    @Override
    public Logger withTag(String tag) {
        // A null tag leaves any pending tag from an earlier call in place.
        if (tag != null) {
            this.tag.set(tag);
        }

        return this;
    }

    public void debug(Object object) {
        emit(Log.DEBUG, null, LogUtil.objectToString(object));
    }

    /**
     * Goes out at Log.ERROR priority, the same as error with a null throwable.
     */
    public void log(String message, Object... args) {
        error(null, message, args);
    }

    public void error(Throwable e, String message, Object... args) {
        emit(Log.ERROR, e, message, args);
    }

    @Override
    public void info(String message, Object... args) {
        emit(Log.INFO, null, message, args);
    }

    @Override
    public void logJson(String jsonString) {
        if (LogUtil.isEmpty(jsonString)) {
            debug("Empty/Null json content");
            return;
        }
        // JSON text is re-indented by two spaces and logged at DEBUG. Text that starts with
        // neither a brace nor a bracket, or that fails to parse, is logged as Invalid Json at
        // ERROR.
        try {
            jsonString = jsonString.trim();
            if (jsonString.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                debug(jsonObject.toString(2));
                return;
            }
            if (jsonString.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(jsonString);
                debug(jsonArray.toString(2));
                return;
            }
            log("Invalid Json");
        } catch (JSONException e) {
            log("Invalid Json");
        }
    }

    public synchronized void dispatch(int priority, String lastTag, String message, Throwable throwable) {
        // With both present the result is "message : trace"; with only a throwable, the trace
        // alone becomes the message.
        if (throwable != null && message != null) {
            message += " : " + LogUtil.getStackTraceString(throwable);
        }
        if (throwable != null && message == null) {
            message = LogUtil.getStackTraceString(throwable);
        }
        if (LogUtil.isEmpty(message)) {
            message = "Empty/NULL log message";
        }
        for (LogSink sink : sinks) {
            if (sink.isLoggable(priority, lastTag)) {
                sink.write(priority, lastTag, message);
            }
        }
    }

    @Override
    public synchronized void addSink(LogSink sink) {
        sinks.add(LogUtil.checkNotNull(sink));
    }

    private synchronized void emit(int priority, Throwable throwable, String msg, Object... args) {
        LogUtil.checkNotNull(msg);

        String lastTag = takeTag();
        String message = formatMessage(msg, args);

        dispatch(priority, lastTag, message, throwable);
    }

    private String takeTag() {
        String lastTag = tag.get();
        if (lastTag != null) {
            tag.remove();
            return lastTag;
        }
        return null;
    }

    private String formatMessage(String message, Object... args) {
        // Without arguments the text is used verbatim, so a literal % in a plain message never
        // reaches String.format.
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
