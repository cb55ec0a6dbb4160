package com.britevio.eccalc.ichat.bean;

/**
 * Reply of the follow/add-friend call: type tells what the relation became.
 */
public class AddAttentionResult {

    private int type;
    private String fromUserId;
    private String toUserId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }
}
