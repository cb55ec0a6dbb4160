/*
 * Adds an int merge_code and a String merge_msg to what the class inherits from LiveBaseBean, each
 * with a plain getter and setter; merge_code reads 0 until set.
 */
package com.britevio.eccalc.ichat.bean;

public class MergeStreamBean extends LiveBaseBean {

    private int merge_code;
    private String merge_msg;

    public int getMerge_code() {
        return merge_code;
    }

    public void setMerge_code(int merge_code) {
        this.merge_code = merge_code;
    }

    public String getMerge_msg() {
        return merge_msg;
    }

    public void setMerge_msg(String merge_msg) {
        this.merge_msg = merge_msg;
    }
}
