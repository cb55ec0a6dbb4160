/*
 * Reads display sizes in pixels from the context's resources and derives fractions of them.
 */
package com.britevio.eccalc.ichat.util;

import android.content.Context;

/**
 * Screen sizes in pixels.
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's status_bar_height dimension by name and gives 0 when it is not
        // found.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getOneThirdScreenWidth(Context context) {
        // Uses integer division: 1080 gives 360, and 1000 gives 333.
        return getScreenWidth(context) / 3;
    }

    public static int getQuarterScreenHeight(Context context) {
        return getScreenHeight(context) / 4;
    }
}
