/*
 * Holds a company id and creation time with accessors only; unlike the circle and message beans it
 * is not Serializable.
 */
package com.britevio.eccalc.ichat.bean.company;

/**
 * A company the user belongs to.
 */
public class Companys {

    private String id;
    private long createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
