/*
 * Mutable wrapper whose public value can be replaced after construction.
 */
package com.britevio.eccalc.ichat.call;

public class ObjectValueHolder {

    public Object value;

    public ObjectValueHolder(Object value) {
        this.value = value;
    }
}
