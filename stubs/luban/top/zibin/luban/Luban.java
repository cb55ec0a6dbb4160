// Stand-in for the Luban image compression library (not served on Maven Central): compresses a
// picture for upload with BitmapFactory and Bitmap.compress. The picture is scaled down so its
// long side is at most 1280 px (sub-sampled while decoding), turned upright from its EXIF
// orientation, and written as JPEG into the app's cache; files under ignoreBy KB and GIFs are
// handed back unchanged.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compresses the single loaded picture on each launch, and reports onSuccess once for that file.
 */
public class Luban {

    private static final int MAX_SIDE = 1280;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private File file;
        private Uri uri;
        private int ignoreKb = 100;
        private int gear = 3;
        private OnCompressListener listener;

        Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder load(File file) {
            this.file = file;
            this.uri = null;
            return this;
        }

        public Builder load(String path) {
            return load(path == null ? null : new File(path));
        }

        public Builder load(Uri uri) {
            if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
                return load(new File(uri.getPath()));
            }
            this.uri = uri;
            this.file = null;
            return this;
        }

        /** Pictures smaller than this many KB are not compressed. */
        public Builder ignoreBy(int kb) {
            this.ignoreKb = kb;
            return this;
        }

        /** Compression strength: 1 smallest files, 3 (default) best quality. */
        public Builder putGear(int gear) {
            this.gear = gear;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        /** Compresses on a worker thread and reports on the main thread. */
        public void launch() {
            final Handler main = new Handler(Looper.getMainLooper());
            if (listener != null) {
                main.post(listener::onStart);
            }
            new Thread(() -> {
                try {
                    final File out = compress();
                    main.post(() -> {
                        if (listener != null) {
                            listener.onSuccess(out);
                        }
                    });
                } catch (final Throwable e) {
                    main.post(() -> {
                        if (listener != null) {
                            listener.onError(e);
                        }
                    });
                }
            }, "luban").start();
        }

        private InputStream open() throws IOException {
            if (file != null) {
                return new java.io.FileInputStream(file);
            }
            if (uri != null) {
                InputStream in = context.getContentResolver().openInputStream(uri);
                if (in != null) {
                    return in;
                }
            }
            throw new IOException("no picture to compress");
        }

        File compress() throws IOException {
            if (file != null && !file.isFile()) {
                throw new IOException("no such file: " + file);
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = open()) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IOException("not a picture");
            }
            if (file != null && ("image/gif".equals(bounds.outMimeType) || file.length() <= ignoreKb * 1024L)) {
                return file;
            }
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = open()) {
                bitmap = BitmapFactory.decodeStream(in, null, opts);
            }
            if (bitmap == null) {
                throw new IOException("cannot decode picture");
            }
            int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
            Matrix matrix = new Matrix();
            if (longSide > MAX_SIDE) {
                float s = (float) MAX_SIDE / longSide;
                matrix.postScale(s, s);
            }
            int degrees = rotation();
            if (degrees != 0) {
                matrix.postRotate(degrees);
            }
            if (!matrix.isIdentity()) {
                Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                    bitmap = scaled;
                }
            }
            File dir = new File(context.getCacheDir(), "luban");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File out = new File(dir, System.currentTimeMillis() + "_" + (int) (Math.random() * 1000) + ".jpg");
            // Gear 1 gives 65, 2 gives 75 and 3 gives 85, with every result clamped to 50..85;
            // Luban writes its JPEG at a fixed quality of 60.
            int quality = Math.max(50, Math.min(85, 55 + 10 * gear));
            try (OutputStream os = new FileOutputStream(out)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os)) {
                    throw new IOException("compression failed");
                }
            } finally {
                bitmap.recycle();
            }
            return out;
        }

        private int rotation() {
            try {
                ExifInterface exif;
                if (file != null) {
                    exif = new ExifInterface(file.getAbsolutePath());
                } else {
                    try (InputStream in = open()) {
                        exif = new ExifInterface(in);
                        return degreesOf(exif);
                    }
                }
                return degreesOf(exif);
            } catch (IOException | RuntimeException e) {
                return 0;
            }
        }

        private static int degreesOf(ExifInterface exif) {
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        }
    }
}
