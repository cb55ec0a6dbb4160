/*
 * Prints log messages to logcat and appends them to a per-day file. A call captures its timestamp
 * on the caller's thread and then queues the work on one background thread. That thread prints to
 * logcat and, when the priority reaches the threshold, formats an entry and appends it to a file
 * whose path StorageUtil resolves for the log storage type. Because there is a single worker,
 * entries are written in submission order and appends never overlap. Date formatters are kept per
 * thread, since each one is used on a different thread.
 */
package com.briribex.common.log;

import android.content.Context;
import android.text.TextUtils;

import com.briribex.activity.application.ApplicationBase;
import com.briribex.common.storage.StorageUtil;

import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class LogWriter {

    /**
     * Resolved once, when the class is first loaded, so the application instance must already
     * exist before the first log call.
     */
    private static Context context = ApplicationBase.getInstance()
            .getApplicationContext();
    
    /**
     * File threshold: DEBUG (3) is below INFO (4), so debug messages reach logcat only, while INFO
     * and ERROR (6) are also written to the file.
     */
    private static int level = android.util.Log.INFO;

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance. The time format
     * runs on caller threads and the day format on the worker.
     */
    private static final ThreadLocal<DateFormat> timeFormat = new ThreadLocal<DateFormat>();
    private static final ThreadLocal<DateFormat> dayFormat = new ThreadLocal<DateFormat>();

    /**
     * One worker thread keeps entries in call order and serialises file appends without any
     * locking.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private final static DateFormat getTimeFormat() {
        DateFormat format = timeFormat.get();
        if (format == null) {
            // Month-day plus time down to milliseconds, with no year. The year appears only in the
            // day-based file name.
            format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
            timeFormat.set(format);
        }
        return format;
    }

    private final static DateFormat getDayFormat() {
        DateFormat format = dayFormat.get();
        if (format == null) {
            format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            dayFormat.set(format);
        }
        return format;
    }

    /**
     * {@link android.util.Log.i(String, String)}
     */
    public static void info(String tag, String msg) {
        // A null throwable flows through to getStackTraceString, which gives an empty string, so
        // logcat shows the message followed by a bare newline.
        info(tag, msg, null);
    }

    /**
     * {@link android.util.Log.i(String, String, Throwable)}
     */
    public static void info(String tag, String msg, Throwable tr) {
        printLog(android.util.Log.INFO, tag, msg, tr);
    }

    /**
     * {@link android.util.Log.e(String, String)}
     */
    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    /**
     * {@link android.util.Log.e(String, String, Throwable)}
     */
    public static void error(String tag, String msg, Throwable tr) {
        printLog(android.util.Log.ERROR, tag, msg, tr);
    }

    /**
     * {@link android.util.Log.d(String, String)}
     */
    public static void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    /**
     * {@link android.util.Log.d(String, String, Throwable)}
     */
    public static void debug(String tag, String msg, Throwable tr) {
        printLog(android.util.Log.DEBUG, tag, msg, tr);
    }

    /**
     * 将日志写入对应日期的文件中.
     */
    public static void printLog(final int priority, final String tag,final String msg, final Throwable tr) {
        // Taken before queueing, so the entry records when the call was made rather than when the
        // worker reached it.
        final String time = getTimeFormat().format(new Date());

        executor.execute(new Runnable() {
            public void run() {
            	
            	// Logcat receives every priority, because this runs before the threshold check.
            	android.util.Log.println(priority, tag, msg+"\n"+android.util.Log.getStackTraceString(tr));
            	// Below the threshold the task ends here, for example DEBUG 3 < INFO 4, so no file
            	// path lookup or write happens.
            	if (level > priority) {
            		return;
            	}
                // write to default log file.
                writeToFile(tag, time, msg, tr);

            }
        });
    }

    /**
     * write log to default file(日志文件)
     */
    private static void writeToFile(String tag, String time, String msg,
            Throwable tr) {
    	// An empty prefix selects the default daily file, which has no type segment in its name.
    	writeLogEntry("", tag, time, msg,
                tr);
    }

    /**
     * 将日志写入对应类型的日志文件中.
     */
    private static void writeLogEntry(String prefix, String tag, String time,
            String msg, Throwable tr) {
        // The path may come back null when StorageUtil catches a storage failure. isEmpty covers
        // both null and empty, and in either case the entry is dropped.
        String logFile = resolveLogPath(prefix);
        if (TextUtils.isEmpty(logFile)) {
            return;
        }

        appendToFile(formatEntry(tag, time, msg, tr), logFile);
    }

    private static String formatEntry(String tag, String time, String msg,
            Throwable tr) {
        // Entry layout is "time: tag: msg" plus a newline, followed by the stack trace and another
        // newline only when a throwable is given.
        StringBuilder sb = new StringBuilder();
        sb.append(time);
        sb.append(": ");
        sb.append(tag);
        sb.append(": ");
        sb.append(msg);
        sb.append("\n");
        if (tr != null) {
            sb.append(android.util.Log.getStackTraceString(tr));
            sb.append("\n");
        }
        return sb.toString();
    }

    private static boolean appendToFile(String content, String file) {
    	
    	// The three guards return false before any file is opened: storage unavailable, empty
    	// content, or empty path.
    	if (!StorageUtil.isStorageAvailable()) {
			return false;
		}
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        if (TextUtils.isEmpty(file)) {
            return false;
        }

        FileWriter writer = null;
        try {
            // Append mode lets every entry of the same day accumulate in one file. The boolean
            // result is not read by writeLogEntry.
            writer = new FileWriter(file, true);
            writer.write(content);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Name is the day stamp, then an optional ".prefix", then ".log". Prefix "crash" gives
     * "<day>.crash.log", and an empty prefix gives "<day>.log".
     */
    static String buildLogFileName(String prefix) {
        StringBuilder sb = new StringBuilder();
        DateFormat df = getDayFormat();
        // 20120924.log
        sb.append(df.format(new Date()));

        // [20120924.]<prefix>.log
        if (!TextUtils.isEmpty(prefix)) {
            sb.append(".").append(prefix);
        }

        // 20120924.[<prefix>.]log
        sb.append(".log");

        return sb.toString();
    }

    /**
     * Goes through getStoragePath, which shows no toasts, so logging never triggers user-visible
     * warnings.
     */
    static String resolveLogPath(String prefix) {
        String filename = buildLogFileName(prefix);
        return StorageUtil.getStoragePath(context, filename,
                StorageUtil.StorageType.TYPE_LOG);
    }
}
