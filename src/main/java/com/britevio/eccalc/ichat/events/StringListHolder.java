/*
 * Wraps a mutable reference to a list of strings so it can travel as one object.
 */
package com.britevio.eccalc.ichat.events;

import java.util.List;

/**
 * 传递数据的实体类
 */
public class StringListHolder {
    public List<String> items;
    public StringListHolder(List<String> items) {
        this.items = items;
    }
}
