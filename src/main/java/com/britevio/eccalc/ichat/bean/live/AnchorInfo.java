/*
 * Holds an anchor's id, name, avatar and accelerateURL as plain accessors, with no checks or
 * derived values.
 */
package com.britevio.eccalc.ichat.bean.live;

/**
 * An anchor (pusher) of a live room.
 */
public class AnchorInfo {

    /**
     * Spelled userID with a capital D, unlike userId in the other beans, so anything that maps by
     * name must use this spelling.
     */
    private String userID;
    private String userName;
    private String userAvatar;
    private String accelerateURL;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getAccelerateURL() {
        return accelerateURL;
    }

    public void setAccelerateURL(String accelerateURL) {
        this.accelerateURL = accelerateURL;
    }
}
