// Stand-in for the doubango SIP/media engine (native, not served on Maven Central): bitmap and size helpers.
package org.doubango.ngn.utils;

import android.content.Context;
import android.graphics.Bitmap;

import org.doubango.ngn.NgnApplication;

public class NgnGraphicsUtils {
    /** dp to pixels with the display density of the application context (1 when there is none). */
    public static int getSizeInPixel(int dp) {
        Context ctx = NgnApplication.getContext();
        float density = ctx == null ? 1f : ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap == null || newWidth <= 0 || newHeight <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
