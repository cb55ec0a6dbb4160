/*
 * Holds one post of the knowledge feed: its author, an optional forward, counters, a body with
 * media, and the comments and praises. The counters sit in a nested Count that may be null.
 * getPraise and setPraise hide that by reading 0 or creating the Count on first write.
 * getFirstImageOriginal walks body, then images, then the first resource, and returns null at any
 * missing step. Every nested class is Serializable, so a whole post can be serialized.
 */
package com.britevio.eccalc.ichat.bean;

import com.britevio.eccalc.ichat.bean.circle.Comment;
import com.britevio.eccalc.ichat.bean.circle.Praise;
import java.io.Serializable;
import java.util.List;

/**
 * A post of the knowledge feed; body holds its text and media, resources their URLs.
 */
public class KnowledgeItemBean implements Serializable {

    private String msgId;
    private int source;
    /**
     * May be null when the reply has no counters; use getPraise and setPraise rather than reading
     * it directly.
     */
    private Count count;
    private String location;
    /**
     * The three foward* fields go together and matter when source marks a forwarded post.
     */
    private String fowardUserId;
    private String fowardNickname;
    private String fowardText;
    private String userId;
    private String nickname;
    private long time;
    /**
     * An int flag, not a boolean; it stays 0 when unset.
     */
    private int isPraise;
    private Body body;
    /**
     * Either list may be null rather than empty when the reply omits it.
     */
    private List<Comment> comments;
    private List<Praise> praises;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /** 0 an own post, 1 a forwarded one (foward* tell whose). */
    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public Count getCount() {
        return count;
    }

    public void setCount(Count count) {
        this.count = count;
    }

    /** The post's counters. */
    public static class Count implements Serializable {
        /**
         * Each nested class declares its own version, because serializing a post also writes its
         * Count, Body and Resource objects.
         */
        private static final long serialVersionUID = 1L;
        private int praise;

        public int getPraise() {
            return praise;
        }

        public void setPraise(int praise) {
            this.praise = praise;
        }
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getFowardUserId() {
        return fowardUserId;
    }

    public void setFowardUserId(String fowardUserId) {
        this.fowardUserId = fowardUserId;
    }

    public String getFowardNickname() {
        return fowardNickname;
    }

    public void setFowardNickname(String fowardNickname) {
        this.fowardNickname = fowardNickname;
    }

    public String getFowardText() {
        return fowardText;
    }

    public void setFowardText(String fowardText) {
        this.fowardText = fowardText;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getIsPraise() {
        return isPraise;
    }

    public void setIsPraise(int isPraise) {
        this.isPraise = isPraise;
    }

    /** The count's praise (one counter). */
    public int getPraise() {
        // A missing Count reads as 0 instead of throwing, so an item with no counters shows 0
        // praises.
        return count == null ? 0 : count.getPraise();
    }

    public void setPraise(int praise) {
        // Creates the Count on first write. For example, setPraise(3) on an item whose count is
        // null builds a new Count with praise 3, and getPraise then returns 3.
        if (count == null) {
            count = new Count();
        }
        count.setPraise(praise);
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public List<Praise> getPraises() {
        return praises;
    }

    public void setPraises(List<Praise> praises) {
        this.praises = praises;
    }

    /**
     * Fixes the serialized form of the outer class.
     */
    private static final long serialVersionUID = 1L;

    /** Text and media of a moment; type tells which media list is filled. */
    public static class Body implements Serializable {
        private static final long serialVersionUID = 1L;
        private int type;
        private String title;
        private String text;
        private String address;
        /**
         * Any of the three media lists may be null. firstUrl guards the images list for
         * getFirstImageOriginal.
         */
        private List<Resource> images;
        private List<Resource> audios;
        private List<Resource> videos;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public List<Resource> getImages() {
            return images;
        }

        public void setImages(List<Resource> images) {
            this.images = images;
        }

        public List<Resource> getAudios() {
            return audios;
        }

        public void setAudios(List<Resource> audios) {
            this.audios = audios;
        }

        public List<Resource> getVideos() {
            return videos;
        }

        public void setVideos(List<Resource> videos) {
            this.videos = videos;
        }
    }

    /** One media file: oUrl the original, tUrl the thumbnail. */
    public static class Resource implements Serializable {
        private static final long serialVersionUID = 1L;
        private String oUrl;
        private String tUrl;
        /**
         * Both are stored as given, with no unit applied here.
         */
        private long length;
        private long size;

        public String getoUrl() {
            return oUrl;
        }

        public void setoUrl(String oUrl) {
            this.oUrl = oUrl;
        }

        public String gettUrl() {
            return tUrl;
        }

        public void settUrl(String tUrl) {
            this.tUrl = tUrl;
        }

        /** The original's URL. */
        public String getOriginalUrl() {
            return oUrl;
        }

        public long getLength() {
            return length;
        }

        public void setLength(long length) {
            this.length = length;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    /**
     * Returns null for a null list, an empty list, or a null first element. Later entries are
     * never examined, so for [null, r] the result is null, not r's URL.
     */
    private static String firstUrl(List<Resource> list) {
        if (list == null || list.isEmpty() || list.get(0) == null) {
            return null;
        }
        return list.get(0).getOriginalUrl();
    }

    /**
     * A null body gives null. Only the images list is read, so a post with only videos also gives
     * null.
     */
    public String getFirstImageOriginal() {
        return body == null ? null : firstUrl(body.getImages());
    }
}
