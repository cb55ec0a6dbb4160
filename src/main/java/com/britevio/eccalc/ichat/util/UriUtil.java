package com.britevio.eccalc.ichat.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * The file path behind a shared address.
 */
public class UriUtil {

    /**
     * The path of a file:// address, or the _data path a content provider gives. Throws when the
     * provider gives none, so the caller copies the content instead.
     */
    public static String resolvePath(Context context, Uri uri) throws Exception {
        if (uri == null) {
            throw new IllegalArgumentException("no address");
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data", OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_data");
                if (index >= 0 && cursor.getString(index) != null) {
                    return cursor.getString(index);
                }
            }
        }
        throw new IllegalStateException("no file path for " + uri);
    }
}
