package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.command.RemotePrefsHelper;

/**
 * Whether push delivery has been stopped (by the server or the app).
 */
public final class ServiceState {

    private static final String KEY_STOPPED = "service_stopped";

    private ServiceState() {
    }

    public static boolean isStopped(Context context) {
        return RemotePrefsHelper.getBoolean(context, KEY_STOPPED, false);
    }

    public static void setStopped(Context context, boolean stopped) {
        RemotePrefsHelper.putBoolean(context, KEY_STOPPED, stopped);
    }
}
