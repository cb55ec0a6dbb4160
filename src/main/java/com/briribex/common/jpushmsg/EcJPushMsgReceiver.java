/*
 * Receives JPush broadcasts, flattens the intent's extras into a map, and hands that map to the
 * app's callback with a PushMessageType picked from the intent action. The callback is read from
 * the PushCallbackRegistry singleton on each broadcast, so one set with setCallback applies from
 * the next broadcast on. Each branch only logs and forwards; with no callback set, the broadcast
 * is just logged. Unknown actions are forwarded as Type_Default.
 */
package com.briribex.common.jpushmsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器: 将收到的 JPush 广播转交给已注册的回调处理。
 */

public class EcJPushMsgReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        
        // Extras are collected before the action is checked, so every branch, the default one
        // included, passes the same map as callbackData.
        Map<String, Object> extras = collectExtras(intent);
        
        // getInstance creates the registry on first use; the callback stays null until the app
        // calls setCallback.
        PushMessageCallback callback = PushCallbackRegistry.getInstance(context).getCallback();

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())){
        	
            Log.d("EcJPushMsg", "[EcJPushMsgReceiver] 接收Registration Id : " + bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID));
            if(callback != null){
                callback.onPushEvent(intent, PushMessageType.Type_RegistrationID, extras);
            }

        }else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
        	
            Log.d("EcJPushMsg", "[EcJPushMsgReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
            
            if(callback != null){
                callback.onPushEvent(intent, PushMessageType.Type_MessageReceived, extras);
            }
            
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
        	
            Log.d("EcJPushMsg", "[EcJPushMsgReceiver] 接收到推送下来的通知");
            
            // Bundle.getInt yields 0 when the notification id key is missing.
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            
            Log.d("EcJPushMsg", "[EcJPushMsgReceiver] 接收到推送下来的通知的ID: " + notifactionId);
            
            if(callback != null){
                callback.onPushEvent(intent, PushMessageType.Type_NotificationReceived, extras);
            }

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
        	
            Log.d("EcJPushMsg", "[EcJPushMsgReceiver] 用户点击打开了通知");
            
            if(callback != null){
                callback.onPushEvent(intent, PushMessageType.Type_NotificationOpened, extras);
            }
            
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
        	
            Log.d("EcJPushMsg", "[EcJPushMsgReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
            
            if(callback != null){
                callback.onPushEvent(intent, PushMessageType.Type_RichPushCallback, extras);
            }
            
        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
        	
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Log.w("EcJPushMsg", "[EcJPushMsgReceiver]" + intent.getAction() + " connected state change to "+connected);
            
            if(callback != null){
                callback.onPushEvent(intent, PushMessageType.Type_ConnectionChanged, extras);
            }
            
        } else {
            Log.d("EcJPushMsg", "[EcJPushMsgReceiver] Unhandled intent - " + intent.getAction());
            if(callback != null){
                callback.onPushEvent(intent, PushMessageType.Type_Default, extras);
            }
        }
        
    }

    /**
     * Builds the map passed as callbackData: the notification id stays an Integer, the connection
     * flag a Boolean, the JSON in EXTRA_EXTRA is unpacked into one entry per JSON key, and every
     * other key is read as a String. It also builds a text dump of the same pairs for one debug
     * log line. The intent is expected to carry an extras bundle, since keySet is called on it
     * directly.
     */
    private Map<String, Object> collectExtras(Intent intent) {
    	
        StringBuilder sb = new StringBuilder();
        Bundle bundle = intent.getExtras();
        Map<String, Object> extras = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
                extras.put(key, bundle.getInt(key));
            } else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
            	sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            	extras.put(key, bundle.getBoolean(key));
            }else if(key.equals(JPushInterface.EXTRA_EXTRA)) {
            	// An empty extra string adds no entry to the map.
            	if(bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
            		Log.i("EcJPushMsg", "This message has no Extra data");
            		continue;
            	}

                try {
                    // If the text does not parse, the constructor throws before any JSON key is
                    // added, so the map gets neither parsed keys nor the raw string.
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));

                    Iterator<String> it =  json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        // JSON keys share the map with bundle keys, so a JSON key named like a
                        // bundle key replaces it or is replaced, by iteration order; optString
                        // turns each value into text, e.g. {"n":5,"ok":true} gives n="5" and
                        // ok="true".
                        extras.put(myKey, json.optString(myKey));
                        sb.append("\nkey:" + key + ", value: [" + myKey + " - " +json.optString(myKey) + "]");
                    }

                } catch (JSONException e) {
                    Log.e("EcJPushMsg", "Get message extra JSON error!");
                }

            }else {
                // getString returns null for a value that is not a String, so such keys map to
                // null.
                extras.put(key, bundle.getString(key));
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }

        Log.d("EcJPushMsg", "[EcJPushMsgReceiver] onReceive - " + intent.getAction() + ", extras: " + sb.toString());
        
        return extras;
    }

}
