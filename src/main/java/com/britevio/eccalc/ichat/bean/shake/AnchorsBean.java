/*
 * Data holder for a live-room response, built on LiveBaseBean, that carries an integer room status
 * code and a list of AnchorInfo entries, read and written only through plain getters and setters.
 */
package com.britevio.eccalc.ichat.bean.shake;

import com.britevio.eccalc.ichat.bean.LiveBaseBean;
import com.britevio.eccalc.ichat.bean.live.AnchorInfo;

import java.util.List;

/**
 * 摇一摇用户主播列表
 */
public class AnchorsBean extends LiveBaseBean {

    /**
     * Status code kept as sent; this class does not check its value or give it any meaning.
     */
    private int roomStatusCode;

    public int getRoomStatusCode() {
        return roomStatusCode;
    }

    public void setRoomStatusCode(int roomStatusCode) {
        this.roomStatusCode = roomStatusCode;
    }

    public List<AnchorInfo> getPushers() {
        return pushers;
    }

    public void setPushers(List<AnchorInfo> pushers) {
        this.pushers = pushers;
    }

    /**
     * Stays null until setPushers is called or a parser fills it; getPushers returns the stored
     * list itself, not a copy.
     */
    private List<AnchorInfo> pushers;

}
