package com.britevio.eccalc.ichat.adapter;

import com.britevio.eccalc.ichat.bean.circle.Comment;

/**
 * Posted when the user taps a comment to answer it: type/label "huifu", the post's id, its position in the list and the comment answered.
 */
public class ReplyEvent {
    public final String type;
    public final String label;
    public final String messageId;
    public final int position;
    public final Comment comment;

    public ReplyEvent(String type, String label, String messageId, int position, Comment comment) {
        this.type = type;
        this.label = label;
        this.messageId = messageId;
        this.position = position;
        this.comment = comment;
    }
}
