/*
 * Immutable event that carries an action string, posted through EventBus to ask other screens to
 * refresh.
 */
package com.britevio.eccalc.ichat.adapter;

/**
 * 通过 EventBus 发送的刷新事件
 */
public class RefreshEvent {

    public final String action;

    public RefreshEvent(String action) {
        this.action = action;
    }

}
