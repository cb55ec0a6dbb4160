/*
 * Receives load progress as integers, plus notifications when a page starts and finishes.
 */
package com.briribex.org.widget.webview.listener;

public interface ProgressListener {
    void onProgressChanged(int newProgress);

    void onProgressUpdate(int progress);

    void onPageStart();

    void onPageFinish();

}
