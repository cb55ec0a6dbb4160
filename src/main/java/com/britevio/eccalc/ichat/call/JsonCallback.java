/*
 * Adapts an OkHttp callback to a typed result. A 200 response body is read as a JSON envelope with
 * resultCode, resultMsg, success and data, the data part becomes T, and BaseResponse.defaultParser
 * decides success. Network errors, other HTTP codes, parse errors and rejected envelopes all end
 * in onError. Both outcomes are posted to the main looper, so subclasses handle onSuccess and
 * onError on the UI thread.
 */
package com.britevio.eccalc.ichat.call;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.net.BaseResponse;
import com.britevio.eccalc.ichat.util.CheckUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class JsonCallback<T> implements Callback {

    /**
     * Bound to the main looper, so the abstract callbacks run there and not on OkHttp's calling
     * thread.
     */
    private Handler handler;
    private Class<T> type;

    public abstract void onSuccess(DataResponse<T> response);

    public abstract void onError(Call call, Exception e);

    public JsonCallback(Class<T> cls) {
        this.type = cls;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.i(ApiClient.PROTOCOL, "服务器请求失败");
        dispatchFailure(call, e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Only 200 is parsed; any other code, such as 204, closes the body and reports a generic
        // failure.
        if (response.code() == 200) {
            try {
                DataResponse<T> rsp = new DataResponse<T>();
                try {
                    // The body can be read only once, so res keeps it for both the envelope and
                    // the data.
                    String res = response.body().string();
                    String url = call.request().url().toString();
                    JSONObject jso = new JSONObject();
                    jso = JSON.parseObject(res);
                    rsp.setCode(jso.getIntValue("resultCode"));
                    rsp.setMsg(jso.getString("resultMsg"));
                    AppConfig config = MyApplication.getApp().getMessageHelper();

                    // For these endpoints the whole body is used as the data
                    if (!type.equals(Void.class)) {
                        if (CheckUtils.isSame(url, config.userRegisterUrl) || CheckUtils.isSame(url, config.sendVerifyCodeUrl) || CheckUtils.isSame(url, config.resetPasswordUrl)) {
                        } else {
                            // Any other URL replaces res with the data field; a missing field
                            // leaves res null, so no data is set.
                            res = jso.getString("data");
                        }

                        if (!TextUtils.isEmpty(res)) {
                            // String is tested first because its superclass is Object, while boxed
                            // numbers such as Integer have Number as their superclass. Example: T
                            // is Integer and data is "42", so parseValue yields new Integer("42").
                            if (type.equals(String.class) || type.getSuperclass().equals(Number.class)) {
                                rsp.setData(parseValue(type, res));
                            } else {
                                // fastjson binds any other type from the data JSON.
                                rsp.setData(JSON.parseObject(res, type));
                            }

                        }
                    }

                    BaseResponse baseResponse = new BaseResponse();
                    baseResponse.setSuccess(jso.getString("success"));
                    baseResponse.setResultSuccess(jso.getString("success"));
                    baseResponse.setResultCode(rsp.getCode());
                    baseResponse.setResultMsg(rsp.getMsg());

                    // A rejected envelope fails with the resultCode as the message, e.g.
                    // resultCode 401 gives Exception("401"); the one fixed URL succeeds
                    // regardless.
                    if (BaseResponse.defaultParser(MyApplication.getAppContext(), baseResponse, false)
                            || CheckUtils.isSame(url, "http://api.example/live/data")) {
                        dispatchResult(rsp);
                    } else {
                        dispatchFailure(call, new Exception(rsp.getCode() + ""));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dispatchFailure(call, e);
                }
            } catch (Exception e) {
                Log.i(ApiClient.PROTOCOL, "数据解析异常:" + e.getMessage());
                dispatchFailure(call, new Exception("数据解析异常"));
            }
        } else {
            Log.i(ApiClient.PROTOCOL, "服务器请求异常1");
            // The body is not read on this path, so it is closed here.
            response.body().close();
            dispatchFailure(call, new Exception("服务器请求异常"));
        }

    }

    protected void dispatchResult(final DataResponse<T> rsp) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(rsp);
            }
        });
    }

    protected void dispatchFailure(final Call call, final Exception e) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                onError(call, e);
            }
        });
    }

    /**
     * Builds T through its public String constructor. Any reflective failure is printed and leaves
     * the result null, including a NumberFormatException from new Integer("abc") wrapped in
     * InvocationTargetException, so the response carries null data instead of failing.
     */
    private T parseValue(Class<T> type, String value) {
        T res = null;
        try {
            Constructor<T> c = type.getConstructor(String.class);
            res = c.newInstance(value);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return res;

    }

}
