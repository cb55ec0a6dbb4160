/*
 * Holds the heartbeat reply with the same code and message fields as LiveBaseBean. It neither
 * extends that class nor is Serializable.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * Reply of the live-room heartbeat.
 */
public class HeartBeatBean {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
