/*
 * Holds three strings, title, cover and location, with plain getters and setters.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * The custom info of a live room.
 */
public class RoomInfo {

    private String title;
    /**
     * frontcover is all lower case, giving getFrontcover, not getFrontCover.
     */
    private String frontcover;
    private String location;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFrontcover() {
        return frontcover;
    }

    public void setFrontcover(String frontcover) {
        this.frontcover = frontcover;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
