/*
 * Carries one immutable string label in a final public field.
 */
package com.britevio.eccalc.ichat.adapter;

public class LabelHolder {
    public final String label;

    public LabelHolder(String label) {
        this.label = label;
    }
}
