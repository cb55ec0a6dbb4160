package com.sellaren.ulockcore.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date and time text of the demo screens.
 */
public final class DateTimeUtils {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateTimeUtils() {
    }

    /**
     * Local time text "yyyy-MM-dd HH:mm:ss" as epoch milliseconds; 0 when the text does not
     * parse.
     */
    public static long parseDateTime(String text) {
        if (text == null) {
            return 0L;
        }
        try {
            return new SimpleDateFormat(PATTERN, Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }
}
