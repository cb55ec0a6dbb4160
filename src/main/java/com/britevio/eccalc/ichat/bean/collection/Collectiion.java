/*
 * Holds one collection entry as the server lists it, with the same fields as CollectionEvery plus
 * the owner's userId, and accessors only.
 */
package com.britevio.eccalc.ichat.bean.collection;

import java.io.Serializable;

/**
 * One collection as listed by the server.
 */
public class Collectiion implements Serializable {

    private String emojiId;
    private String msg;
    private String url;
    private String userId;
    /**
     * type is kept as sent; nothing here checks it or ties it to which of msg and url is filled.
     */
    private int type;
    private long createTime;

    public String getEmojiId() {
        return emojiId;
    }

    public void setEmojiId(String emojiId) {
        this.emojiId = emojiId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * Fixed so serialized copies stay readable across builds as long as the fields remain
     * compatible.
     */
    private static final long serialVersionUID = 1L;
}
