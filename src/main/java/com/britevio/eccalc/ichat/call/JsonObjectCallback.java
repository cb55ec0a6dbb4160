package com.britevio.eccalc.ichat.call;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.http.response.DataResponse;

/**
 * A {@link JsonCallback} for callers that read the reply's data as a JSON object: the data text
 * (the whole body for the endpoints JsonCallback keeps whole) is parsed and handed to
 * {@link #onSuccess(JSONObject)}, which hands it on to {@link #onJsonResponse(JSONObject)}: callers
 * override either. Data that is empty or no object gives null.
 */
public abstract class JsonObjectCallback<T> extends JsonCallback<T> {

    public JsonObjectCallback(Class<T> cls) {
        super(cls);
    }

    public void onSuccess(JSONObject data) {
        onJsonResponse(data);
    }

    public void onJsonResponse(JSONObject data) {
    }

    @Override
    public void onSuccess(DataResponse<T> response) {
        JSONObject data = null;
        Object raw = response == null ? null : response.getInstance();
        if (raw instanceof JSONObject) {
            data = (JSONObject) raw;
        } else if (raw != null) {
            String text = raw instanceof String ? (String) raw : JSON.toJSONString(raw);
            if (!TextUtils.isEmpty(text)) {
                try {
                    Object parsed = JSON.parse(text);
                    if (parsed instanceof JSONObject) {
                        data = (JSONObject) parsed;
                    }
                } catch (RuntimeException e) {
                    data = null;
                }
            }
        }
        onSuccess(data);
    }
}
