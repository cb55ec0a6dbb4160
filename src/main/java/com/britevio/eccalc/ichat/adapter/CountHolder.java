/*
 * Carries one immutable int count in a final public field.
 */
package com.britevio.eccalc.ichat.adapter;

public class CountHolder {
    public final int count;

    public CountHolder(int count) {
        this.count = count;
    }
}
