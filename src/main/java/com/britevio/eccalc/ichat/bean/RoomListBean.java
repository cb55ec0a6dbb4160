/*
 * Adds the room list to whatever LiveBaseBean holds. rooms is null until set, not an empty list.
 */
package com.britevio.eccalc.ichat.bean;

import java.util.ArrayList;

/**
 * Reply of the live-room list call.
 */
public class RoomListBean extends LiveBaseBean {

    private ArrayList<RoomInfoBean> rooms;

    public ArrayList<RoomInfoBean> getRooms() {
        return rooms;
    }

    public void setRooms(ArrayList<RoomInfoBean> rooms) {
        this.rooms = rooms;
    }
}
