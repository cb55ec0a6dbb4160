/*
 * Base reply of the live-room service, extended by types such as AddPusherBean and LiveLoginBean.
 * It has no helper like BaseBean.isOk, so callers test code themselves.
 */
package com.britevio.eccalc.ichat.bean;

import java.io.Serializable;

/**
 * The envelope of the live-room service's replies: code 0 is success.
 */
public class LiveBaseBean implements Serializable {

    /**
     * 0 means success here, unlike BaseBean where success is 1. The two envelopes must not be
     * checked with the same test.
     */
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

    /**
     * Fixes the serialized form for this class and the subclasses that inherit Serializable from
     * it.
     */
    private static final long serialVersionUID = 1L;
}
