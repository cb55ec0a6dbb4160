/*
 * Caches the display size and density in static fields and converts dp to pixels. updateMetrics
 * fills the fields, and dpToPx fills them from the application context on first use while density
 * is still 0.
 */
package com.briribex.common.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.briribex.activity.application.ApplicationBase;

public class ScreenMetrics {

    public static int screenWidth;
    public static int screenHeight;
    public static float density;
    public static float scaledDensity;
    public static float xdpi;
    public static float ydpi;
    public static int densityDpi;

    public static int shorterSide;
    public static int longerSide;

    private static double scaleFactor = 0.85;

    public static void updateMetrics(Context context) {
        if (context == null) {
            return;
        }
        DisplayMetrics dm = new DisplayMetrics();
        dm = context.getApplicationContext().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // The shorter and longer sides do not depend on orientation: 1080x1920 and 1920x1080 both
        // give 1080 and 1920.
        shorterSide = screenWidth > screenHeight ? screenHeight : screenWidth;
        longerSide = screenWidth > screenHeight ? screenWidth : screenHeight;
        density = dm.density;
        scaledDensity = dm.scaledDensity;
        xdpi = dm.xdpi;
        ydpi = dm.ydpi;
        densityDpi = dm.densityDpi;
    }

    /**
     * dp转换为px
     * 
     * @param dp
     * @return
     */
    public static int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds positive values to nearest: 10 dp at density 2.75
        // gives 27.5 + 0.5 = 28.
        return (int) (dp * getDensity() + 0.5f);
    }

    private static float getDensity() {
        // Metrics load only while density is 0; later display changes need an explicit
        // updateMetrics call.
        if (density == 0) {
            updateMetrics(ApplicationBase.getInstance().getApplicationContext());
        }
        return density;
    }
}
