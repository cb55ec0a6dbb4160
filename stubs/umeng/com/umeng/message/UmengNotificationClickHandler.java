// Stand-in for the Umeng push SDK (not served on Maven Central):
// what a click on a push notification does, by the message's after_open: open the app, a URL,
// an activity, or the app's own custom action.
package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.umeng.message.entity.UMessage;

import java.util.Map;

public class UmengNotificationClickHandler {

    public void handleMessage(Context context, UMessage msg) {
        UTrack.getInstance(context).trackMsgClick(msg);
        String action = msg.after_open == null ? UMessage.NOTIFICATION_GO_APP : msg.after_open;
        if (UMessage.NOTIFICATION_GO_URL.equals(action)) {
            openUrl(context, msg);
        } else if (UMessage.NOTIFICATION_GO_ACTIVITY.equals(action)) {
            openActivity(context, msg);
        } else if (UMessage.NOTIFICATION_GO_CUSTOM.equals(action)) {
            dealWithCustomAction(context, msg);
        } else {
            launchApp(context, msg);
        }
    }

    public void launchApp(Context context, UMessage msg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        addExtras(intent, msg);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void openUrl(Context context, UMessage msg) {
        if (TextUtils.isEmpty(msg.url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void openActivity(Context context, UMessage msg) {
        if (TextUtils.isEmpty(msg.activity)) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(context, msg.activity);
        addExtras(intent, msg);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void dealWithCustomAction(Context context, UMessage msg) {
    }

    private static void addExtras(Intent intent, UMessage msg) {
        if (msg.extra != null) {
            for (Map.Entry<String, String> e : msg.extra.entrySet()) {
                intent.putExtra(e.getKey(), e.getValue());
            }
        }
    }
}
