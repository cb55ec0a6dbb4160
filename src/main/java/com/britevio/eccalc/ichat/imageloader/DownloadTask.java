package com.britevio.eccalc.ichat.imageloader;

import android.os.Handler;
import android.view.View;

import com.britevio.eccalc.ichat.util.DeviceIdHasher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One download of {@link ImageLoader}: copies a local file path as is, otherwise fetches the URL
 * into the cache folder (under a per-URI lock, so two tasks never write the same file) and reports
 * on the handler's thread.
 */
class DownloadTask implements Runnable {

    private final ImageLoaderEngine engine;
    private final Handler handler;
    private final String uri;
    private final ImageAware imageAware;
    private final String cacheDir;
    private final LoadListener listener;

    DownloadTask(ImageLoaderEngine engine, Handler handler, String uri, ImageAware imageAware, String cacheDir, LoadListener listener) {
        this.engine = engine;
        this.handler = handler;
        this.uri = uri;
        this.imageAware = imageAware;
        this.cacheDir = cacheDir;
        this.listener = listener;
    }

    static File cacheFileFor(String cacheDir, String uri) {
        String name = uri;
        int q = name.indexOf('?');
        if (q >= 0) {
            name = name.substring(0, q);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.isEmpty()) {
            name = Integer.toHexString(uri.hashCode());
        }
        File dir = cacheDir != null ? new File(cacheDir) : new File(System.getProperty("java.io.tmpdir"));
        // One sub-folder per URI keeps two URLs with the same last segment apart, while the file
        // keeps its own name (the chat's file row shows it; its type comes from it). download()
        // creates the sub-folder.
        return new File(new File(dir, DeviceIdHasher.hash(uri)), name);
    }

    @Override
    public void run() {
        if (waitIfPaused()) {
            return;
        }
        File local = new File(uri);
        if (!uri.contains("://") && local.exists()) {
            deliverComplete(local.getAbsolutePath(), true);
            return;
        }
        File target = cacheFileFor(cacheDir, uri);
        ReentrantLock lock = engine.getUriLock(uri);
        lock.lock();
        try {
            if (target.exists() && target.length() > 0) {
                deliverComplete(target.getAbsolutePath(), true);
                return;
            }
            download(target);
            deliverComplete(target.getAbsolutePath(), false);
        } catch (IOException e) {
            target.delete();
            deliverFailed(new FailReason(FailReason.FailType.IO_ERROR, e));
        } catch (RuntimeException e) {
            target.delete();
            deliverFailed(new FailReason(FailReason.FailType.UNKNOWN, e));
        } finally {
            lock.unlock();
        }
    }

    private boolean waitIfPaused() {
        if (engine.getPaused().get()) {
            synchronized (engine.getPauseLock()) {
                while (engine.getPaused().get()) {
                    try {
                        engine.getPauseLock().wait();
                    } catch (InterruptedException e) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void download(File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File part = new File(target.getPath() + ".part");
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + uri);
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
        } finally {
            conn.disconnect();
        }
        if (!part.renameTo(target)) {
            throw new IOException("cannot rename " + part);
        }
    }

    /** A view that shows another URI by now, or has been collected, is told of a cancel. */
    private boolean isReused() {
        if (imageAware.getWrappedView() == null) {
            return imageAware.isCollected();
        }
        return !uri.equals(engine.getUri(imageAware));
    }

    private void deliverComplete(final String path, final boolean fromCache) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                View view = imageAware.getWrappedView();
                if (isReused()) {
                    listener.onLoadingCancelled(uri, view);
                } else {
                    if (view != null) {
                        engine.removeUri(imageAware);
                    }
                    listener.onLoadingComplete(uri, path, fromCache, view);
                }
            }
        });
    }

    private void deliverFailed(final FailReason reason) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadingFailed(uri, reason, imageAware.getWrappedView());
                }
            }
        });
    }
}
