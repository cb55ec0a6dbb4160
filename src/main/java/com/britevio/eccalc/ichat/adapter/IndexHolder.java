/*
 * Carries one immutable int index in a final public field.
 */
package com.britevio.eccalc.ichat.adapter;

public class IndexHolder {
    public final int index;

    public IndexHolder(int index) {
        this.index = index;
    }
}
