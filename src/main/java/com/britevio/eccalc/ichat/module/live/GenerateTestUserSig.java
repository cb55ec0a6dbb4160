package com.britevio.eccalc.ichat.module.live;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the user id for the live-room login (UserSig): an HMAC-SHA256 over the user id, the
 * SDKAppID, the signing time and the lifetime, with the application's secret key. SDKAppID and key
 * come from the configuration (settings "ichat.live.sdkAppId" and "ichat.live.secretKey"); without
 * a key there is no signature and the login is refused by the service.
 */
public class GenerateTestUserSig {

    private static final String TAG = "GenerateTestUserSig";
    /** Lifetime of a signature: 7 days. */
    public static final long EXPIRE_SECONDS = 7 * 24 * 3600;

    public static long getSdkAppId() {
        try {
            return Long.parseLong(System.getProperty("ichat.live.sdkAppId", "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String getSecretKey() {
        return System.getProperty("ichat.live.secretKey", "");
    }

    /** @return the UserSig of userId, or "" when no secret key is configured. */
    public static String genTestUserSig(String userId) {
        String key = getSecretKey();
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(userId)) {
            Log.w(TAG, "no live-room secret key configured (ichat.live.secretKey): no UserSig");
            return "";
        }
        long sdkAppId = getSdkAppId();
        long now = System.currentTimeMillis() / 1000;
        try {
            String content = "TLS.identifier:" + userId + "\n"
                    + "TLS.sdkappid:" + sdkAppId + "\n"
                    + "TLS.time:" + now + "\n"
                    + "TLS.expire:" + EXPIRE_SECONDS + "\n";
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String sig = Base64.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

            JSONObject json = new JSONObject(true);
            json.put("TLS.ver", "2.0");
            json.put("TLS.identifier", userId);
            json.put("TLS.sdkappid", sdkAppId);
            json.put("TLS.expire", EXPIRE_SECONDS);
            json.put("TLS.time", now);
            json.put("TLS.sig", sig);

            Deflater deflater = new Deflater();
            deflater.setInput(json.toJSONString().getBytes(StandardCharsets.UTF_8));
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            deflater.end();
            // URL-safe form: '+' -> '*', '/' -> '-', '=' -> '_'
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                    .replace('+', '*').replace('/', '-').replace('=', '_');
        } catch (Exception e) {
            Log.e(TAG, "cannot sign", e);
            return "";
        }
    }
}
