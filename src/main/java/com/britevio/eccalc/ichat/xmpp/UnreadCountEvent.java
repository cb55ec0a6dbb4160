package com.britevio.eccalc.ichat.xmpp;

/**
 * Posted with the total number of unread messages.
 */
public class UnreadCountEvent {
    public final int count;

    public UnreadCountEvent(int count) {
        this.count = count;
    }
}
