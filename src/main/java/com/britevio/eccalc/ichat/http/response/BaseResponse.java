/*
 * Holds the status code and message carried by every server response, while subclasses add the
 * payload.
 */
package com.britevio.eccalc.ichat.http.response;

import com.alibaba.fastjson.JSON;

public class BaseResponse {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String  getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        // Renders the whole object through fastjson's JSON.toJSON and returns that value's text.
        return JSON.toJSON(this).toString();
    }
}
