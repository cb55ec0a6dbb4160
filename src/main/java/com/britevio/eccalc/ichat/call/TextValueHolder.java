/*
 * Immutable wrapper around a single String.
 */
package com.britevio.eccalc.ichat.call;

public class TextValueHolder {

    public final String text;

    public TextValueHolder(String text) {
        this.text = text;
    }
}
