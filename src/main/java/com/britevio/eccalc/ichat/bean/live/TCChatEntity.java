/*
 * Holds one chat line's sender name, avatar, content text and an int type, with accessors only and
 * no checks.
 */
package com.britevio.eccalc.ichat.bean.live;

/**
 * One line of a live room's chat list.
 */
public class TCChatEntity {

    private String senderName;
    private String avatar;
    private String content;
    /**
     * type is kept as given; what each value means is decided by the code that builds and shows
     * the list.
     */
    private int type;

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
