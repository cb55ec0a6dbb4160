/*
 * Holds four int switches, read and written through plain getters and setters; nothing here checks
 * that a value is 0 or 1.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * The user's privacy switches (0 off, 1 on).
 */
public class PrivacySetting {

    /**
     * These are ints, not booleans, so a new object reads 0 (off) for every switch until a setter
     * or the reply fills it.
     */
    private int allowAtt;
    private int allowGreet;
    private int friendsVerify;
    private int openInfo;

    public int getAllowAtt() {
        return allowAtt;
    }

    public void setAllowAtt(int allowAtt) {
        this.allowAtt = allowAtt;
    }

    public int getAllowGreet() {
        return allowGreet;
    }

    public void setAllowGreet(int allowGreet) {
        this.allowGreet = allowGreet;
    }

    public int getFriendsVerify() {
        return friendsVerify;
    }

    public void setFriendsVerify(int friendsVerify) {
        this.friendsVerify = friendsVerify;
    }

    public int getOpenInfo() {
        return openInfo;
    }

    public void setOpenInfo(int openInfo) {
        this.openInfo = openInfo;
    }
}
