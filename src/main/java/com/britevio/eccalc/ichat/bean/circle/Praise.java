/*
 * Holds one like, with the liker's id, nickname and a time, as accessors only; it is Serializable
 * so it can travel inside a moment's praise list.
 */
package com.britevio.eccalc.ichat.bean.circle;

import java.io.Serializable;

/**
 * A like on a post.
 */
public class Praise implements Serializable {

    private String userId;
    private String nickName;
    private long time;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    private static final long serialVersionUID = 1L;
}
