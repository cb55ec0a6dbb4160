/*
 * Wraps a single mutable String so it can travel as one object.
 */
package com.britevio.eccalc.ichat.events;

/**
 * 传递数据的实体类
 */
public class StringHolder {
    public String text;
    public StringHolder(String text) {
        this.text = text;
    }
}
