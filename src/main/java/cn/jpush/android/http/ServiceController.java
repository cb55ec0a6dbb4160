package cn.jpush.android.http;

import android.content.Context;

import cn.jpush.android.JPushConfig;
import cn.jpush.android.command.LocalStatusFallback;

/**
 * Resets the push session when the server asks for it: the session is dropped and the next
 * connection logs in again.
 */
public final class ServiceController {

    private ServiceController() {
    }

    public static void reset(Context context) {
        JPushConfig.resetSession();
        LocalStatusFallback.reset();
        cn.jpush.android.service.PushState.connectionId.set(0);
        cn.jpush.android.service.PushState.busy.set(false);
    }
}
