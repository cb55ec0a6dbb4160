/*
 * Wraps one int that is set at construction and exposed only through a getter, so it cannot change
 * afterwards.
 */
package com.britevio.eccalc.ichat.events;

/**
 * 传递数据的实体类
 */
public class ValueHolder {
    private int value;
    public ValueHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
