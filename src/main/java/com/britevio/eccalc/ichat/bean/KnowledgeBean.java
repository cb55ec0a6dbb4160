/*
 * Wraps a result that holds a time value, a list of KnowledgeItemBean items and result fields,
 * each with plain accessors. getData returns the stored list itself, so changes made through it
 * affect this bean, and it is null until setData is called.
 */
package com.britevio.eccalc.ichat.bean;

import java.io.Serializable;
import java.util.List;

public class KnowledgeBean implements Serializable {

    private long currentTime;
    private List<KnowledgeItemBean> data;
    private int resultCode;
    /**
     * resultSuccess is a String kept apart from the boolean success, and no setter keeps the two
     * consistent.
     */
    private String resultSuccess;
    private boolean success;

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public List<KnowledgeItemBean> getData() {
        return data;
    }

    public void setData(List<KnowledgeItemBean> data) {
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultSuccess() {
        return resultSuccess;
    }

    public void setResultSuccess(String resultSuccess) {
        this.resultSuccess = resultSuccess;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

}
