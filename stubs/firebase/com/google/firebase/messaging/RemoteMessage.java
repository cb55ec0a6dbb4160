// Stand-in for Firebase (Google Maven only, not on Maven Central): a received message: sender, data
// key/values and an optional notification part, read from the extras it arrived with
// ("from", "google.message_id", "gcm.notification.title", "gcm.notification.body", the rest data).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final String from;
    private final String messageId;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        Bundle b = extras == null ? new Bundle() : extras;
        from = b.getString("from");
        messageId = b.getString("google.message_id");
        String title = b.getString("gcm.notification.title");
        String body = b.getString("gcm.notification.body");
        notification = (title != null || body != null) ? new Notification(title, body) : null;
        // Keys other than "from" and the "google."/"gcm." ones become data, with any value turned
        // to text by toString; the Firebase class also drops "message_type" and "collapse_key" and
        // keeps only String values.
        for (String key : b.keySet()) {
            if (key.equals("from") || key.startsWith("google.") || key.startsWith("gcm.")) {
                continue;
            }
            Object v = b.get(key);
            if (v != null) {
                data.put(key, v.toString());
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    public Notification getNotification() {
        return notification;
    }
}
