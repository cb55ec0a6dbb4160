package com.britevio.eccalc.ichat.call;

/**
 * Posted when a one-to-one call ends or is cancelled: type 103/113 cancelled (voice/video), 104/114 ended after answer; timeLen in seconds, content the text for the chat list.
 */
public class CallCancelEvent {
    public final int type;
    public final int timeLen;
    public final String toUserId;
    public final String content;

    public CallCancelEvent(int type, int timeLen, String toUserId, String content) {
        this.type = type;
        this.timeLen = timeLen;
        this.toUserId = toUserId;
        this.content = content;
    }
}
