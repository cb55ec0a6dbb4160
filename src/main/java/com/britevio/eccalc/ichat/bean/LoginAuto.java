/*
 * Holds server endpoints and status values as plain fields with getters and setters. There are no
 * checks and no defaults beyond Java's: the Strings start null and the two ints start at 0. Unlike
 * ApplyLiveBean, it is not Serializable.
 */
package com.britevio.eccalc.ichat.bean;

public class LoginAuto {
    /**
     * Each endpoint is stored as a host and port pair of Strings, for api, meet, oss, sp and xmpp.
     * A caller building an address must join or parse the pair itself, and Integer.parseInt on a
     * null or non-numeric port throws NumberFormatException.
     */
    private String apiHost;
    private String apiPort;
    private String meetHost;
    private String meetPort;
    private String ossHost;
    private String ossPort;
    private String spHost;
    private String spPort;
    /**
     * tokenExists and serialStatus are ints rather than booleans, so they can hold any value, and
     * nothing here limits them.
     */
    private int tokenExists;
    private int serialStatus;
    /**
     * xmppDomain is kept apart from xmppHost; the two are set independently, and nothing here
     * derives one from the other.
     */
    private String xmppDomain;
    private String xmppHost;
    private String xmppPort;
    private String avatarUrl;

    public String getApiHost() {
        return apiHost;
    }

    public void setApiHost(String apiHost) {
        this.apiHost = apiHost;
    }

    public String getApiPort() {
        return apiPort;
    }

    public void setApiPort(String apiPort) {
        this.apiPort = apiPort;
    }

    public String getMeetHost() {
        return meetHost;
    }

    public void setMeetHost(String meetHost) {
        this.meetHost = meetHost;
    }

    public String getMeetPort() {
        return meetPort;
    }

    public void setMeetPort(String meetPort) {
        this.meetPort = meetPort;
    }

    public String getOssHost() {
        return ossHost;
    }

    public void setOssHost(String ossHost) {
        this.ossHost = ossHost;
    }

    public String getOssPort() {
        return ossPort;
    }

    public void setOssPort(String ossPort) {
        this.ossPort = ossPort;
    }

    public String getSpHost() {
        return spHost;
    }

    public void setSpHost(String spHost) {
        this.spHost = spHost;
    }

    public String getSpPort() {
        return spPort;
    }

    public void setSpPort(String spPort) {
        this.spPort = spPort;
    }

    public int getTokenExists() {
        return tokenExists;
    }

    public void setTokenExists(int tokenExists) {
        this.tokenExists = tokenExists;
    }

    public int getSerialStatus() {
        return serialStatus;
    }

    public void setSerialStatus(int serialStatus) {
        this.serialStatus = serialStatus;
    }

    public String getXmppDomain() {
        return xmppDomain;
    }

    public void setXmppDomain(String xmppDomain) {
        this.xmppDomain = xmppDomain;
    }

    public String getXmppHost() {
        return xmppHost;
    }

    public void setXmppHost(String xmppHost) {
        this.xmppHost = xmppHost;
    }

    public String getXmppPort() {
        return xmppPort;
    }

    public void setXmppPort(String xmppPort) {
        this.xmppPort = xmppPort;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
