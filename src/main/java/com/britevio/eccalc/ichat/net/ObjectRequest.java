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
 * A Volley POST whose reply is the resultCode/resultMsg/data envelope with one object as data,
 * delivered as an {@link ObjectResponse} of the given type.
 */
public class ObjectRequest<T> extends Request<ObjectResponse<T>> {

    public interface ResponseListener<T> {
        void onResponse(ObjectResponse<T> response);
    }

    private final ResponseListener<T> listener;
    private final Class<T> type;
    private final Map<String, String> params;

    public ObjectRequest(String url, Response.ErrorListener errorListener, ResponseListener<T> listener,
                       Class<T> type, Map<String, String> params) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.type = type;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected Response<ObjectResponse<T>> parseNetworkResponse(NetworkResponse response) {
        try {
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject json = JSON.parseObject(body);
            ObjectResponse<T> result = new ObjectResponse<>();
            ApiRequest.fillEnvelope(result, json);
            String data = json.getString(BaseResponse.DATA);
            if (data != null && !data.isEmpty() && type != null && type != Void.class) {
                result.setData(type == String.class ? type.cast(data) : JSON.parseObject(data, type));
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | RuntimeException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(ObjectResponse<T> response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
