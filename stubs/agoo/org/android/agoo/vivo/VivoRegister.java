// Stand-in for the Umeng/agoo vendor push channels (not served on Maven Central):
// VivoRegister opens the vendor channel only on a matching device (vivo); there is no vendor service
// here, so it records whether the channel would be used and sends nothing.
package org.android.agoo.vivo;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class VivoRegister {
    private static boolean registered;

    public static void register(Context context) {
        registered = context != null && Build.BRAND != null && Build.BRAND.toLowerCase().matches("vivo");
        Log.i("VivoRegister", "vendor channel " + (registered ? "chosen" : "not used on " + Build.BRAND));
    }

    public static boolean isRegistered() {
        return registered;
    }
}
