// Stand-in for the Umeng/agoo vendor push channels (not served on Maven Central):
// MiPushRegistar opens the vendor channel only on a matching device (xiaomi|redmi); there is no vendor service
// here, so it records whether the channel would be used and sends nothing.
package org.android.agoo.xiaomi;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class MiPushRegistar {
    private static boolean registered;

    public static void register(Context context, String appId, String appKey) {
        registered = context != null && appId != null && appKey != null
                && Build.BRAND != null && Build.BRAND.toLowerCase().matches("xiaomi|redmi");
        Log.i("MiPushRegistar", "vendor channel " + (registered ? "chosen" : "not used on " + Build.BRAND));
    }

    public static boolean isRegistered() {
        return registered;
    }
}
