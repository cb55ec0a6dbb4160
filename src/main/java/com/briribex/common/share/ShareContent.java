/*
 * Carries the data for one share request from callers into ShareUtil's Weibo, QQ and WeChat
 * methods: the link, title, description, thumbnail, WeChat scene and the Server that holds each
 * SDK's app credentials.
 */
package com.briribex.common.share;

import android.graphics.Bitmap;

import com.briribex.data.bean.BaseBean;
import com.briribex.data.bean.Server;

public class ShareContent extends BaseBean {
    /**
     * Supplies the app id for every platform, plus the redirect URL and scope for Weibo
     * authorization, so the share methods need it to be set.
     */
    private Server server;
    private String url;
    private String title;
    private String description;
    private Bitmap thumb;
    /**
     * Zero means no resource; ShareUtil decodes this id only when thumb is null and the id is
     * nonzero.
     */
    private int thumbResId;
    /**
     * Read only by the WeChat share; any value other than session, timeline or favorite is
     * replaced by timeline.
     */
    private int scene;
    private String imageUrl;

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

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

    public Bitmap getThumb() {
        return thumb;
    }

    public int getThumbResId() {
        return thumbResId;
    }

    public void setThumbResId(int thumbResId) {
        this.thumbResId = thumbResId;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getScene() {
        return scene;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }
}
