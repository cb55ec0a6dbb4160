// Stand-in for the Umeng push SDK (not served on Maven Central):
// the push agent. Registration gives a token made and kept on this device; a message handed to
// onMessageArrived (or a click handed to onNotificationClicked) goes to the app's handlers on
// the main thread. Nothing reaches the network.
package com.umeng.message;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.entity.UMessage;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.List;

public class PushAgent {
    private static final String PREFS_NAME = "umeng_push";
    private static final String KEY_TOKEN = "device_token";
    private static final int TOKEN_LENGTH = 44;
    private static final int FIRST_NOTIFICATION_ID = 0x5500;

    private static PushAgent instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Integer> shownIds = new ArrayDeque<>();
    private int nextNotificationId = FIRST_NOTIFICATION_ID;
    private int displayNotificationNumber;
    private boolean notificationOnForeground = true;
    private int notificationPlaySound;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler();

    private PushAgent(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** One agent per application (a new Application, as in a test run, gets a new agent). */
    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    /** How many of this agent's notifications stay in the status bar; 0 keeps all. */
    public void setDisplayNotificationNumber(int number) {
        displayNotificationNumber = Math.max(0, number);
    }

    public int getDisplayNotificationNumber() {
        return displayNotificationNumber;
    }

    public void setNotificaitonOnForeground(boolean show) {
        notificationOnForeground = show;
    }

    public boolean getNotificationOnForeground() {
        return notificationOnForeground;
    }

    public void setNotificationPlaySound(int mode) {
        notificationPlaySound = mode;
    }

    public int getNotificationPlaySound() {
        return notificationPlaySound;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    /**
     * Answers on the main thread: onSuccess with this device's token, or onFailure when
     * UMConfigure.init has not been given an app key.
     */
    public void register(final IUmengRegisterCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (TextUtils.isEmpty(UMConfigure.getAppKey())) {
                    callback.onFailure("-1", "appkey is empty: call UMConfigure.init first");
                } else {
                    callback.onSuccess(getRegistrationId());
                }
            }
        });
    }

    /** The token of this device, made on first use and kept in shared preferences. */
    public synchronized String getRegistrationId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder(TOKEN_LENGTH);
            for (int i = 0; i < TOKEN_LENGTH; i++) {
                sb.append(chars.charAt(random.nextInt(chars.length())));
            }
            token = sb.toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }

    /** Binds an alias of the given type to this device and answers on the main thread. */
    public void addAlias(final String alias, final String aliasType, final UTrack.ICallBack callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean ok = UTrack.getInstance(context).putAlias(aliasType, alias);
                if (callback != null) {
                    callback.onMessage(ok, ok ? "alias added" : "alias or type is empty");
                }
            }
        });
    }

    /** Hands a received message to the app's message handler on the main thread. */
    public void onMessageArrived(final UMessage msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                messageHandler.handleMessage(context, msg);
            }
        });
    }

    /** Hands a click on a message's notification to the app's click handler on the main thread. */
    public void onNotificationClicked(final UMessage msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notificationClickHandler.handleMessage(context, msg);
            }
        });
    }

    synchronized void showNotification(NotificationManager manager, Notification notification) {
        int id = nextNotificationId++;
        manager.notify(id, notification);
        shownIds.addLast(id);
        while (displayNotificationNumber > 0 && shownIds.size() > displayNotificationNumber) {
            manager.cancel(shownIds.removeFirst());
        }
    }

    static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == android.os.Process.myPid()) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
