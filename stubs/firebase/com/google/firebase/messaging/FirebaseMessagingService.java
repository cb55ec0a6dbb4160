// Stand-in for Firebase (Google Maven only, not on Maven Central): the service messages arrive at.
// Started with a message's extras (action com.google.firebase.MESSAGING_EVENT), it hands them to
// onMessageReceived on its own worker thread, as the real service does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || intent.getExtras() == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final RemoteMessage message = new RemoteMessage(intent.getExtras());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(message);
                } finally {
                    stopSelf(startId);
                }
            }
        }, "FirebaseMessaging").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
