/*
 * Builds an error report request that carries the device model, OS and SDK versions, error code,
 * an optional lock id and name, and a remark, and serializes them as a JSON body. The constructor
 * takes the HTTP method and URL from the ServerApi held by ServerApiHolder when one is present.
 * Server replies are wrapped in AckMessageResponse. getNetworkStatus separately reports the Wi-Fi
 * state as a short text.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sellaren.ulocksdk.util.ByteUtils;

import org.json.JSONObject;

public final class BaseErrorResult extends MethodRequest {

    // 错误码
    private int errorCode;
    // 锁ID
    private byte[] lockId;
    private String lockName;
    public long cost;
    // 时间戳
    public long timestamp;
    // 扩展信息
    public String remark;
    // 机型信息
    private String deviceModel;
    private String androidVersion;
    // SDK版本
    private String sdkVersion;

    public String message;

    public final String describe() {
        return "Error Code: " + errorCode + " Remark: " + remark;
    }

    public BaseErrorResult(String message, String deviceModel, String androidVersion, String sdkVersion, byte[] lockId, String lockName, int errorCode, String remark, long cost) {
        super(9);
        this.message = message;

        this.deviceModel = deviceModel;
        this.androidVersion = androidVersion;
        this.sdkVersion = sdkVersion;
        this.errorCode = errorCode;
        this.lockId = lockId;
        this.lockName = lockName;
        this.cost = cost;
        this.timestamp = System.currentTimeMillis();
        this.remark = remark;
        // Without a ServerApi, method and url are not assigned by this constructor.
        ServerApi serverApi = ServerApiHolder.getInstance().serverApi;
        if (serverApi != null) {
            this.method = serverApi.getMethod(this.type);
            this.url = serverApi.getUrl(this.type);
        }
    }


    @Override
    public final String getBody() {
        // Only model, sdk_version, error_code and remark are written unconditionally; message,
        // cost and timestamp stay out of the body. model joins its parts, so model "M1" with
        // version "9" gives "M1 Android 9". Any JSON failure is printed and null is returned.
        try {
            JSONObject body = new JSONObject();
            body.put("model", deviceModel + " " + "Android " + androidVersion);
            body.put("sdk_version", sdkVersion);
            body.put("error_code", errorCode);
            body.put("remark", remark);
            if (lockId != null) {
                // The lock id goes into the body as the hex text of its bytes.
                body.put("lock_id", ByteUtils.toHexString(lockId));
            }
            if (lockName != null) {
                body.put("lock_name", lockName);
            }
            return body.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns "Y" when Wi-Fi is connected or connecting and "N" otherwise. A missing context,
     * manager or state gives a marker text instead, and any exception yields its message as text.
     */
    public static String getNetworkStatus() {
        try {
            Context context = AppContextHolder.getInstance().application;
            if (context == null) {
                return "NoContext";
            }

            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return "NoManager";
            }

            NetworkInfo.State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (wifi == null) {
                return "NoState";
            }

            if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
                return "Y";
            }
            return "N";
        } catch (Exception e) {
            return "" + e.getMessage();
        }
    }

    @Override
    public final HttpResponse parseResponse(String response) {
        return new AckMessageResponse(this, response);
    }
}
