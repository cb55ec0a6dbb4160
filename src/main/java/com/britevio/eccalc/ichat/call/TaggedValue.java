/*
 * Read-only pairing of any object with a string tag, both fixed at construction.
 */
package com.britevio.eccalc.ichat.call;

public class TaggedValue {

    private Object value;
    private String tag;

    public TaggedValue(Object value, String tag) {
        this.value = value;
        this.tag = tag;
    }

    public Object getValue() {
        return value;
    }

    public String getTag() {
        return tag;
    }
}
