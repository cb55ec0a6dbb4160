/*
 * Carries a room's id, jid, name, description, user id, member count and send time, read and
 * written only through plain getters and setters with no checks.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * The room fields a room-invite or room-card message carries.
 */
public class MucRoomSimple {

    private String id;
    /**
     * jid is held apart from id; nothing here keeps the two in step, so code needing one cannot
     * read the other in its place.
     */
    private String jid;
    private String name;
    private String desc;
    private String userId;
    /**
     * userSize and timeSend are primitives, so both read 0 when the message leaves them out.
     */
    private int userSize;
    private long timeSend;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getUserSize() {
        return userSize;
    }

    public void setUserSize(int userSize) {
        this.userSize = userSize;
    }

    public long getTimeSend() {
        return timeSend;
    }

    public void setTimeSend(long timeSend) {
        this.timeSend = timeSend;
    }
}
