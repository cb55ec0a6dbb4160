package cn.jpush.android.http;

import android.util.Base64;

import cn.jpush.android.Constants;
import cn.jpush.android.JPushConfig;

/**
 * Addresses and body encoding of the push library's HTTP reports.
 */
public final class Codec {

    private Codec() {
    }

    /**
     * The report address of the given kind as the push server set it (see
     * JPushConfig.setReportUrl), or null when none is set.
     */
    public static String getUrl(int type) {
        return JPushConfig.getReportUrl(type);
    }

    /**
     * Plain http is accepted only for addresses on this device (loopback); others must use https.
     */
    public static boolean allowsHttp(String url) {
        if (url == null || !url.startsWith("http://")) {
            return false;
        }
        try {
            String host = new java.net.URL(url).getHost();
            return host.equals("localhost") || host.equals("[::1]") || host.matches("127(\\.\\d{1,3}){3}");
        } catch (java.net.MalformedURLException e) {
            return false;
        }
    }

    /** The encrypted form of an empty body. */
    public static String encryptEmpty() {
        return encrypt("", 2);
    }

    /**
     * The body encrypted with the app secret, or null when that fails. Type 2 is a JSON report.
     */
    public static String encrypt(String text, int type) {
        try {
            return JPushConfig.encrypt(text);
        } catch (Exception e) {
            Logger.warn("JPush", "encrypt failed (type " + type + ")", e);
            return null;
        }
    }

    /**
     * The Authorization value of a report: Base64 of "appKey:md5(body)".
     */
    public static String sign(String body) {
        String appKey = Constants.appKey;
        if (StringUtils.isEmpty(appKey) || body == null) {
            return null;
        }
        String token = appKey + ":" + PushSender.digest(body);
        return Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
    }
}
