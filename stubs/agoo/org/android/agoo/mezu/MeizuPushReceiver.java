// Stand-in for the Umeng/agoo vendor push channels (not served on Maven Central):
// the receiver of the Meizu channel's broadcasts. A registration feedback broadcast gives
// onRegister the push id it carries.
package org.android.agoo.mezu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MeizuPushReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTER_FEEDBACK = "com.meizu.flyme.push.intent.REGISTER.FEEDBACK";
    public static final String EXTRA_PUSH_ID = "registerId";

    private static String pushId;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_REGISTER_FEEDBACK.equals(intent.getAction())) {
            onRegister(context, intent.getStringExtra(EXTRA_PUSH_ID));
        }
    }

    public void onRegister(Context context, String pushId) {
        MeizuPushReceiver.pushId = pushId;
    }

    public static String getPushId() {
        return pushId;
    }
}
