/*
 * Reads the app key and channel from the manifest's meta-data, builds identity strings for
 * reports, hashes text for secrets and signatures, and posts notifications. showNotification turns
 * a PushMessage into a notification posted under an id derived from its msgId, then broadcasts
 * that id and the extras to the app's own package. The helpers keep no state: each call reads the
 * package manager, preferences or Build fields afresh.
 */
package cn.jpush.android.http;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.PushMessage;

import java.security.MessageDigest;

/**
 * The app's identity as the push library reports it, and delivery of notifications.
 */
public final class PushSender {

    private static final String CHANNEL_ID = "jpush_default";

    private PushSender() {
    }

    /**
     * Reads meta-data on every call. Any lookup failure, a missing bundle or a missing key gives
     * null, and non-string values are turned into text with String.valueOf.
     */
    private static String metaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null && meta.get(name) != null) {
                return String.valueOf(meta.get(name));
            }
        } catch (Exception e) {
            // no meta-data
        }
        return null;
    }

    /** The manifest's meta-data JPUSH_APPKEY, else defaultValue. */
    public static String getAppKey(Context context, String defaultValue) {
        String value = metaData(context, "JPUSH_APPKEY");
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    /** The user id the app registered (preference "user_id"), else defaultValue. */
    public static String getUserId(Context context, String defaultValue) {
        // Read from this process's own preferences file, not from the push service's store.
        return PreferenceHelper.getString(context, "user_id", defaultValue);
    }

    /** The manifest's meta-data JPUSH_CHANNEL, else defaultValue. */
    public static String getExtraInfo(Context context, String defaultValue) {
        String value = metaData(context, "JPUSH_CHANNEL");
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    /** MD5 of the text as 32 lower-case hex digits ("" for null). */
    public static String digest(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each byte becomes two hex digits, high nibble first, and masking with 0xf drops
                // the sign, so byte -1 (0xff) gives "ff". The 16 digest bytes give 32 characters.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // A digest or encoding failure also yields "", the same as null input.
            return "";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A missing connectivity service, no active network, or no permission to read it all
            // count as not connected.
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return false;
        }
    }

    /** The client description sent with reports. */
    public static String getClientInfo(Context context) {
        // Values are not URL-encoded. For example, SDK 33 and package com.example.app with no app
        // key give "platform=a&os=33&pkg=com.example.app&appkey=".
        return "platform=a&os=" + Build.VERSION.SDK_INT + "&pkg=" + context.getPackageName()
                + "&appkey=" + getAppKey(context, "");
    }

    /** The device maker. */
    public static String getDeviceInfo(Context context) {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    /**
     * Shows the message as a notification and tells the app's receivers
     * (JPushInterface.ACTION_NOTIFICATION_RECEIVED).
     */
    public static void showNotification(Context context, PushMessage message) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // The conditional is typed long, so a msgId hash widens and casts back unchanged, while
        // the current millis are cut to their low 32 bits. Equal msgIds share one id, so a
        // repeated message replaces the shown notification.
        int id = (int) (message.msgId == null ? System.currentTimeMillis() : message.msgId.hashCode());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 a notification needs a channel. Creating it again with the same id on
            // every message does not add a second channel.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle(message.notificationTitle)
                .setContentText(message.notificationContent)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true);
        nm.notify(id, builder.build());

        // The broadcast reaches only this package and carries the package as a category. Passing
        // the same id lets receivers refer to the posted notification.
        Intent intent = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, id);
        intent.putExtra(JPushInterface.EXTRA_EXTRA, message.extra == null ? "" : message.extra);
        context.sendBroadcast(intent);
    }
}
