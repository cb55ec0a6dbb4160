/*
 * Carries one immutable boolean enabled flag in a final field.
 */
package com.britevio.eccalc.ichat.adapter;

public class FlagHolder {
    public final boolean enabled;

    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }
}
