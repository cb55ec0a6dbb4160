/*
 * Immutable event pairing an integer error code with a text message.
 */
package com.britevio.eccalc.ichat.call;

public class ErrorEvent {
    public final int code;
    public final String message;
    public ErrorEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
