package com.britevio.eccalc.ichat.xmpp;

/**
 * Posted when a video has been recorded: its length in seconds, size in bytes and path.
 */
public class VideoRecordEvent {
    public final int timeLength;
    public final long fileSize;
    public final String filePath;

    public VideoRecordEvent(int timeLength, long fileSize, String filePath) {
        this.timeLength = timeLength;
        this.fileSize = fileSize;
        this.filePath = filePath;
    }
}
