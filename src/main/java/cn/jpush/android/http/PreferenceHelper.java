/*
 * Each accessor opens the same private preferences file by name and reads or writes one typed key.
 * Writes use apply, so they reach memory at once and disk later without blocking the caller.
 */
package cn.jpush.android.http;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push library's settings in this process's own preferences file (used when the push
 * service's process can't be reached).
 */
public final class PreferenceHelper {

    /**
     * Changing this name starts from an empty store, since values saved under the old name are no
     * longer read.
     */
    private static final String NAME = "cn.jpush.preferences.v2";

    private PreferenceHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putInt(Context context, String key, int value) {
        // apply returns before the disk write, yet a read right after already sees the new value
        // from the in-memory copy.
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Each getter returns defaultValue when the key is absent. A key stored with a different type
     * makes the getter throw ClassCastException.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }
}
