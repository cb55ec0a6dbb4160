/*
 * Runs network calls behind BaseModel's callback methods, for a response type T read at
 * construction. Callers chain withUrl and withParams to set the url and params fields, then call
 * one operation. fetchObject and fetchList send a request to the shop API, loadImage fetches the
 * url through the image loader, upload passes a chat message to MessageUploader, and uploadFiles
 * posts a multipart form on a background thread. uploadFiles delivers its results through a
 * Handler tied to the thread that built the model.
 */
package com.britevio.eccalc.ichat.chat;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.UploadFileResult;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.call.ApiCallback;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.callback.MapCallback;
import com.britevio.eccalc.ichat.callback.ResultCallback;
import com.britevio.eccalc.ichat.imageloader.FailReason;
import com.britevio.eccalc.ichat.imageloader.ImageLoader;
import com.britevio.eccalc.ichat.imageloader.LoadListener;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.session.MessageUploader;
import com.britevio.eccalc.ichat.session.MultipartUploader;
import com.britevio.eccalc.ichat.util.BackgroundExecutor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class HttpModel<T> extends BaseModel {
    private String url;
    public Map<String, String> params;
    /**
     * Class of T, given to the API callbacks so they can turn the response into T.
     */
    private Class<T> responseType;
    /**
     * Built with no Looper argument, so it binds to the looper of the constructing thread. That
     * thread must have a looper, and uploadFiles delivers its results there.
     */
    private Handler handler=new Handler();

    /**
     * Reads T from the generic superclass, so the model must be created as an anonymous subclass
     * such as new HttpModel<Void>() {}. A plain new HttpModel<Void>() has BaseModel as its
     * superclass, which is not a ParameterizedType, so the cast throws ClassCastException. A type
     * argument that is itself parameterized also fails the Class cast.
     */
    public HttpModel() {
        Type type=getClass().getGenericSuperclass();
        responseType= (Class) ((ParameterizedType) type).getActualTypeArguments()[0];
    }

    /**
     * Adds the current user's access_token to the caller's own map, which must therefore be
     * non-null and mutable. The same map object is kept and later sent by fetchObject, fetchList
     * and uploadFiles.
     */
    public HttpModel withParams(Map<String,String> params){
        Log.e("HttpModel+++++++","HttpModel: 获取当前用户的token");
        params.put("access_token",LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        this.params=params;
        return this;
    }

    /**
     * Sets the endpoint for fetchObject and fetchList and the image address for loadImage. upload
     * and uploadFiles ignore it.
     */
    public HttpModel withUrl(String url){
        this.url=url;
        return this;
    }

    @Override
    public void fetchObject(final ResultCallback callback) {
        super.fetchObject(callback);
        ApiClient.newShopApi()
                .url(url)
                .params(params)
                .build()
                .enqueue(new JsonCallback<T>(responseType) {
                    @Override
                    public void onSuccess(DataResponse<T> response) {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onError(okhttp3.Call call, Exception e) {
                        // Only the exception's toString text reaches the caller; this method never
                        // calls onFailure.
                        callback.onError(e.toString());
                    }
                });
    }

    @Override
    public void fetchList(final ResultCallback callback) {
        super.fetchList(callback);
        ApiClient.newShopApi()
                .url(url)
                .params(params)
                .build()
                .enqueue(new ApiCallback<T>(responseType) {
                    @Override
                    public void onSuccess(ListResponse<T> response) {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onError(okhttp3.Call call, Exception e) {
                        callback.onError(e.toString());
                    }
                });
    }

    @Override
    public void loadImage(final Map<String, Object> map, final MapCallback callback) {
        super.loadImage(map, callback);
        // The image comes from the url field, not from map; map only collects the outcome.
        ImageLoader.getInstance().displayImage(url, new LoadListener() {
            @Override
            public void onLoadingFailed(String imageUri, FailReason failReason, View view) {
                // Each outcome writes uri, view and a resultState tag into the caller's map and
                // returns that same map. Keys left over from an earlier use of the map stay unless
                // they are overwritten.
                map.put("uri", imageUri);
                map.put("failReason", failReason);
                map.put("view", view);
                map.put("resultState", "download_failed");
                callback.onResult(map);
            }

            @Override
            public void onLoadingComplete(String imageUri, String filePath, boolean lastloadFrom, View view) {
                map.put("uri", imageUri);
                map.put("filePath", filePath);
                map.put("isFromDisk", lastloadFrom);
                map.put("view", view);
                map.put("resultState", "download_complete");
                callback.onResult(map);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View v) {
                map.put("uri", imageUri);
                map.put("view", v);
                map.put("resultState", "download_cancel");
                callback.onResult(map);
            }

            // Start is not reported, so the callback hears only about failure, completion or
            // cancellation.
            @Override
            public void onLoadingStarted(String uri, View view) {

            }
        });
    }

    @Override
    public void upload(ChatMessage chatMessage, final ResultCallback callback) {
        // The recipient id comes from the message. Both outcomes hand back the ChatMessage from
        // the uploader, and this method never calls onError.
        MessageUploader.uploadMessage(chatMessage.getToUserId(), chatMessage, new MessageUploader.UploadCallback() {
            @Override
            public void onUploadSuccess(String toJid, ChatMessage chatMessage) {
                callback.onSuccess(chatMessage);
            }

            @Override
            public void onUploadFailure(String toJid, ChatMessage chatMessage) {
                callback.onFailure(chatMessage);
            }
        });
    }

    @Override
    public void uploadFiles(final List<String> pathList, final ResultCallback callback) {
        // Both outcomes are posted through handler, so the callbacks run on the thread that built
        // this model.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // This local url shadows the field, so withUrl has no effect here.
                final String url = MyApplication.getApp().getMessageHelper().uploadUrl;
                final String result = new MultipartUploader().postMultipartForm(url, params, pathList);
                // A null or empty response gives onError with an empty string and no detail.
                if (TextUtils.isEmpty(result)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError("");
                        }
                    });
                    return;
                }
                final UploadFileResult uploadFileResult = JSON.parseObject(result, UploadFileResult.class);
                uploadFileResult.setResultSuccess(uploadFileResult.getSuccess());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(uploadFileResult);
                    }
                });
            }
        });
    }
}
