package cn.jpush.android;

import android.content.Context;
import android.os.Build;

import cn.jpush.android.http.AesUtils;
import cn.jpush.android.command.LocalStatusFallback;
import cn.jpush.android.command.RemotePrefsHelper;
import cn.jpush.android.command.RemoteStateHelper;
import cn.jpush.android.http.PushSender;
import cn.jpush.android.http.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The push session (ids handed out by the push server at login) and the settings the server
 * sends: connection on/off, reconnect delay, device report addresses. The session lives in memory;
 * settings are kept by the push service's process, or in preferences while it is not bound.
 */
public final class JPushConfig {

    private static final String KEY_CONNECTION_ENABLED = "connection_enabled";
    private static final String KEY_DELAY = "reconnect_delay";
    private static final String KEY_REPORT_URL = "report_url_";
    private static final String KEY_REPORT_HOST = "report_host";
    private static final String KEY_REPORT_IPS = "report_ips";
    private static final String KEY_REPORT_DOMAIN = "report_domain";
    private static final String KEY_REPORT_TOKEN = "report_token";
    private static final String KEY_REPORT_PENDING = "report_pending";
    private static final String KEY_REPORT_RESULT = "report_result";
    private static final String KEY_SECRET = "secret";

    private static volatile long sessionId;
    private static volatile long uid;
    private static volatile int sid;
    private static volatile long reportStartTime;
    private static Context appContext;
    private static final Map<Integer, String> reportUrls = new ConcurrentHashMap<Integer, String>();

    private JPushConfig() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
        for (int mode = 0; mode <= 2; mode++) {
            String url = RemotePrefsHelper.getString(appContext, KEY_REPORT_URL + mode, null);
            if (!StringUtils.isEmpty(url)) {
                reportUrls.put(mode, url);
            }
        }
    }

    /** Stores the session the server gave at login. */
    public static void setSession(long newSessionId, long newUid, int newSid, int newStatus) {
        sessionId = newSessionId;
        uid = newUid;
        sid = newSid;
        LocalStatusFallback.setCurrentStatus(newStatus);
    }

    public static void resetSession() {
        sessionId = 0;
        uid = 0;
        sid = 0;
        LocalStatusFallback.setCurrentStatus(0);
    }

    public static long getSessionId() {
        return sessionId;
    }

    /** The push service's status, or this process's copy while it is not bound. */
    public static int getStatus() {
        return RemoteStateHelper.getCurrentStatus();
    }

    public static long getUid() {
        return uid;
    }

    public static int getSid() {
        return sid;
    }

    public static String getAppKey() {
        return Constants.appKey;
    }

    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    public static void setDelayTime(Context context, long delay) {
        RemotePrefsHelper.putLong(context, KEY_DELAY, delay);
    }

    public static void setConnectionEnabled(Context context, boolean enabled) {
        RemotePrefsHelper.putBoolean(context, KEY_CONNECTION_ENABLED, enabled);
    }

    public static void setReportUrl(Context context, int mode, String url) {
        reportUrls.put(mode, url);
        RemotePrefsHelper.putString(context, KEY_REPORT_URL + mode, url);
    }

    /** The report address for mode (0, 1 or 2), as the server last set it; null when none. */
    public static String getReportUrl(int mode) {
        return reportUrls.get(mode);
    }

    public static void setReportHost(Context context, String host) {
        RemotePrefsHelper.putString(context, KEY_REPORT_HOST, host);
    }

    public static void setReportIps(Context context, String ips) {
        RemotePrefsHelper.putString(context, KEY_REPORT_IPS, ips);
    }

    public static void setReportDomain(Context context, String domain) {
        RemotePrefsHelper.putString(context, KEY_REPORT_DOMAIN, domain);
    }

    public static String getReportToken(Context context) {
        return RemotePrefsHelper.getString(context, KEY_REPORT_TOKEN, null);
    }

    public static void setReportPending(Context context, boolean pending) {
        RemotePrefsHelper.putBoolean(context, KEY_REPORT_PENDING, pending);
    }

    /** Marks the start of a device report. */
    public static void prepareReport() {
        reportStartTime = System.currentTimeMillis();
    }

    public static void saveResult(Context context, String result) {
        RemotePrefsHelper.putString(context, KEY_REPORT_RESULT, result);
    }

    public static String getSavedResult(Context context) {
        return RemotePrefsHelper.getString(context, KEY_REPORT_RESULT, null);
    }

    /**
     * The report address for the given try (0, 1, 2), or null when the server set none.
     */
    public static String getDeviceId(Context context, int index) {
        String url = reportUrls.get(index);
        if (StringUtils.isEmpty(url)) {
            url = RemotePrefsHelper.getString(context, KEY_REPORT_URL + index, null);
        }
        return url;
    }

    /**
     * The app's secret: the md5 of the app key and the package (32 characters), kept once made.
     */
    public static String getSecret(Context context) {
        String secret = RemotePrefsHelper.getString(context, KEY_SECRET, null);
        if (StringUtils.isEmpty(secret)) {
            secret = PushSender.digest(PushSender.getAppKey(context, "") + context.getPackageName());
            RemotePrefsHelper.putString(context, KEY_SECRET, secret);
        }
        return secret;
    }

    public static String getAppInfo(Context context) {
        return context.getPackageName() + "," + PushSender.getAppKey(context, "");
    }

    public static String getDeviceInfo(Context context) {
        return Build.MANUFACTURER + "," + Build.MODEL;
    }

    /** Encrypts a report body with the app secret. */
    public static String encrypt(String text) throws Exception {
        if (appContext == null) {
            throw new IllegalStateException("push library not initialised");
        }
        return AesUtils.encrypt(text, getSecret(appContext).substring(0, 16));
    }

    /**
     * Decrypts a server message with the app secret, or with key when one is given.
     */
    public static String decode(String text, String key) throws Exception {
        String k = key;
        if (StringUtils.isEmpty(k)) {
            if (appContext == null) {
                throw new IllegalStateException("push library not initialised");
            }
            k = getSecret(appContext).substring(0, 16);
        }
        return AesUtils.decrypt(text, k);
    }
}
