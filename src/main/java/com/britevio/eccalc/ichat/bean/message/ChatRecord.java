/*
 * Holds one history entry with its message body, raw message text, sender resource, timestamp and
 * deleted flag, as plain accessors with no parsing.
 */
package com.britevio.eccalc.ichat.bean.message;

/**
 * One stored XMPP message returned by the history call: body is the message JSON, message the raw
 * stanza.
 */
public class ChatRecord {

    /**
     * Can be passed to new ChatMessage(body), which leaves every field unset when the text is not
     * a JSON object.
     */
    private String body;
    private String message;
    private String sender_resource;
    /**
     * Kept as a long as sent; no unit is applied here.
     */
    private long ts;
    private int deleted;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSender_resource() {
        return sender_resource;
    }

    public void setSender_resource(String sender_resource) {
        this.sender_resource = sender_resource;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }
}
