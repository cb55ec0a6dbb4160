package com.briribex.common.photocapture.mult;

import android.content.Context;
import android.graphics.Bitmap;

import com.briribex.common.util.BitmapUtil;
import com.briribex.common.util.HashUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks photos before they are uploaded: decoded to fit about 720x1280 and written as JPEG
 * into the app's cache. init must run once (ApplicationBase.initPhotoImageLoader) before compress.
 */
public class ImageCompressor {

    private static final int QUALITY = 80;

    private static File cacheDir;

    public static void init(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        cacheDir = new File(dir, "compress");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * The compressed copy of the image at path. When the image can't be decoded or written, or
     * init has not run, the original file is returned, so the caller always gets something to
     * send.
     */
    public static File compress(String path) {
        File original = new File(path);
        if (cacheDir == null || !original.exists()) {
            return original;
        }
        File target = new File(cacheDir, HashUtil.md5(original.getAbsolutePath() + original.lastModified()) + ".jpg");
        if (target.exists() && target.length() > 0) {
            return target;
        }
        Bitmap bitmap = BitmapUtil.decodeSampledBitmap(path);
        if (bitmap == null) {
            return original;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
                target.delete();
                return original;
            }
            out.flush();
        } catch (IOException e) {
            target.delete();
            return original;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        // A copy larger than the original gains nothing.
        if (target.length() >= original.length()) {
            target.delete();
            return original;
        }
        return target;
    }
}
