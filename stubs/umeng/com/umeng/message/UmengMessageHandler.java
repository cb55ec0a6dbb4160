// Stand-in for the Umeng push SDK (not served on Maven Central):
// what happens to a message the push agent receives: a notification message is shown in the
// status bar (getNotification may give the app's own), a custom message goes to
// dealWithCustomMessage, which apps override.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
    static final String CHANNEL_ID = "upush_default";

    public void handleMessage(Context context, UMessage msg) {
        if (UMessage.DISPLAY_TYPE_CUSTOM.equals(msg.display_type)) {
            dealWithCustomMessage(context, msg);
        } else {
            dealWithNotificationMessage(context, msg);
        }
    }

    /** Shows the message in the status bar, unless the app is in the foreground and that is off. */
    public void dealWithNotificationMessage(Context context, UMessage msg) {
        PushAgent agent = PushAgent.getInstance(context);
        if (!agent.getNotificationOnForeground() && PushAgent.isAppInForeground(context)) {
            return;
        }
        Notification notification = getNotification(context, msg);
        if (notification == null) {
            notification = buildDefaultNotification(context, msg);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            agent.showNotification(manager, notification);
            UTrack.getInstance(context).trackMsgShow(msg);
        }
    }

    public void dealWithCustomMessage(Context context, UMessage msg) {
    }

    /** The app's own notification for a message, or null for the default one. */
    public Notification getNotification(Context context, UMessage msg) {
        return null;
    }

    /** The application icon as a bitmap, or null when it can't be decoded. */
    public Bitmap getLargeIcon(Context context, UMessage msg) {
        return BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
    }

    private Notification buildDefaultNotification(Context context, UMessage msg) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(msg.title)
                .setContentText(msg.text)
                .setTicker(msg.ticker)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
