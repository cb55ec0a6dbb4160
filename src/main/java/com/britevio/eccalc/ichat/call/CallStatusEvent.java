/*
 * Immutable event that carries a single integer call status.
 */
package com.britevio.eccalc.ichat.call;

public class CallStatusEvent {
    public final int status;
    public CallStatusEvent(int status) {
        this.status = status;
    }

}
