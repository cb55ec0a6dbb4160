package com.britevio.eccalc.ichat.call;

import java.util.List;

/**
 * Posted with the user ids now in a meeting.
 */
public class MeetingMemberListEvent {
    public final List<String> members;

    public MeetingMemberListEvent(List<String> members) {
        this.members = members;
    }
}
