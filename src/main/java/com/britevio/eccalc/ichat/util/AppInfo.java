package com.britevio.eccalc.ichat.util;

import android.app.ActivityManager;
import android.content.Context;

import com.britevio.eccalc.ichat.MyApplication;

/**
 * The running app: its version name and the name of this process.
 */
public class AppInfo {

    public static String getAppVersionName() {
        return DeviceInfo.getVersionName(MyApplication.getAppContext());
    }

    /** The name of the process this code runs in (the package name in the main process). */
    public static String getCurrentProcessName() {
        Context context = MyApplication.getAppContext();
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }
}
