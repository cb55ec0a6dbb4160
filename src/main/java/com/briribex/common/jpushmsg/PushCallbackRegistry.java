/*
 * Holds one PushMessageCallback in a lazily created singleton; the receiver reads it on each
 * broadcast and setCallback replaces any earlier one.
 */
package com.briribex.common.jpushmsg;

import android.content.Context;

/**
 * 消息回调处理接口注册器;
 */
public class PushCallbackRegistry {

    private static PushCallbackRegistry instance;

    private Context context;

    private PushMessageCallback callback;

    public PushCallbackRegistry(Context context) {

        this.context = context;

    }

    public static PushCallbackRegistry getInstance(Context context) {

        if (instance == null) {
            // Only the context from the first call is kept; later calls return the same instance
            // and ignore their argument.
            instance = new PushCallbackRegistry(context);
        }
        return instance;
    }

    public PushMessageCallback getCallback() {
        return callback;
    }

    /** The app's handler of push events (null: none, the receiver only logs). */
    public void setCallback(PushMessageCallback callback) {
        this.callback = callback;
    }
}
