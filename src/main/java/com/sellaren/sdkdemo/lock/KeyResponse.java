/*
 * Parses the JSON reply to a PermanentKeyRequest. The "ack" text becomes an int code and "msg"
 * becomes the message, and s_key_code is read from "info" only when ack is 0. Callers should check
 * getAckCode before they trust getKeyCode.
 */
package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class KeyResponse extends HttpResult {
    private String lockName;
    private int ackCode;
    private String message;
    private String keyCode;

    public KeyResponse(PermanentKeyRequest request, String lockName, String content) {
        super(request, content);
        this.lockName = lockName;

        try {
            JSONObject json = (JSONObject) new JSONTokener(content).nextValue();

            // ack is read as text and converted, so "0" yields 0.
            this.ackCode = Integer.parseInt(json.getString("ack"));
            this.message = json.getString("msg");

            // On any nonzero ack, keyCode stays null and only the code and message are kept.
            if (this.ackCode != 0) {
                return;
            }

            // If "info" or s_key_code is missing, the exception is swallowed here, so keyCode
            // stays null even though ackCode is 0.
            try {
                JSONObject obj = json.getJSONObject("info");
                this.keyCode = obj.getString("s_key_code");
            } catch (Exception e) {

            }
        } catch (JSONException e) {
            // -1 marks a reply that could not be parsed locally, and the message carries the
            // JSONException text.
            this.ackCode = -1;
            this.message = "Error happens locally when parsing JSON: " + e.getMessage();
        }
    }

    public int getAckCode() {
        return ackCode;
    }

    public String getMessage() {
        return message;
    }

    public String getLockName() {
        return lockName;
    }

    public String getKeyCode() {
        return keyCode;
    }
}
