package com.britevio.eccalc.ichat.util;

import android.content.Context;

import com.britevio.eccalc.ichat.bean.User;

import java.util.Locale;

/**
 * dp to pixels, and the distance to a nearby user.
 */
public class DensityUtil {

    private static final double EARTH_RADIUS_M = 6371000;

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    /**
     * The distance from (latitude, longitude) to where the user last logged in, as "850m" or
     * "1.2km"; "" when the user's place is unknown.
     */
    public static String formatDistance(double latitude, double longitude, User user) {
        if (user == null || user.getLoginLog() == null) {
            return "";
        }
        double lat2 = user.getLoginLog().getLatitude();
        double lng2 = user.getLoginLog().getLongitude();
        if (lat2 == 0 && lng2 == 0) {
            return "";
        }
        double dLat = Math.toRadians(lat2 - latitude);
        double dLng = Math.toRadians(lng2 - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double meters = EARTH_RADIUS_M * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        if (meters < 1000) {
            return Math.round(meters) + "m";
        }
        return String.format(Locale.US, "%.1fkm", meters / 1000);
    }
}
