/*
 * Records the most recent push event that PushCallbackRegistry delivers, so a test can read its
 * type and extras afterwards.
 */
package com.briribex.example;

import android.content.Context;
import android.content.Intent;

import com.briribex.common.jpushmsg.PushCallbackRegistry;
import com.briribex.common.jpushmsg.PushMessageCallback;
import com.briribex.common.jpushmsg.PushMessageType;

import java.util.Map;

/** An app's push handler: registered once, it keeps the last event EcJPushMsgReceiver hands on. */
public class PushExample implements PushMessageCallback {

    public PushMessageType lastType;
    public Map<String, Object> lastExtras;

    public static PushExample register(Context context) {
        PushExample example = new PushExample();
        // register must run before a push arrives, or the event reaches no callback held by this
        // object.
        PushCallbackRegistry.getInstance(context).setCallback(example);
        return example;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onPushEvent(Intent intent, PushMessageType type, Object callbackData) {
        lastType = type;
        // Extras arrive as an untyped object: a value that is not a Map fails this cast, while
        // null is stored as it is.
        lastExtras = (Map<String, Object>) callbackData;
    }
}
