/*
 * Wraps a single mutable int amount so it can travel as one object.
 */
package com.britevio.eccalc.ichat.events;

/**
 * 传递数据的实体类
 */
public class NumberHolder {
    public int amount;
    public NumberHolder(int amount) {
        this.amount = amount;
    }
}
