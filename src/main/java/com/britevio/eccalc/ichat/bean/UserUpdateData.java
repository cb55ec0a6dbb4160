/*
 * Holds an update reply's version number, download URL, remark and force flag, with no logic.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * Reply of the app-update check.
 */
public class UserUpdateData {

    /**
     * versionNum is an int, 0 when the reply omits it.
     */
    private int versionNum;
    private String url;
    private String remark;
    /**
     * forceUpdating is false until set, so a missing flag reads as not forced.
     */
    private boolean forceUpdating;

    public int getVersionNum() {
        return versionNum;
    }

    public void setVersionNum(int versionNum) {
        this.versionNum = versionNum;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isForceUpdating() {
        return forceUpdating;
    }

    public void setForceUpdating(boolean forceUpdating) {
        this.forceUpdating = forceUpdating;
    }
}
