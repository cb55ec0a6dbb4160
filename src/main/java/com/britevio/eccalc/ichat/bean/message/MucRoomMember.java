/*
 * Holds one room member as plain accessors with no checks. The role int is stored as given and
 * never validated against the 1 to 3 range. The class is Serializable so it can travel inside a
 * MucRoom.
 */
package com.britevio.eccalc.ichat.bean.message;

import java.io.Serializable;

/**
 * A member of a room as the server lists it; role 1 owner, 2 manager, 3 member. checked,
 * firstLetter and wholeSpell are local (pickers, sorting).
 */
public class MucRoomMember implements Serializable {

    private String userId;
    private String nickName;
    private String roomId;
    private int role;
    private long createTime;
    /**
     * active is a long kept as sent; no unit is applied here.
     */
    private long active;
    /**
     * A String, not a flag; its value is kept as sent and not checked.
     */
    private String offlineNoPushMsg;
    /**
     * Starts false on every new instance; a reused member keeps its last value until set again.
     */
    private boolean checked;
    /**
     * firstLetter and wholeSpell stay null until filled, so sorting on them must allow for null.
     */
    private String firstLetter;
    private String wholeSpell;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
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

    public long getActive() {
        return active;
    }

    public void setActive(long active) {
        this.active = active;
    }

    public String getOfflineNoPushMsg() {
        return offlineNoPushMsg;
    }

    public void setOfflineNoPushMsg(String offlineNoPushMsg) {
        this.offlineNoPushMsg = offlineNoPushMsg;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getWholeSpell() {
        return wholeSpell;
    }

    public void setWholeSpell(String wholeSpell) {
        this.wholeSpell = wholeSpell;
    }

    private static final long serialVersionUID = 1L;
}
