/*
 * Shared base reply that other reply types such as AddCommentBean extend. Its Serializable marker
 * passes down to every subclass.
 */
package com.britevio.eccalc.ichat.bean;

import java.io.Serializable;

/**
 * The envelope every API reply shares: resultCode 1 means success, resultMsg the server's message.
 */
public class BaseBean implements Serializable {

    private int resultCode;
    private String resultMsg;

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

    /**
     * Fixes the serialized form's version, so instances of this class and its subclasses stay
     * readable across builds.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Only the exact value 1 passes. A code the reply never set stays 0 and so reads as a failure.
     */
    public boolean isOk() {
        return resultCode == 1;
    }
}
