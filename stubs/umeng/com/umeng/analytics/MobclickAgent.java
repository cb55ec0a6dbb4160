// Stand-in for the Umeng analytics SDK (not served on Maven Central): errors are logged and the
// signed-in profile id is kept in memory; nothing is sent anywhere.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static volatile String profileId;

    public static void reportError(Context context, Throwable error) {
        Log.e(TAG, "reportError", error);
    }

    public static void reportError(Context context, String error) {
        Log.e(TAG, "reportError: " + error);
    }

    public static void onProfileSignIn(String userId) {
        profileId = userId;
    }

    public static void onProfileSignOff() {
        profileId = null;
    }

    public static String getProfileId() {
        return profileId;
    }
}
