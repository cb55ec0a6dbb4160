/*
 * Turns epoch milliseconds into default-time-zone text; each call builds its own formatter, so
 * threads share no formatter state.
 */
package com.sellaren.ulocksdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times in reports, as local "yyyy-MM-dd HH:mm:ss".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
