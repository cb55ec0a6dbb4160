/*
 * Immutable event that carries a single text string.
 */
package com.britevio.eccalc.ichat.call;

public class TextEvent {
    public final String text;
    public TextEvent(String text) {
        this.text = text;
    }
}
