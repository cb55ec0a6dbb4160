/*
 * Media picker helpers that read the action bar height from the current theme and create uniquely
 * named temporary files. Those files go in external app storage when it is mounted, or in the
 * internal cache otherwise.
 */
package vn.soltarix.mediapicker.observer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import vn.soltarix.mediapicker.R;

public class MediaFileUtils {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getActionBarHeight(Activity activity) {
        int result = 0;
        int actionBarId;
        // Calculate ActionBar height
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            actionBarId = android.R.attr.actionBarSize;
        } else {
            actionBarId = R.attr.actionBarSize;
        }
        TypedArray actionBarTypeArray = activity.getTheme().obtainStyledAttributes(new int[]{actionBarId});
        // Returns 0 when the theme does not define the attribute. The TypedArray is recycled
        // straight after reading, as Android requires for styled attributes.
        result = (int) actionBarTypeArray.getDimension(0, result);
        actionBarTypeArray.recycle();
        return result;
    }

    public static File createTempCacheFile(Context context) throws IOException {
        // Only MEDIA_MOUNTED counts as available; any other state, such as read-only, uses the
        // internal cache directory.
        if (!isExternalStorageMounted()) {
            return createTempFileIn(context, context.getCacheDir());
        }
        return createTempFileIn(context, context.getExternalFilesDir("caches"));
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static File createTempFileIn(Context context, File parentDir) throws IOException {
        // The millisecond clock is only a prefix. createTempFile appends a random part and, with a
        // null suffix, ".tmp", so two calls in the same millisecond still get different files.
        String name = String.valueOf(System.currentTimeMillis());
        return File.createTempFile(name, null, parentDir);
    }
}
