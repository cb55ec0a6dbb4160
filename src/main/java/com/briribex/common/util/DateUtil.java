/*
 * Formats millisecond timestamps as date strings and zero-pads small numbers; each fixed-pattern
 * helper delegates to formatTimestamp.
 */
package com.briribex.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    private static String[] quarterHourMinutes = new String[] {"00", "15", "30", "45"};

    /**
     * 时间戳转换成 yyyy-MM-dd HH:mm
     * 
     * @param date
     * @return
     */
    public static String formatDateMinute(long date) {
        return formatTimestamp(date, "yyyy-MM-dd HH:mm");
    }

    /**
     * 时间戳转换成 yyyy-MM-dd
     * 
     * @param date
     * @return
     */
    public static String formatDate(long date) {
        return formatTimestamp(date, "yyyy-MM-dd");
    }

    public static String formatTimestamp(long timestamp, String format) {
        Date time = new Date(timestamp);
        // A new formatter is built for each call, so no SimpleDateFormat state is shared between
        // threads; the output uses the JVM's default time zone and locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return dateFormat.format(time);
    }

    /**
     * 将数字进行两位数补0操作，如1，则变成01
     * 
     * @param number
     * @return
     */
    public static String padTwoDigits(int number) {
        // Only 0 to 9 get a leading zero: 7 gives "07", 12 gives "12", and -3 stays "-3".
        return number < 10 && number >= 0 ? ("0" + Integer.toString(number)) : (number + "");
    }

}
