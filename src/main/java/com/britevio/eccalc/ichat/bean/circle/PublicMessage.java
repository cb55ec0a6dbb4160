/*
 * Holds one moment as the circle calls return it, with its author, counters, comments, likes and a
 * nested Body whose three Resource lists point at media. The nested types are plain holders. The
 * only logic is in the first-media helpers at the end, which go from body to one list and return
 * its first entry's original URL, with null for any missing level. Every class here is
 * Serializable, so the body, resources, comments and praises travel with the moment when the lists
 * themselves are serializable.
 */
package com.britevio.eccalc.ichat.bean.circle;

import java.io.Serializable;
import java.util.List;

/**
 * A moment (public message) as the circle calls return it; body holds its text and media,
 * resources their URLs.
 */
public class PublicMessage implements Serializable {

    private String messageId;
    private String userId;
    private String nickName;
    private String emojiId;
    private int type;
    private long time;
    /**
     * isPraise and praise are separate ints, and nothing here derives one from the other or from
     * the praises list.
     */
    private int isPraise;
    /**
     * praise and comment are counts as sent and are not kept equal to the sizes of praises and
     * comments, either of which can be null.
     */
    private int praise;
    private int comment;
    private Body body;
    private List<Comment> comments;
    private List<Praise> praises;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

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

    public String getEmojiId() {
        return emojiId;
    }

    public void setEmojiId(String emojiId) {
        this.emojiId = emojiId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public int getPraise() {
        return praise;
    }

    public void setPraise(int praise) {
        this.praise = praise;
    }

    public int getComment() {
        return comment;
    }

    public void setComment(int comment) {
        this.comment = comment;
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

    private static final long serialVersionUID = 1L;

    /** Text and media of a moment; type tells which media list is filled. */
    public static class Body implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Body has its own type beside the moment's type, and the two are not compared here.
         */
        private int type;
        private String title;
        private String text;
        private String address;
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
        /**
         * The one field behind both getoUrl and getOriginalUrl.
         */
        private String oUrl;
        private String tUrl;
        private long length;
        private long size;

        /**
         * The lowercase letter after get keeps the accessor in step with the field name oUrl, so
         * bean-style mappers see the property as oUrl.
         */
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

        /**
         * Writes the same field as setoUrl, so the two setters are aliases and the last call wins.
         */
        public void setOriginalUrl(String originalUrl) {
            this.oUrl = originalUrl;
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
     * Returns the first resource's original URL, or null for a null list, an empty list or a null
     * first entry; later entries are never checked, so a list [null, r] gives null.
     */
    private static String firstUrl(List<Resource> list) {
        if (list == null || list.isEmpty() || list.get(0) == null) {
            return null;
        }
        return list.get(0).getOriginalUrl();
    }

    /**
     * Null when body is missing, otherwise the first image's oUrl and never its tUrl thumbnail.
     */
    public String getFirstImageOriginal() {
        return body == null ? null : firstUrl(body.getImages());
    }

    /**
     * Same walk over the audio list; the result is the original URL, as with images.
     */
    public String getFirstAudio() {
        return body == null ? null : firstUrl(body.getAudios());
    }

    /**
     * Same walk over the video list, with null for a missing body, list or first entry.
     */
    public String getFirstVideo() {
        return body == null ? null : firstUrl(body.getVideos());
    }
}
