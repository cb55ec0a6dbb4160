package com.britevio.eccalc.ichat.adapter;

/**
 * Posted when rooms were added or removed locally; changed asks listeners to reload.
 */
public class RoomListChangedEvent {
    public final boolean changed;

    public RoomListChangedEvent(boolean changed) {
        this.changed = changed;
    }
}
