package com.britevio.eccalc.ichat.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A like someone gave one of the owner's posts, kept until read.
 */
@DatabaseTable(tableName = "my_zan")
public class MyZan {

    /**
     * generatedId lets the database assign _id when the row is created, so new objects should
     * leave it at 0.
     */
    @DatabaseField(generatedId = true)
    private int _id;
    /**
     * ownerId is indexed so reading one owner's rows need not scan the whole table.
     */
    @DatabaseField(index = true)
    private String ownerId;
    @DatabaseField
    private String fromUserId;
    @DatabaseField
    private String msgId;
    /**
     * time is a plain long with no unit given here.
     */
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

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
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
