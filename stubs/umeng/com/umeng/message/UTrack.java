// Stand-in for the Umeng push SDK (not served on Maven Central):
// records what happened to push messages (shown, clicked, dismissed) and keeps aliases, locally.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shown and clicked message ids and aliases live only in memory and are lost when the process
 * ends, while the Umeng SDK reports these events to its service.
 */
public class UTrack {
    /** Result of an alias call. */
    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }

    private static UTrack instance;
    private final List<String> clicked = new ArrayList<>();
    private final List<String> shown = new ArrayList<>();
    private final Map<String, String> aliases = new HashMap<>();

    private UTrack(Context context) {
    }

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack(context);
        }
        return instance;
    }

    public synchronized void trackMsgClick(UMessage msg) {
        if (msg != null) {
            clicked.add(msg.msg_id);
        }
    }

    public synchronized void trackMsgShow(UMessage msg) {
        if (msg != null) {
            shown.add(msg.msg_id);
        }
    }

    public synchronized List<String> getClickedMessageIds() {
        return Collections.unmodifiableList(new ArrayList<>(clicked));
    }

    public synchronized List<String> getShownMessageIds() {
        return Collections.unmodifiableList(new ArrayList<>(shown));
    }

    synchronized boolean putAlias(String type, String alias) {
        if (type == null || alias == null || alias.isEmpty()) {
            return false;
        }
        aliases.put(type, alias);
        return true;
    }

    public synchronized String getAlias(String type) {
        return aliases.get(type);
    }
}
