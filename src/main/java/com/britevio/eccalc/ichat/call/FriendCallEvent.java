/*
 * Immutable event describing a call with a friend: an integer type, a user id, a flag marking
 * video calls, and the Friend record.
 */
package com.britevio.eccalc.ichat.call;

import com.britevio.eccalc.ichat.bean.Friend;

public class FriendCallEvent {
    public final int type;
    public final String userId;
    public final boolean isVideo;
    public final Friend friend;

    public FriendCallEvent(int type, String userId, boolean isVideo,Friend f) {
        this.type = type;
        this.userId = userId;
        this.isVideo = isVideo;
        this.friend = f;
    }
}
