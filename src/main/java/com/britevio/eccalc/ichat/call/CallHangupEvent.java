package com.britevio.eccalc.ichat.call;

/**
 * Posted when the user hangs up a meeting: type the hang-up code, voiceJid the meeting.
 */
public class CallHangupEvent {
    public final int type;
    public final String voiceJid;

    public CallHangupEvent(int type, String voiceJid) {
        this.type = type;
        this.voiceJid = voiceJid;
    }
}
