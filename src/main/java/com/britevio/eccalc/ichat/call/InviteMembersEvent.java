package com.britevio.eccalc.ichat.call;

import java.util.List;

/**
 * Posted to invite users into a video meeting: the room, its subject, the meeting number, who invites (id and name), the meeting's object id and the invited user ids.
 */
public class InviteMembersEvent {
    public final String roomId;
    public final String subject;
    public final String number;
    public final String fromUserId;
    public final String fromUserName;
    public final String objectId;
    public final List<String> userIds;

    public InviteMembersEvent(String roomId, String subject, String number, String fromUserId, String fromUserName, String objectId, List<String> userIds) {
        this.roomId = roomId;
        this.subject = subject;
        this.number = number;
        this.fromUserId = fromUserId;
        this.fromUserName = fromUserName;
        this.objectId = objectId;
        this.userIds = userIds;
    }
}
