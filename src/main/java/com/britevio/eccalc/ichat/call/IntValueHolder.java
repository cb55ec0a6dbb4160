/*
 * Immutable wrapper around a single int value.
 */
package com.britevio.eccalc.ichat.call;

public class IntValueHolder {

    public final int value;

    public IntValueHolder(int value) {
        this.value = value;
    }
}
