/*
 * Immutable event pairing an integer result code with a text message.
 */
package com.britevio.eccalc.ichat.call;

public class ResultEvent {
    public final int code;
    public final String message;
    public ResultEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
