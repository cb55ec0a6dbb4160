/*
 * Plain mutable holder for one configuration entry: every field has a getter and a setter with no
 * checks or logic. A reader calls only the setters its section needs, so any other text field
 * stays null. Through BaseBean it is Serializable, and its toString gives the JSON form that
 * JsonUtil produces.
 */
package com.briribex.data.bean;

/**
 * One entry of res/raw/config.xml (see ServerConfig): a server, a link head, a share account, the
 * database settings and so on. Each section fills only its own fields.
 */
public class Server extends BaseBean {

    /**
     * Kept fixed so Java serialization does not derive an id from the field list; a field added
     * later keeps older serialized entries readable, with the new field read back as null or 0.
     */
    private static final long serialVersionUID = 1L;

    private String host;
    /**
     * The only numeric field: an entry that never sets it reads 0, not null, so a port of 0 cannot
     * be told apart from a missing one.
     */
    private int port;
    private String type;
    private String className;
    private String urlhead;
    private String shapeBgResName;
    /**
     * Held as text, like the other shape fields; anyone who needs a number must parse it and
     * handle null or non-numeric text.
     */
    private String shapeRadius;
    private String shapeType;
    private String dbname;
    private String appflag;
    private String logdir;
    private String splitSign;
    private String msgsplit;
    /**
     * Also kept as text rather than a number, so readers parse it themselves and must cope with
     * null when the entry lacks it.
     */
    private String kxhearttime;
    private String kxheartcmdid;
    private String appid;
    private String scope;
    private String redirecturl;
    private String parterid;
    private String sign;
    private String secret;
    private String channleid;
    private String channlefirst;

    public String getHost() {
        return host;
    }

    /**
     * Setters store exactly what they are given, null and empty strings included; nothing here
     * trims or validates.
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Returns 0 until setPort is called, since an int field starts there.
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getUrlhead() {
        return urlhead;
    }

    /**
     * Stored as given; no trailing slash is added or removed here.
     */
    public void setUrlhead(String urlhead) {
        this.urlhead = urlhead;
    }

    public String getShapeBgResName() {
        return shapeBgResName;
    }

    public void setShapeBgResName(String shapeBgResName) {
        this.shapeBgResName = shapeBgResName;
    }

    public String getShapeRadius() {
        return shapeRadius;
    }

    public void setShapeRadius(String shapeRadius) {
        this.shapeRadius = shapeRadius;
    }

    public String getShapeType() {
        return shapeType;
    }

    public void setShapeType(String shapeType) {
        this.shapeType = shapeType;
    }

    public String getDbname() {
        return dbname;
    }

    public void setDbname(String dbname) {
        this.dbname = dbname;
    }

    public String getAppflag() {
        return appflag;
    }

    public void setAppflag(String appflag) {
        this.appflag = appflag;
    }

    public String getLogdir() {
        return logdir;
    }

    public void setLogdir(String logdir) {
        this.logdir = logdir;
    }

    public String getSplitSign() {
        return splitSign;
    }

    public void setSplitSign(String splitSign) {
        this.splitSign = splitSign;
    }

    public String getMsgsplit() {
        return msgsplit;
    }

    public void setMsgsplit(String msgsplit) {
        this.msgsplit = msgsplit;
    }

    public String getKxhearttime() {
        return kxhearttime;
    }

    public void setKxhearttime(String kxhearttime) {
        this.kxhearttime = kxhearttime;
    }

    public String getKxheartcmdid() {
        return kxheartcmdid;
    }

    public void setKxheartcmdid(String kxheartcmdid) {
        this.kxheartcmdid = kxheartcmdid;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getRedirecturl() {
        return redirecturl;
    }

    public void setRedirecturl(String redirecturl) {
        this.redirecturl = redirecturl;
    }

    public String getParterid() {
        return parterid;
    }

    public void setParterid(String parterid) {
        this.parterid = parterid;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getChannleid() {
        return channleid;
    }

    public void setChannleid(String channleid) {
        this.channleid = channleid;
    }

    public String getChannlefirst() {
        return channlefirst;
    }

    public void setChannlefirst(String channlefirst) {
        this.channlefirst = channlefirst;
    }
}
