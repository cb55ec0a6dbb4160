/*
 * Carries one immutable string name in a final public field.
 */
package com.britevio.eccalc.ichat.adapter;

public class NameHolder {
    public final String name;

    public NameHolder(String name) {
        this.name = name;
    }
}
