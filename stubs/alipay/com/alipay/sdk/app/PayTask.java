// Stand-in for the Alipay payment SDK (not served on Maven Central): no payment can be made here,
// so every payment answers unpaid (resultStatus "4000", order payment failed). Nothing is charged
// and nothing reaches the network.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public static final String STATUS_PAY_FAILED = "4000";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Answers with the keys of a real result: resultStatus, result and memo. Never paid. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", STATUS_PAY_FAILED);
        result.put("result", "");
        result.put("memo", "Alipay is not available in this build: the order was not paid");
        return result;
    }

    public String getVersion() {
        return "0.0.0-standin";
    }
}
