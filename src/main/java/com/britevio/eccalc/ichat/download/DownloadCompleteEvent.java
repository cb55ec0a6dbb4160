/*
 * Carries a DownloadManager id over EventBus to subscribers; DownloadReceiver posts -123 to mark a
 * notification click.
 */
package com.britevio.eccalc.ichat.download;

public class DownloadCompleteEvent {
    private long downloadId;

    public DownloadCompleteEvent(long downloadId) {
        this.downloadId = downloadId;
    }

    public long getDownloadId() {
        return downloadId;
    }
}
