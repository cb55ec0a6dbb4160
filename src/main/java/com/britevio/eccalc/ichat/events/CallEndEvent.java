package com.britevio.eccalc.ichat.events;

/**
 * Posted when a meeting ends for this user.
 */
public class CallEndEvent {
    public final int type;

    public CallEndEvent(int type) {
        this.type = type;
    }
}
