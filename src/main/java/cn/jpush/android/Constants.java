package cn.jpush.android;

import android.content.Context;

import cn.jpush.android.http.PushSender;

/**
 * Process-wide values of the push library, set by init.
 */
public final class Constants {

    /** Category of the library's own broadcasts. */
    public static final String INTENT_CATEGORY = "cn.jpush.android.intent.category.SDK";

    /** The app's package: category of the broadcasts meant for the app. */
    public static String intentCategory;

    /** The app key from the manifest's meta-data JPUSH_APPKEY. */
    public static String appKey;

    /** The push service process's store; null until bound. */
    public static volatile RemoteStore remoteService;

    private Constants() {
    }

    public static void init(Context context) {
        intentCategory = context.getPackageName();
        appKey = PushSender.getAppKey(context, null);
        JPushConfig.init(context);
    }
}
