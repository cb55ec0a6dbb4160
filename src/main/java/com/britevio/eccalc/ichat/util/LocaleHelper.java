package com.britevio.eccalc.ichat.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.britevio.eccalc.ichat.MyApplication;

import java.util.Locale;

/**
 * The language the user chose ("zh", "tw" for traditional Chinese, "en", ...) and a few values
 * kept with it: the installed version code seen last, the contact upload position and the avatar
 * refresh key.
 */
public class LocaleHelper {

    private static final String FILE = "ichat_locale";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_LOCAL_HEAD_INDEX = "local_head_index";

    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The saved language, or defaultLanguage when none was chosen. */
    public static String readLanguage(Context context, String defaultLanguage) {
        return prefs(context).getString(KEY_LANGUAGE, defaultLanguage);
    }

    /** The saved language, or the system's. */
    public static String getSavedLanguage(Context context) {
        return readLanguage(context, getSystemLanguage(context));
    }

    /** "zh" for simplified Chinese, "tw" for traditional Chinese, else the system's language code. */
    public static String getSystemLanguage(Context context) {
        Locale locale = Locale.getDefault();
        if ("zh".equals(locale.getLanguage())) {
            String country = locale.getCountry();
            if ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
                return "tw";
            }
            return "zh";
        }
        return locale.getLanguage();
    }

    /** Saves the language and switches the app's resources to it. */
    public static void applyLocale(Context context, String language) {
        prefs(context).edit().putString(KEY_LANGUAGE, language).apply();
        Locale locale;
        if ("zh".equals(language)) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if ("tw".equals(language)) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else {
            locale = new Locale(language);
        }
        Locale.setDefault(locale);
        Resources resources = context.getApplicationContext().getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static int getVersionCode(Context context) {
        return prefs(context).getInt(KEY_VERSION_CODE, 0);
    }

    public static void saveVersionCode(Context context, int versionCode) {
        prefs(context).edit().putInt(KEY_VERSION_CODE, versionCode).apply();
    }

    public static int getLocalHeadIndex(Context context) {
        return prefs(context).getInt(KEY_LOCAL_HEAD_INDEX, 0);
    }

    public static void saveLocalHeadIndex(Context context, int index) {
        prefs(context).edit().putInt(KEY_LOCAL_HEAD_INDEX, index).apply();
    }

    /**
     * The time the logged-in user last changed the avatar ("head_cache" + user id), used as the
     * image cache key so a new avatar is loaded again.
     */
    public static String getUpdateHead(Context context) {
        MyApplication app = MyApplication.getApp();
        String userId = app == null ? "" : app.getUserId();
        String time = SharedPrefsUtils.getString(context, "head_cache" + userId, "");
        return TextUtils.isEmpty(time) ? "0" : time;
    }
}
