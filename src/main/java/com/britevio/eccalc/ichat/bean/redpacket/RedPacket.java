/*
 * Holds a red packet's id and an integer status, with plain getters and setters and no logic of
 * its own.
 */
package com.britevio.eccalc.ichat.bean.redpacket;

/**
 * A red packet.
 */
public class RedPacket {

    private String id;
    private int status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
