/*
 * Maps one row of the ORMLite table circle_message, tying an owner, the user a moment came from
 * and that moment's msgId to a time; it has accessors only and no checks.
 */
package com.britevio.eccalc.ichat.bean.circle;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A friend's moment kept locally for the owner (friend-circle call); userId is the friend it came
 * from.
 */
@DatabaseTable(tableName = "circle_message")
public class CircleMessage {

    /**
     * Assigned by the database on insert because of generatedId; leave it at 0 on new rows and
     * read it back after the row is created.
     */
    @DatabaseField(generatedId = true)
    private int _id;
    /**
     * Indexed, as is userId, so queries that filter by owner or by friend avoid a full table scan.
     */
    @DatabaseField(index = true)
    private String ownerId;
    @DatabaseField(index = true)
    private String userId;
    @DatabaseField
    private String msgId;
    @DatabaseField
    private long time;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
