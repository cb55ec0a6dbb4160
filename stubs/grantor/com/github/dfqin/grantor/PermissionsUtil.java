// Stand-in for the grantor runtime-permission library (not served on Maven Central): checks
// permissions with Context.checkSelfPermission and asks for missing ones through Android's
// requestPermissions, from a see-through PermissionActivity that reports the answer to the
// listener. With showTip, a denial first offers the app's settings page (TipInfo texts).
package com.github.dfqin.grantor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PermissionsUtil {

    static final String EXTRA_PERMISSIONS = "grantor_permissions";
    static final String EXTRA_KEY = "grantor_key";
    static final String EXTRA_SHOW_TIP = "grantor_show_tip";
    static final String EXTRA_TIP = "grantor_tip";

    private static final Map<String, PermissionListener> LISTENERS = new HashMap<>();

    public static class TipInfo implements Serializable {
        final String title;
        final String content;
        final String cancel;
        final String ensure;

        public TipInfo(String title, String content, String cancel, String ensure) {
            this.title = title;
            this.content = content;
            this.cancel = cancel;
            this.ensure = ensure;
        }
    }

    public static boolean hasPermission(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        for (String p : permissions) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermission(Context context, PermissionListener listener, String[] permissions,
                                         boolean showTip, TipInfo tip) {
        if (listener == null) {
            return;
        }
        if (hasPermission(context, permissions)) {
            listener.permissionGranted(permissions);
            return;
        }
        String key = String.valueOf(System.nanoTime());
        synchronized (LISTENERS) {
            LISTENERS.put(key, listener);
        }
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_KEY, key);
        intent.putExtra(EXTRA_SHOW_TIP, showTip);
        intent.putExtra(EXTRA_TIP, tip);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    static PermissionListener takeListener(String key) {
        synchronized (LISTENERS) {
            return LISTENERS.remove(key);
        }
    }
}
