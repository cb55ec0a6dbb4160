/*
 * Holds the data of the home call as four parts. Expert and Iot are nested static classes, so each
 * can be built without an enclosing HomeBean. No method here checks for a missing part, so any of
 * the four can be null when a reply omits it.
 */
package com.britevio.eccalc.ichat.bean;

import java.util.List;

/**
 * Data of the home call: experts, IoT tiles, the next live, the user.
 */
public class HomeBean {

    /**
     * Null, not empty, when the reply has no experts list; callers must check before iterating.
     */
    private List<Expert> experts;
    private Iot iot;
    private LiveData live;
    private User user;

    public List<Expert> getExperts() {
        return experts;
    }

    public void setExperts(List<Expert> experts) {
        this.experts = experts;
    }

    public Iot getIot() {
        return iot;
    }

    public void setIot(Iot iot) {
        this.iot = iot;
    }

    public LiveData getLive() {
        return live;
    }

    public void setLive(LiveData live) {
        this.live = live;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /** An expert or column tile: caption, sub-caption, image, and the page it opens. */
    public static class Expert {
        /**
         * Stored as given; this class never reads it.
         */
        private String skey;
        private String caption;
        private String scaption;
        private String img;
        /**
         * The page the tile opens, per the class comment. It is a plain string with no format
         * check.
         */
        private String url;

        public String getSkey() {
            return skey;
        }

        public void setSkey(String skey) {
            this.skey = skey;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public String getScaption() {
            return scaption;
        }

        public void setScaption(String scaption) {
            this.scaption = scaption;
        }

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /** The IoT tile. */
    public static class Iot {
        /**
         * Carries the same three text fields as Expert but no img or url, so an IoT tile cannot
         * hold an image or a page of its own here.
         */
        private String skey;
        private String caption;
        private String scaption;

        public String getSkey() {
            return skey;
        }

        public void setSkey(String skey) {
            this.skey = skey;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public String getScaption() {
            return scaption;
        }

        public void setScaption(String scaption) {
            this.scaption = scaption;
        }
    }
}
