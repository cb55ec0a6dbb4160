package com.britevio.eccalc.ichat.imageloader;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.io.File;

/**
 * Downloads a URL to a file in the cache directory (once; later calls find the file) and tells a
 * {@link LoadListener}. Downloads run on {@link ImageLoaderEngine}'s pool; a view that has been
 * given another URL in the meantime gets a cancel instead of the result.
 */
public class ImageLoader {

    private static volatile ImageLoader instance;

    private final ImageLoaderEngine engine = new ImageLoaderEngine();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String cacheDir;

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    private ImageLoader() {
    }

    /**
     * Sets the folder files are saved to; it is created when missing.
     */
    public void setCacheDir(String dir) {
        this.cacheDir = dir;
        if (dir != null) {
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void displayImage(String uri, LoadListener listener) {
        displayImage(uri, null, listener);
    }

    public void displayImage(String uri, View view, LoadListener listener) {
        ImageAware aware = new ImageAware(view);
        if (TextUtils.isEmpty(uri)) {
            engine.removeUri(aware);
            if (listener != null) {
                listener.onLoadingStarted(uri, view);
                listener.onLoadingFailed(uri, new FailReason(FailReason.FailType.URI_EMPTY, null), view);
            }
            return;
        }
        engine.putUri(aware, uri);
        if (listener != null) {
            listener.onLoadingStarted(uri, view);
        }
        engine.submit(new DownloadTask(engine, handler, uri, aware, cacheDir, listener));
    }

    /**
     * The file a URI is saved to: its last path segment inside the cache folder.
     */
    public File getCacheFile(String uri) {
        return DownloadTask.cacheFileFor(cacheDir, uri);
    }
}
