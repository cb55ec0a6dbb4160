/*
 * Holds one private text string, readable only through getText.
 */
package com.britevio.eccalc.ichat.adapter;

public class TextHolder {
    private String text;

    public String getText() {
        return text;
    }
}
