package com.britevio.eccalc.ichat.imageloader;

import android.view.View;

/**
 * Callbacks of one download started by {@link ImageLoader#displayImage}: onLoadingStarted on the
 * caller's thread, the others on the main thread. localPath is the file on disk, fromCache tells
 * whether it was already there.
 */
public interface LoadListener {

    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, FailReason failReason, View view);

    void onLoadingComplete(String imageUri, String localPath, boolean fromCache, View view);

    void onLoadingCancelled(String imageUri, View view);
}
