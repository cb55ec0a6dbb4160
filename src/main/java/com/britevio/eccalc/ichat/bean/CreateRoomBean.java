/*
 * Holds the id and name returned for a new live room. It extends neither reply envelope, so it
 * carries no result code.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * Reply of the create-live-room call.
 */
public class CreateRoomBean {

    private String roomID;
    private String roomName;

    public String getRoomID() {
        return roomID;
    }

    public void setRoomID(String roomID) {
        this.roomID = roomID;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }
}
