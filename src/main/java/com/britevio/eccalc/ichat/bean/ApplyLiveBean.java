/*
 * Carries the fields of a live-stream application, each with one getter and one setter and nothing
 * else. No setter checks, converts or links its value to another field, so the object holds
 * exactly what was last set. The class is Serializable and declares no serialVersionUID, so Java
 * derives the version id from the class shape. Adding, removing or retyping a field therefore
 * makes previously serialized copies fail to read back with InvalidClassException.
 */
package com.britevio.eccalc.ichat.bean;

import java.io.Serializable;

/**
 * 申请直播
 * */
public class ApplyLiveBean implements Serializable {

    /**
     * headdata and coverdata exist in this bean but not in LiveData; they are plain Strings and
     * stay null until set.
     */
    private String headdata;
    private String coverdata;
    private String authorhead;
    /**
     * authorid, like userid below, is an int and reads 0 when never set. LiveData keeps userid as
     * a String, so copying it between the two beans needs an explicit conversion.
     */
    private int authorid;
    private String authorname;
    private int booked;
    private int booknum;
    private String coverurl;
    /**
     * fireDatetime, firedate and firetime are three independent Strings, and prettydate and
     * prettytime below work the same way. Setting one leaves the others untouched, so code that
     * fills one must fill the rest itself if they are to agree.
     */
    private String fireDatetime;
    private String firedate;
    private String firetime;
    /**
     * id is an int that defaults to 0; ExamineLiveBean carries an id, pushhome and state of the
     * same types.
     */
    private int id;
    private String livedomain;
    private String marquee;
    private String playurl;
    private int pptpos;
    private boolean pptright;
    private String prettydate;
    private String prettytime;
    private int pushhome;
    private String pushstream;
    private String pushurl;
    /**
     * retcode and success are stored separately, and nothing here derives one from the other, so a
     * reader must check whichever one the producer filled.
     */
    private int retcode;
    private int state;
    private String stream;
    private boolean success;
    private String summary;
    private String title;
    private int userid;

    public String getHeaddata() {
        return headdata;
    }

    public void setHeaddata(String headdata) {
        this.headdata = headdata;
    }

    public String getCoverdata() {
        return coverdata;
    }

    public void setCoverdata(String coverdata) {
        this.coverdata = coverdata;
    }

    public String getAuthorhead() {
        return authorhead;
    }

    public void setAuthorhead(String authorhead) {
        this.authorhead = authorhead;
    }

    public int getAuthorid() {
        return authorid;
    }

    public void setAuthorid(int authorid) {
        this.authorid = authorid;
    }

    public String getAuthorname() {
        return authorname;
    }

    public void setAuthorname(String authorname) {
        this.authorname = authorname;
    }

    public int getBooked() {
        return booked;
    }

    public void setBooked(int booked) {
        this.booked = booked;
    }

    public int getBooknum() {
        return booknum;
    }

    public void setBooknum(int booknum) {
        this.booknum = booknum;
    }

    public String getCoverurl() {
        return coverurl;
    }

    public void setCoverurl(String coverurl) {
        this.coverurl = coverurl;
    }

    public String getFireDatetime() {
        return fireDatetime;
    }

    public void setFireDatetime(String fireDatetime) {
        this.fireDatetime = fireDatetime;
    }

    public String getFiredate() {
        return firedate;
    }

    public void setFiredate(String firedate) {
        this.firedate = firedate;
    }

    public String getFiretime() {
        return firetime;
    }

    public void setFiretime(String firetime) {
        this.firetime = firetime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLivedomain() {
        return livedomain;
    }

    public void setLivedomain(String livedomain) {
        this.livedomain = livedomain;
    }

    public String getMarquee() {
        return marquee;
    }

    public void setMarquee(String marquee) {
        this.marquee = marquee;
    }

    public String getPlayurl() {
        return playurl;
    }

    public void setPlayurl(String playurl) {
        this.playurl = playurl;
    }

    public int getPptpos() {
        return pptpos;
    }

    public void setPptpos(int pptpos) {
        this.pptpos = pptpos;
    }

    /**
     * Boolean fields start false; isPptright and isSuccess follow the JavaBean is-prefix form for
     * boolean getters.
     */
    public boolean isPptright() {
        return pptright;
    }

    public void setPptright(boolean pptright) {
        this.pptright = pptright;
    }

    public String getPrettydate() {
        return prettydate;
    }

    public void setPrettydate(String prettydate) {
        this.prettydate = prettydate;
    }

    public String getPrettytime() {
        return prettytime;
    }

    public void setPrettytime(String prettytime) {
        this.prettytime = prettytime;
    }

    public int getPushhome() {
        return pushhome;
    }

    public void setPushhome(int pushhome) {
        this.pushhome = pushhome;
    }

    public String getPushstream() {
        return pushstream;
    }

    public void setPushstream(String pushstream) {
        this.pushstream = pushstream;
    }

    public String getPushurl() {
        return pushurl;
    }

    public void setPushurl(String pushurl) {
        this.pushurl = pushurl;
    }

    public int getRetcode() {
        return retcode;
    }

    public void setRetcode(int retcode) {
        this.retcode = retcode;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getStream() {
        return stream;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }
}
