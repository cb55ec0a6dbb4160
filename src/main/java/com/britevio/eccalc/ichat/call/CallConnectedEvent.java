package com.britevio.eccalc.ichat.call;

/**
 * Posted when a meeting call is connected.
 */
public class CallConnectedEvent {
    public final String voiceJid;

    public CallConnectedEvent(String voiceJid) {
        this.voiceJid = voiceJid;
    }
}
