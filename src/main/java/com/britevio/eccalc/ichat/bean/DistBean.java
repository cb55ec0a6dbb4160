/*
 * Holds three values: returncode as a String, lastversion as an int and lasturl as a String. Each
 * sits behind a plain getter and setter with no checks, and lastversion reads 0 if never set.
 */
package com.britevio.eccalc.ichat.bean;

import java.io.Serializable;

public class DistBean implements Serializable {
    private String returncode;
    private int lastversion;
    private String lasturl;

    public String getReturncode() {
        return returncode;
    }

    public void setReturncode(String returncode) {
        this.returncode = returncode;
    }

    public int getLastversion() {
        return lastversion;
    }

    public void setLastversion(int lastversion) {
        this.lastversion = lastversion;
    }

    public String getLasturl() {
        return lasturl;
    }

    public void setLasturl(String lasturl) {
        this.lasturl = lasturl;
    }
}
