/*
 * Holds the door-unlock reply with the same result fields as BaseBean, but it does not extend it.
 * It therefore has no isOk, and callers compare resultCode themselves.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * Reply of the door-unlock call.
 */
public class DoorUnlockBean {

    private int resultCode;
    private String resultMsg;
    private String data;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
