package com.britevio.eccalc.ichat.call;

/**
 * Posted when the user confirms joining a video meeting: type the request code, number the meeting's number, userId who called.
 */
public class VideoMeetingEvent {
    public final int type;
    public final String number;
    public final String userId;

    public VideoMeetingEvent(int type, String number, String userId) {
        this.type = type;
        this.number = number;
        this.userId = userId;
    }
}
