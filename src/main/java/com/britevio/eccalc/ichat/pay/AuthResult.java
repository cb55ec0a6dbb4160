package com.britevio.eccalc.ichat.pay;

import android.text.TextUtils;

import java.util.Map;

/**
 * The result map of an Alipay authorisation: resultStatus as in PayResult, and result, a
 * "key=value&key=value" text whose result_code is "200" when authorised. With removeBrackets the
 * value loses the quotes around it.
 */
public class AuthResult {

    private String resultStatus;
    private String resultCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        if (TextUtils.isEmpty(result)) {
            return;
        }
        for (String pair : result.split("&")) {
            if (!pair.startsWith("result_code=")) {
                continue;
            }
            String value = pair.substring("result_code=".length());
            if (removeBrackets && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            resultCode = value;
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }
}
