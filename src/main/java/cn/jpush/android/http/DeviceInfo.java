package cn.jpush.android.http;

import android.os.Build;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    /** Maker, model and Android version of this device, e.g. "Google,Pixel 7,35". */
    public static String getInfo() {
        return Build.MANUFACTURER + "," + Build.MODEL + "," + Build.VERSION.SDK_INT;
    }
}
