/*
 * Holds one saved item, with Collectiion's fields minus userId, as plain accessors with no checks;
 * it is Serializable so lists of it can be passed whole.
 */
package com.britevio.eccalc.ichat.bean.collection;

import java.io.Serializable;

/**
 * One saved item of the collection list.
 */
public class CollectionEvery implements Serializable {

    private String emojiId;
    private String msg;
    private String url;
    private int type;
    /**
     * createTime is kept as a long as sent, with no unit or zone applied here, and stays 0 until
     * set.
     */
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

    private static final long serialVersionUID = 1L;
}
