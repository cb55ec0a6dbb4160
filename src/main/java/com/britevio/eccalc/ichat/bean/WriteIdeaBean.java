/*
 * Holds a success flag and a single data string.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * Reply of the publish-idea call.
 */
public class WriteIdeaBean {

    private boolean success;
    /**
     * data is a plain string, null until set.
     */
    private String data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
