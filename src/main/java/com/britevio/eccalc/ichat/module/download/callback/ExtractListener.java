/*
 * Callbacks for an extraction: start, entries done out of total, and finish.
 */
package com.britevio.eccalc.ichat.module.download.callback;

public interface ExtractListener {
    void onStart();

    void onProgress(int count, int sum);

    void onFinish();
}
