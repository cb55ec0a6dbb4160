// Stand-in for the Umeng/agoo vendor push channels (not served on Maven Central):
// HuaWeiRegister opens the vendor channel only on a matching device (huawei|honor); there is no vendor service
// here, so it records whether the channel would be used and sends nothing.
package org.android.agoo.huawei;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class HuaWeiRegister {
    private static boolean registered;

    public static void register(Context context) {
        registered = context != null && Build.BRAND != null && Build.BRAND.toLowerCase().matches("huawei|honor");
        Log.i("HuaWeiRegister", "vendor channel " + (registered ? "chosen" : "not used on " + Build.BRAND));
    }

    public static boolean isRegistered() {
        return registered;
    }
}
