/*
 * Wraps an OkHttp callback so that a JSON reply with resultCode, resultMsg, success and data
 * fields becomes a ListResponse whose items are parsed from the "data" array into the class given
 * to the constructor. OkHttp calls onFailure or onResponse, and every path through them ends in
 * deliverSuccess or deliverError. Those two post to a Handler on the main Looper, so the
 * subclass's onSuccess and onError run on the UI thread. A reply counts as a success only when
 * BaseResponse.defaultParser accepts the code, message and success flag copied from it.
 */
package com.britevio.eccalc.ichat.call;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.net.BaseResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * API请求的回调包装
 */
public abstract class ApiCallback<T> implements Callback {

    /**
     * Element type handed to JSON.parseArray when the "data" field is turned into the item list.
     */
    private Class<T> clazz;
    /**
     * Bound to the main Looper in the constructor, so results reach the UI thread whichever thread
     * built the callback.
     */
    private Handler handler;

    public ApiCallback(Class<T> clazz){
        this.clazz = clazz;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.i(ApiClient.PROTOCOL,"服务器请求失败");
        // A network-level failure is passed on with the original IOException.
        deliverError(call,e);
    }

    @Override
    public void onResponse(final Call call, Response response) throws IOException {
        // Only HTTP 200 is parsed; any other status closes the response and reports a generic
        // exception without reading the body.
        if (response.code() == 200) {
            try {
                // Reads the whole body into one string; a failure while reading lands in the outer
                // catch and is reported as a parse error.
                String resultStr = response.body().string();
                final ListResponse<T> resultWrapper = new ListResponse<T>();
                try {
                    JSONObject main = JSON.parseObject(resultStr);
                    resultWrapper.setCode(main.getIntValue("resultCode"));
                    resultWrapper.setMsg(main.getString("resultMsg"));
                    String results = main.getString("data");
                    // When "data" is missing or empty, setItems is skipped, so items keep
                    // ListResponse's default value.
                    if (!TextUtils.isEmpty(results)) {
                        resultWrapper.setItems(JSON.parseArray(results, clazz));
                    }
                    BaseResponse baseResponse = new BaseResponse();
                    // The same "success" string is copied into both success fields of the
                    // BaseResponse.
                    baseResponse.setResultSuccess(main.getString("success"));
                    baseResponse.setSuccess(main.getString("success"));

                    baseResponse.setResultCode(resultWrapper.getCode());
                    baseResponse.setResultMsg(resultWrapper.getMsg());
                    // If defaultParser rejects the reply, the error message is the result code as
                    // text; for example, resultCode 500 becomes the message "500".
                    if (BaseResponse.defaultParser(MyApplication.getAppContext(), baseResponse, false)){
                        deliverSuccess(resultWrapper);
                    }else {
                        deliverError(call,new Exception("" + resultWrapper.getCode()));
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // A JSON or conversion failure is passed on as the original exception, not the
                    // generic parse message.
                    deliverError(call,e);
                }
            } catch (Exception e) {
                Log.i(ApiClient.PROTOCOL,"数据解析异常:" + e.getMessage());
                deliverError(call, new Exception("数据解析异常"));
            }
        }else {
            response.close();
            Log.i(ApiClient.PROTOCOL,"服务器请求异常");
            deliverError(call,new Exception("服务器请求异常"));
        }
    }

    /**
     * Always invoked on the main thread through deliverSuccess.
     */
    public abstract void onSuccess(ListResponse<T> result);
    /**
     * Always invoked on the main thread through deliverError, for network, HTTP-status, parse and
     * rejected-result failures alike.
     */
    public abstract void onError(Call call, Exception e);

    protected void deliverSuccess(final ListResponse<T> result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(result);
            }
        });
    }

    protected  void deliverError(final Call call, final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onError(call, e);
            }
        });
    }
}
