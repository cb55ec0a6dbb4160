/*
 * A signalling envelope that toString turns into JSON with Gson, which reads the private fields
 * directly.
 */
package com.britevio.eccalc.ichat.ui.audiocall;

import com.google.gson.Gson;

public class SignalMessage {
    private String from;
    private String to;
    private String content;
    private String fromId;
    private String toId;

    /**
     * fromId and toId stay null here, and fromId has no setter. Gson leaves out null fields by
     * default, so those keys are absent from the JSON unless set.
     */
    public SignalMessage(String from, String to, String content) {
        this.from=from;
        this.to=to;
        this.content=content;
    }

    public String getFromId() {
        return fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
