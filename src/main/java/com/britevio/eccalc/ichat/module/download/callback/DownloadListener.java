/*
 * Callbacks for a download: start, percentage progress, final path, or error message.
 */
package com.britevio.eccalc.ichat.module.download.callback;

public interface DownloadListener {
    void onStart();

    void onSuccess(String path);

    void onProgress(int progress);

    void onFail(String error);

}
