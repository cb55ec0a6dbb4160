package com.britevio.eccalc.ichat.call;

/**
 * Posted when a user has been invited into the running call.
 */
public class MemberAddedEvent {
    public final String memberId;

    public MemberAddedEvent(String memberId) {
        this.memberId = memberId;
    }
}
