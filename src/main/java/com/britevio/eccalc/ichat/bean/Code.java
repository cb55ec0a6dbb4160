package com.britevio.eccalc.ichat.bean;

/**
 * Reply of the SMS-code call.
 */
public class Code {

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
