package com.britevio.eccalc.ichat.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.britevio.eccalc.ichat.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Picture addresses, downloads and conversions.
 */
public class ImageUtils {

    /** A path the server gives relative to its address, made absolute; absolute addresses stay. */
    public static String buildUrl(String path) {
        // Null, empty, and http or https addresses come back unchanged.
        if (TextUtils.isEmpty(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // A '/' is added only when the path lacks one: "img/a.png" and "/img/a.png" both become
        // baseUrl + "/img/a.png".
        return AppConfig.baseUrl + (path.startsWith("/") ? path : "/" + path);
    }

    /** Downloads a picture (call it off the main thread); null on failure. */
    public static Bitmap downloadBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            // Going through buildUrl lets callers pass a server-relative path as well.
            conn = (HttpURLConnection) new URL(buildUrl(url)).openConnection();
            // Allows 10 s to connect and 20 s between reads; past either limit, a
            // SocketTimeoutException (an IOException) ends in null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            try (InputStream in = conn.getInputStream()) {
                // decodeStream gives null for data that is not a decodable image, and an HTTP
                // error status makes getInputStream throw, so both cases end as null.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // This runs after the return as well, releasing the connection on both success and
            // failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static String fileToBase64(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        // The whole file is held in memory before encoding, so memory use grows with the file
        // size.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // NO_WRAP gives a single line with no newline breaks.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** As JPEG at quality 90. */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The file path of a file:// or content:// address; null when it has none. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri carries its path directly.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            // Asks the provider for the DATA column, which holds the file path. A RuntimeException
            // from the provider, such as a SecurityException, is logged and falls through to the
            // copy.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // A missing column (index -1) or a null value also falls through to the copy.
                    if (index >= 0 && cursor.getString(index) != null) {
                        return cursor.getString(index);
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Without a path, the content is copied into the cache folder and the copy's path is
            // returned.
            File copy = copyToCache(context, uri);
            return copy == null ? null : copy.getAbsolutePath();
        }
        // Any other scheme, or none, is taken as a plain path.
        return uri.getPath();
    }

    public static File uriToFile(Context context, Uri uri) {
        String path = getPathFromUri(context, uri);
        // Returns null when no path could be resolved.
        return path == null ? null : new File(path);
    }

    /** Copies a content address the provider gives no path for into the cache folder. */
    private static File copyToCache(Context context, Uri uri) {
        // The copy is named after the current time, and the ".jpg" suffix is used whatever the
        // content is.
        File out = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            // openInputStream can return null, and then nothing is copied.
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            return out;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
