/*
 * Holds the fields of one live session as plain properties, each with a getter and setter that
 * store the value as given, with no validation and no derived values. The class declares no
 * serialVersionUID, so its version id is computed from the class structure. Changing the set of
 * fields therefore breaks reading back any copy serialized under the earlier shape.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * Serializable like ApplyLiveBean (screens pass it, as MyLiveBean, as an extra), but it has
 * homehref instead of headdata and coverdata, so the two beans cannot be swapped for one another.
 */
public class LiveData implements java.io.Serializable {

    /**
     * authorhead, authorname and coverurl are Strings that start null, and their getters return
     * null until the matching setter runs, so callers must handle that case.
     */
    private String authorhead;
    private int authorid;
    /**
     * booked and booknum are independent ints; no setter updates one when the other changes.
     */
    private String authorname;
    private int booked;
    private int booknum;
    private String coverurl;
    /**
     * fireDatetime, firedate and firetime are three separate Strings, and prettydate and
     * prettytime are two more. None is computed from another, so each must be set on its own.
     */
    private String fireDatetime;
    private String firedate;
    private String firetime;
    private String homehref;
    private int id;
    private String livedomain;
    private String marquee;
    private String playurl;
    /**
     * pptpos is an int and pptright a boolean, so they read 0 and false when never set.
     */
    private int pptpos;
    private boolean pptright;
    private String prettydate;
    private String prettytime;
    private int pushhome;
    private String pushstream;
    private String pushurl;
    /**
     * retcode and success sit side by side with no link between them, so a reader has to decide
     * which one to check.
     */
    private int retcode;
    private int state;
    private String stream;
    private boolean success;
    private String summary;
    private String title;
    /**
     * userid is a String here, while authorid stays an int and ApplyLiveBean keeps userid as an
     * int. Moving a user id between these beans needs String.valueOf or Integer.parseInt, and
     * parseInt throws NumberFormatException on a non-numeric or null value.
     */
    private String userid;

    public String getAuthorname() {
        return authorname;
    }

    public void setAuthorname(String authorname) {
        this.authorname = authorname;
    }

    /**
     * The getters and setters are not in field order; that order has no effect on serialization,
     * which follows the fields.
     */
    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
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

    public String getHomehref() {
        return homehref;
    }

    public void setHomehref(String homehref) {
        this.homehref = homehref;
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
}
