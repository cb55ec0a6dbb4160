package com.britevio.eccalc.ichat.net;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A Volley POST whose reply is the resultCode/resultMsg/data envelope with a list as data,
 * delivered as a {@link ListResponse} of the given item type.
 */
public class ApiRequest<T> extends Request<ListResponse<T>> {

    public interface ResponseCallback<T> {
        void onResponse(ListResponse<T> response);
    }

    private final ResponseCallback<T> callback;
    private final Class<T> type;
    private final Map<String, String> params;

    public ApiRequest(String url, Response.ErrorListener errorListener, ResponseCallback<T> callback,
                      Class<T> type, Map<String, String> params) {
        super(Method.POST, url, errorListener);
        this.callback = callback;
        this.type = type;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    /** Copies the envelope's code, message and success flag into response. */
    static void fillEnvelope(BaseResponse response, JSONObject json) {
        response.setResultCode(json.getIntValue(BaseResponse.RESULT_CODE));
        response.setResultMsg(json.getString(BaseResponse.RESULT_MSG));
        response.setSuccess(json.getString(BaseResponse.RESULT_SUCCESS));
        response.setResultSuccess(json.getString(BaseResponse.RESULT_SUCCESS));
    }

    @Override
    protected Response<ListResponse<T>> parseNetworkResponse(NetworkResponse response) {
        try {
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject json = JSON.parseObject(body);
            ListResponse<T> result = new ListResponse<>();
            fillEnvelope(result, json);
            String data = json.getString(BaseResponse.DATA);
            if (data != null && data.startsWith("[")) {
                result.setItems(JSON.parseArray(data, type));
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | RuntimeException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(ListResponse<T> response) {
        if (callback != null) {
            callback.onResponse(response);
        }
    }
}
