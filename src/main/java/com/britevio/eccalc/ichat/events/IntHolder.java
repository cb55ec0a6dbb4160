/*
 * Wraps a single mutable int so it can travel as one object.
 */
package com.britevio.eccalc.ichat.events;

/**
 * 传递数据的实体类
 */
public class IntHolder {
    public int number;
    public IntHolder(int number) {
        this.number = number;
    }
}
