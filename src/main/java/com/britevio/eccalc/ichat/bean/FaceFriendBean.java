/*
 * Holds one member of a face-to-face group as a user id and a nickname, with no logic of its own.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * A user who joined the same face-to-face group.
 */
public class FaceFriendBean {

    private String userId;
    private String nickName;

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
}
