/*
 * Immutable event that carries a single integer call type.
 */
package com.britevio.eccalc.ichat.call;

public class CallTypeEvent {
    public final int type;
    public CallTypeEvent(int type) {
        this.type = type;
    }
}
