/*
 * Carries one room from a room-search reply: its id and jid, name, description, a user id and
 * nickname, a size, a verification flag and a creation time. It has only plain fields with getters
 * and setters, so whatever fills it decides every value.
 */
package com.britevio.eccalc.ichat.bean.message;

import java.io.Serializable;

/**
 * A room found by the room search call.
 */
public class SearchMucRoom implements Serializable {

    private String id;
    private String jid;
    private String name;
    private String desc;
    private String nickname;
    private String userId;
    private int userSize;
    /**
     * An int, not a boolean, so the meaning of each value comes from the search reply.
     */
    private int isNeedVerify;
    private long createTime;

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

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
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

    public int getIsNeedVerify() {
        return isNeedVerify;
    }

    public void setIsNeedVerify(int isNeedVerify) {
        this.isNeedVerify = isNeedVerify;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * A fixed serial version keeps serialized instances readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;
}
