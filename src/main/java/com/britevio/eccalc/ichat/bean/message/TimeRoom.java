package com.britevio.eccalc.ichat.bean.message;

/**
 * A room id with the time of its last message, as the room-sync call lists them.
 */
public class TimeRoom {

    private String roomId;
    private long ts;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }
}
