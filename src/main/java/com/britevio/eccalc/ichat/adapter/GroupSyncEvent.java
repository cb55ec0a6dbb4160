package com.britevio.eccalc.ichat.adapter;

/**
 * Posted when the room list has been synced; needSync asks listeners to reload.
 */
public class GroupSyncEvent {
    public final boolean needSync;

    public GroupSyncEvent(boolean needSync) {
        this.needSync = needSync;
    }
}
