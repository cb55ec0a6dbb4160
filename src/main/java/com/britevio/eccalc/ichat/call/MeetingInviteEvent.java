package com.britevio.eccalc.ichat.call;

import java.util.List;

/**
 * Posted to invite users into a voice meeting: the room, its subject, the meeting number, who invites (id and name), the meeting's jid and the invited user ids.
 */
public class MeetingInviteEvent {
    public final String roomId;
    public final String subject;
    public final String number;
    public final String fromUserId;
    public final String fromUserName;
    public final String voiceJid;
    public final List<String> userIds;

    public MeetingInviteEvent(String roomId, String subject, String number, String fromUserId, String fromUserName, String voiceJid, List<String> userIds) {
        this.roomId = roomId;
        this.subject = subject;
        this.number = number;
        this.fromUserId = fromUserId;
        this.fromUserName = fromUserName;
        this.voiceJid = voiceJid;
        this.userIds = userIds;
    }
}
