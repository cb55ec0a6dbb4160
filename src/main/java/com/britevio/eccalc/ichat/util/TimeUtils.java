package com.britevio.eccalc.ichat.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times of the live schedule.
 */
public class TimeUtils {

    /** "2024-01-31". */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /** A time of day given as "H:mm:ss" or "H:mm" shown as "HH:mm"; other texts as they are. */
    public static String formatTime(String time) {
        if (time == null) {
            return "";
        }
        String[] parts = time.trim().split(":");
        if (parts.length >= 2) {
            try {
                int h = Integer.parseInt(parts[0].trim());
                int m = Integer.parseInt(parts[1].trim());
                return String.format(Locale.US, "%02d:%02d", h, m);
            } catch (NumberFormatException ignored) {
                // not a time of day
            }
        }
        return time;
    }
}
