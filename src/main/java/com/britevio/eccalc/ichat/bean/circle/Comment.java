/*
 * Holds one comment as plain fields with accessors, plus a shallow copy method and a test for
 * whether the comment answers someone; it is Serializable so it can travel inside a moment's
 * comment list.
 */
package com.britevio.eccalc.ichat.bean.circle;

import java.io.Serializable;

/**
 * A comment on a moment or knowledge post; toUserId/toNickname/toBody are set when it answers
 * another comment.
 */
public class Comment implements Serializable, Cloneable {

    private String commentId;
    private String msgId;
    private String userId;
    private String nickname;
    private String body;
    /**
     * toUserId is the only field isReplaySomeBody tests; toNickname and toBody are not checked
     * against it.
     */
    private String toUserId;
    private String toNickname;
    private String toBody;
    private long time;

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public String getToNickname() {
        return toNickname;
    }

    public void setToNickname(String toNickname) {
        this.toNickname = toNickname;
    }

    public String getToBody() {
        return toBody;
    }

    public void setToBody(String toBody) {
        this.toBody = toBody;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    private static final long serialVersionUID = 1L;

    /** A copy of this comment, or null when it cannot be copied. */
    @Override
    public Comment clone() {
        try {
            // Object.clone copies every field, and since all of them are Strings or a long,
            // setting a field on the copy leaves the original unchanged.
            return (Comment) super.clone();
        } catch (CloneNotSupportedException e) {
            // Object.clone throws this only for classes that do not implement Cloneable, which
            // this one does, so the null return is a fallback that callers may still guard
            // against.
            return null;
        }
    }

    /** Whether this comment answers another user's comment. */
    public boolean isReplaySomeBody() {
        // Null and empty both count as no reply: null or "" gives false, while "u1" gives true.
        return toUserId != null && toUserId.length() > 0;
    }
}
