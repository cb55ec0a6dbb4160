package com.britevio.eccalc.ichat.call;

/**
 * Posted when a user has joined the meeting.
 */
public class MemberJoinEvent {
    public final String joinedUserId;

    public MemberJoinEvent(String joinedUserId) {
        this.joinedUserId = joinedUserId;
    }
}
