/*
 * Holds a user id and a signature for the cloud live service. It extends neither reply envelope
 * and is not Serializable.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * Credentials of the cloud live service.
 */
public class LoginCloudBean {

    private String userID;
    private String userSig;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserSig() {
        return userSig;
    }

    public void setUserSig(String userSig) {
        this.userSig = userSig;
    }
}
