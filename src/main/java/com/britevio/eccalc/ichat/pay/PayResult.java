package com.britevio.eccalc.ichat.pay;

import android.text.TextUtils;

import java.util.Map;

/**
 * The result map of an Alipay payment (PayTask.payV2): resultStatus ("9000" paid, "8000" being
 * processed, "4000" failed, "6001" cancelled, "6002" network error), result (the signed result
 * text) and memo (a message for the user).
 */
public class PayResult {

    private final Map<String, String> rawResult;
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        this.rawResult = rawResult;
    }

    /** Reads the three keys; a missing map or key leaves the value null. */
    public void parseResult() {
        if (rawResult == null) {
            return;
        }
        for (Map.Entry<String, String> entry : rawResult.entrySet()) {
            if (TextUtils.equals(entry.getKey(), "resultStatus")) {
                resultStatus = entry.getValue();
            } else if (TextUtils.equals(entry.getKey(), "result")) {
                result = entry.getValue();
            } else if (TextUtils.equals(entry.getKey(), "memo")) {
                memo = entry.getValue();
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
