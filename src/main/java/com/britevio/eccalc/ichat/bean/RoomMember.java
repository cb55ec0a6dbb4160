package com.britevio.eccalc.ichat.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A member row of a room's local member table ("room_member_" + roomId, via RoomMemberDaoImpl).
 */
@DatabaseTable(tableName = "room_member")
public class RoomMember {

    /**
     * generatedId lets the database assign _id when the row is created; new objects leave it at 0.
     */
    @DatabaseField(generatedId = true)
    private int _id;
    /**
     * roomId and userId are each indexed, so lookups by either column need not scan every row.
     */
    @DatabaseField(index = true)
    private String roomId;
    @DatabaseField(index = true)
    private String userId;
    @DatabaseField
    private String userName;
    /**
     * cardName is a separate column beside userName, and nothing here falls back from one to the
     * other.
     */
    @DatabaseField
    private String cardName;
    /**
     * role is a bare int, and this class gives no meaning to its values.
     */
    @DatabaseField
    private int role;
    /**
     * createTime is a long with no unit given here, 0 until set.
     */
    @DatabaseField
    private long createTime;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
