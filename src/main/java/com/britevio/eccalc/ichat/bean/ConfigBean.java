/*
 * Plain holder for the server settings, with no logic. versionCode is a String while minAppVersion
 * is an int, so comparing the two needs a parse by the caller.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * Server settings from configUrl (see AppConfig.saveConfig).
 */
public class ConfigBean {

    private String apiUrl;
    private String versionCode;
    private String versionName;
    /**
     * Stays 0 when the settings leave it out, so any version compared against it passes a
     * greater-or-equal test.
     */
    private int minAppVersion;
    /**
     * An int the class stores without checking its range.
     */
    private int mall;

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getMinAppVersion() {
        return minAppVersion;
    }

    public void setMinAppVersion(int minAppVersion) {
        this.minAppVersion = minAppVersion;
    }

    public int getMall() {
        return mall;
    }

    public void setMall(int mall) {
        this.mall = mall;
    }
}
