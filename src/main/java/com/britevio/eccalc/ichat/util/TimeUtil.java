package com.britevio.eccalc.ichat.util;

import android.content.Context;

import com.britevio.eccalc.ichat.db.InternationalizationHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times of the app. Message and server times are in seconds since 1970; the format helpers that
 * take a long without "seconds" in their meaning take milliseconds.
 */
public class TimeUtil {

    private static final long FAST_CLICK_MS = 800;
    private static long lastClickTime;

    /** True when called again within 800 ms of the last call (a double tap to be ignored). */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < FAST_CLICK_MS;
        lastClickTime = now;
        return fast;
    }

    /** Seconds since 1970. */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public static long nowSeconds() {
        return now();
    }

    public static long currentTimeSeconds() {
        return now();
    }

    public static long currentTime() {
        return now();
    }

    public static long getCurrentTime() {
        return now();
    }

    public static long getTimestamp() {
        return now();
    }

    /** e.g. "20240131153000", used as a default name. */
    public static String currentTimeString() {
        return format("yyyyMMddHHmmss", System.currentTimeMillis());
    }

    public static String getCurrentDate() {
        return format("yyyy-MM-dd", System.currentTimeMillis());
    }

    public static String formatDateTime(long millis) {
        return format("yyyy-MM-dd HH:mm:ss", millis);
    }

    public static String convertTime(long millis) {
        return format("yyyy-MM-dd HH:mm", millis);
    }

    public static String formatTime(long millis) {
        return format("yyyy-MM-dd HH:mm", millis);
    }

    /** A birthday in seconds as a date. */
    public static String formatBirthday(long seconds) {
        return format("yyyy-MM-dd", seconds * 1000L);
    }

    /** A call length in milliseconds as m:ss (h:mm:ss from an hour on). */
    public static String formatDuration(long millis) {
        long total = millis / 1000;
        long h = total / 3600, m = (total % 3600) / 60, s = total % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * A time in seconds as people read it: minutes ago within the hour, hours ago within the day,
     * "yesterday HH:mm", the date this year, the full date before.
     */
    public static String formatTime(Context context, long seconds) {
        long millis = seconds * 1000L;
        long diff = System.currentTimeMillis() - millis;
        if (diff < 0) {
            diff = 0;
        }
        if (diff < 60 * 1000L) {
            return InternationalizationHelper.getString("JUST_NOW_TIME");
        }
        if (diff < 60 * 60 * 1000L) {
            return (diff / 60000) + " " + InternationalizationHelper.getString("MINUTES_AGO");
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
            if (days == 0) {
                return (diff / 3600000) + " " + InternationalizationHelper.getString("HOURS_AGO");
            }
            if (days == 1) {
                return InternationalizationHelper.getString("YESTERDAY") + " " + format("HH:mm", millis);
            }
            return format("MM-dd HH:mm", millis);
        }
        return format("yyyy-MM-dd", millis);
    }

    public static String getTimeText(Context context, long seconds) {
        return formatTime(context, seconds);
    }

    /** "yyyy-MM-dd HH:mm:ss" (or without seconds, or a date alone) to milliseconds; 0 when unreadable. */
    public static long parseToMillis(String dateTime) {
        if (dateTime == null) {
            return 0;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                Date date = new SimpleDateFormat(pattern, Locale.US).parse(dateTime.trim());
                if (date != null) {
                    return date.getTime();
                }
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }

    public static long toMillis(String dateTime) {
        return parseToMillis(dateTime);
    }

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
