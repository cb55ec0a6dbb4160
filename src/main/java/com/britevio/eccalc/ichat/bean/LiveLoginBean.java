/*
 * Adds a user id and a token to the live-room envelope, so a caller checks the inherited code
 * before using either value.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * Reply of the live-room login.
 */
public class LiveLoginBean extends LiveBaseBean {

    private String userID;
    private String token;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
