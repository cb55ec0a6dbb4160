/*
 * Wraps one event String, fixed at construction in a public final field.
 */
package com.britevio.eccalc.ichat.bean;

public class MessageEventVoicemeetresult {
    public final String event;
    public MessageEventVoicemeetresult(String event){
        this.event = event;
    }
}
