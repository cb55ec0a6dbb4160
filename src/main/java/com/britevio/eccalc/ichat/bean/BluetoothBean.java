/*
 * Holds the values for a Bluetooth key operation as String fields plus one int, each behind a
 * getter and setter that store and return the value unchanged. Unlike ApplyLiveBean or LiveData,
 * it does not implement Serializable, so it cannot be passed to ObjectOutputStream or to an Intent
 * as a Serializable extra as it stands. Every String field starts null and type starts at 0 until
 * set.
 */
package com.britevio.eccalc.ichat.bean;

public class BluetoothBean {
    /**
     * deleteIndex, fingerIndex and the key-number fields are Strings, not numbers, so any numeric
     * use needs parsing by the caller, and no setter checks their format.
     */
    private String deleteIndex;
    private String fingerIndex;
    private String delkeynumber;
    /**
     * The new* fields sit beside virtualkey, originalkey and keyNumber further down. No setter
     * copies one group into the other, so each group must be set on its own.
     */
    private String newvirtualkey;
    private String neworiginalkey;
    private String newKeyNumber;
    private String newKeyType;
    /**
     * startTime, endTime and curTime are free-form Strings; nothing here compares them or checks
     * that startTime comes before endTime.
     */
    private String startTime;
    private String endTime;
    private String password;
    /**
     * type is the only int field, so it reads 0 when never set.
     */
    private int type;
    private String virtualkey;
    private String originalkey;
    private String curTime;
    private String keyNumber;
    private String deviceName;

    public String getDeleteIndex() {
        return deleteIndex;
    }

    public void setDeleteIndex(String deleteIndex) {
        this.deleteIndex = deleteIndex;
    }

    public String getFingerIndex() {
        return fingerIndex;
    }

    public void setFingerIndex(String fingerIndex) {
        this.fingerIndex = fingerIndex;
    }

    public String getDelkeynumber() {
        return delkeynumber;
    }

    public void setDelkeynumber(String delkeynumber) {
        this.delkeynumber = delkeynumber;
    }

    public String getNewvirtualkey() {
        return newvirtualkey;
    }

    public void setNewvirtualkey(String newvirtualkey) {
        this.newvirtualkey = newvirtualkey;
    }

    public String getNeworiginalkey() {
        return neworiginalkey;
    }

    public void setNeworiginalkey(String neworiginalkey) {
        this.neworiginalkey = neworiginalkey;
    }

    public String getNewKeyNumber() {
        return newKeyNumber;
    }

    public void setNewKeyNumber(String newKeyNumber) {
        this.newKeyNumber = newKeyNumber;
    }

    public String getNewKeyType() {
        return newKeyType;
    }

    public void setNewKeyType(String newKeyType) {
        this.newKeyType = newKeyType;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getVirtualkey() {
        return virtualkey;
    }

    public void setVirtualkey(String virtualkey) {
        this.virtualkey = virtualkey;
    }

    public String getOriginalkey() {
        return originalkey;
    }

    public void setOriginalkey(String originalkey) {
        this.originalkey = originalkey;
    }

    public String getCurTime() {
        return curTime;
    }

    public void setCurTime(String curTime) {
        this.curTime = curTime;
    }

    public String getKeyNumber() {
        return keyNumber;
    }

    public void setKeyNumber(String keyNumber) {
        this.keyNumber = keyNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
