/*
 * Holds one room's id, info string, creator, mixed play URL, custom string and audience count,
 * plus its list of Pusher entries. The accessors only store and return these values.
 */
package com.britevio.eccalc.ichat.bean;

import java.util.List;

/**
 * A live room as the live-room service lists it.
 */
public class RoomInfoBean {

    private String roomID;
    /**
     * roomInfo and custom are plain strings here, not RoomInfo objects, so any structure inside
     * them is left for the caller to parse.
     */
    private String roomInfo;
    private String roomCreator;
    private String mixedPlayURL;
    private String custom;
    /**
     * audienceCount is 0 until set.
     */
    private int audienceCount;
    /**
     * The getter returns this same list with no copy, so changes made through it show in this
     * object. It is null, not empty, until set.
     */
    private List<Pusher> pushers;

    public String getRoomID() {
        return roomID;
    }

    public void setRoomID(String roomID) {
        this.roomID = roomID;
    }

    public String getRoomInfo() {
        return roomInfo;
    }

    public void setRoomInfo(String roomInfo) {
        this.roomInfo = roomInfo;
    }

    public String getRoomCreator() {
        return roomCreator;
    }

    public void setRoomCreator(String roomCreator) {
        this.roomCreator = roomCreator;
    }

    public String getMixedPlayURL() {
        return mixedPlayURL;
    }

    public void setMixedPlayURL(String mixedPlayURL) {
        this.mixedPlayURL = mixedPlayURL;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public int getAudienceCount() {
        return audienceCount;
    }

    public void setAudienceCount(int audienceCount) {
        this.audienceCount = audienceCount;
    }

    public List<Pusher> getPushers() {
        return pushers;
    }

    public void setPushers(List<Pusher> pushers) {
        this.pushers = pushers;
    }
}
