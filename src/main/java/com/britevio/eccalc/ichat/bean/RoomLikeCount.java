package com.britevio.eccalc.ichat.bean;

/**
 * The like count of a live room.
 */
public class RoomLikeCount {

    private int praise;

    public int getPraise() {
        return praise;
    }

    public void setPraise(int praise) {
        this.praise = praise;
    }
}
