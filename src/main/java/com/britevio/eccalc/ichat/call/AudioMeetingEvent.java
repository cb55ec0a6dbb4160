package com.britevio.eccalc.ichat.call;

/**
 * Posted when the user confirms joining a voice meeting: type the request code, number the meeting's number, userId the jid of the meeting's room (a group).
 */
public class AudioMeetingEvent {
    public final int type;
    public final String number;
    public final String userId;

    public AudioMeetingEvent(int type, String number, String userId) {
        this.type = type;
        this.number = number;
        this.userId = userId;
    }
}
