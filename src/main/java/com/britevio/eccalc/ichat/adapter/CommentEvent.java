package com.britevio.eccalc.ichat.adapter;

/**
 * Posted when the user taps comment on a post: type "pinglun", and in messageId the post's
 * position in the shown list.
 */
public class CommentEvent {
    public final String type;
    public final int messageId;

    public CommentEvent(String type, int messageId) {
        this.type = type;
        this.messageId = messageId;
    }
}
