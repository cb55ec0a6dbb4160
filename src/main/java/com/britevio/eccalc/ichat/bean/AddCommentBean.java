package com.britevio.eccalc.ichat.bean;

/**
 * Reply of the add-comment call: data is the new comment's id.
 */
public class AddCommentBean extends BaseBean {

    private String data;
    private long currentTime;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }
}
