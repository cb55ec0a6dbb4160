/*
 * Plain serializable holder for the four text values of a shared link card, each with an unchecked
 * getter and setter. All four start null, and BaseBean's toString prints them as JSON.
 */
package com.briribex.data.bean;

/**
 * A link card shared into a chat: title, description, thumbnail and the page it opens.
 */
public class KxChatModelBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private String title;
    private String description;
    private String thumbimg;
    /**
     * Stored exactly as given; nothing here checks that it is a full address.
     */
    private String actionurl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbimg() {
        return thumbimg;
    }

    public void setThumbimg(String thumbimg) {
        this.thumbimg = thumbimg;
    }

    public String getActionurl() {
        return actionurl;
    }

    public void setActionurl(String actionurl) {
        this.actionurl = actionurl;
    }
}
