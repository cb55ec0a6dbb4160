/*
 * Builds an OkHttp POST request that sends the parameters as a form body, and returns a PostCall
 * that either sends it or logs a missing URL. url() and params() set the shared fields, build()
 * stores the Request, and execute() uses it later.
 */
package com.britevio.eccalc.ichat.net;

import android.text.TextUtils;
import android.util.Log;

import com.britevio.eccalc.ichat.http.ApiClient;

import java.util.Map;
import java.util.Set;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Post请求，封装了参数
 */

public class PostRequestBuilder extends RequestBuilder {

    public PostRequestBuilder url(String url) {
        // Null or empty input keeps the previous URL.
        if (!TextUtils.isEmpty(url)) {
            this.url = url;
        }
        return this;
    }

    public PostCall build() {
        FormBody.Builder builder = new FormBody.Builder();
        try {
            // appendParams throws NullPointerException for an empty URL. The request is then not
            // rebuilt and the handle is flagged as failed.
            builder = appendParams(builder);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return new PostCall(true);
        }
        request = new Request.Builder().url(url).post(builder.build()).build();
        return new PostCall(false);
    }

    //添加参数
    private FormBody.Builder appendParams(FormBody.Builder builder) {
        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException();
        }
        StringBuffer sb = new StringBuffer();
        // The log text starts as the URL plus "?". Deleting the last character later removes that
        // "?" when there are no parameters, or else the trailing "&", giving for example
        // url?a=1&b=2.
        sb.append(url+"?");
        if (null != params) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                // A null value is sent as an empty form field, while the log line shows it as
                // "null".
                builder.add(key, params.get(key) == null ? "" : params.get(key));
                sb.append(key).append("=").append(params.get(key)).append("&");
            }
        }
        sb = sb.deleteCharAt(sb.length() - 1);
        Log.d(ApiClient.PROTOCOL, "网络请求参数：" + sb.toString());
        return builder;
    }

    public PostRequestBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public class PostCall extends CallHandle {

        boolean failed;

        private PostCall(boolean failed) {
            this.failed = failed;
        }

        @Override
        public void execute(Callback callback) {
            if (failed) {
                // No request was built for an empty URL.
                Log.e(ApiClient.PROTOCOL, "url为空了");
                // Returns without calling the callback, so the caller receives neither a response
                // nor a failure.
                return;
            }
            super.execute(callback);
        }
    }
}
