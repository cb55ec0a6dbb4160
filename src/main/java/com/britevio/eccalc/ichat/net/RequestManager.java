/*
 * Wraps one Volley RequestQueue. Each added request is checked for connectivity, given a retry
 * policy and a tag, then queued. Tags let callers cancel by a built tag or cancel every request
 * whose tag contains a keyword. start and stop pass straight through to the queue.
 */
package com.britevio.eccalc.ichat.net;

import android.content.Context;

import com.android.volley.NetworkError;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.britevio.eccalc.ichat.MyApplication;

public class RequestManager {

    private RequestQueue requestQueue;

    public RequestManager(Context context){
        // Volley.newRequestQueue returns a queue that is already started, so start is only needed
        // after stop.
        requestQueue= Volley.newRequestQueue(context);
    }

    public void start() {
        requestQueue.start();
    }

    public void stop() {
        requestQueue.stop();
    }

    /**
     * 添加一个默认请求
     */
    public void addRequest(String tag, com.android.volley.Request<?> request) {
        // Five-second timeout with two retries; see createRetryPolicy.
        addRequestWithPolicy(tag, request, createRetryPolicy());
    }

    /**
     * 添加一个不重试的请求，如果网络不好，就让他错误吧
     */
    public void addRequestNoRetry(String tag, com.android.volley.Request<?> request) {
        addRequestWithPolicy(tag, request, createNoRetryPolicy());
    }

    /***
     * 使用指定的重试策略添加请求，策略为空时不重试
     */
    public void addRequestWithPolicy(String tag, com.android.volley.Request<?> request, RetryPolicy retryPolicy) {
        // A null request is dropped without any callback.
        if (request == null) {
            return;
        }
        // 网络不可用时直接回调错误
        if(!MyApplication.getApp().isNetworkActive()){
            request.deliverError(new VolleyError(new NetworkError()));
            return;
        }

        // A null policy means no retries.
        retryPolicy = retryPolicy == null ? createNoRetryPolicy() : retryPolicy;
        request.setRetryPolicy(retryPolicy);
        tag = buildTag(tag, request.getTag());
        request.setTag(tag);

        requestQueue.add(request);

    }

    /**
     * If the request already has a tag, the passed tag is ignored and the result is that tag's
     * string plus its hash code in hex. Otherwise the passed tag is used as is. For example, an
     * object whose toString is "abc" and whose hashCode is 255 gives "abcff".
     */
    private static String buildTag(String tag, Object otherTag) {
        String newTag;
        if (otherTag == null) {
            newTag = tag;
        } else {
            newTag = otherTag + Integer.toHexString(otherTag.hashCode());
        }
        return newTag;

    }

    /**
     * Builds the tag from the same tag and otherTag pair in the same way as addRequestWithPolicy
     * does.
     */
    public void cancelByTag(String tag, Object otherTag) {
        requestQueue.cancelAll(buildTag(tag,otherTag));
    }

    /**接口说明：
     * 取消标签中包含指定关键字的网络请求。
     * @param  mString 标签中要匹配的关键字
     */
    public void cancelRequestsContaining(final String mString) {
        // Matches requests whose tag is a String containing mString. Requests with no tag or a
        // non-String tag are never cancelled here.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(com.android.volley.Request<?> request) {
                Object temp=request.getTag();
                if(temp==null){
                    return false;
                }
                if (temp instanceof String) {
                    if (((String) temp).indexOf(mString) != -1) {
                        return true;
                    }
                }

                return false;
            }
        });

    }

    /**
     * 创建一个默认的RetryPolicy
     * @return 新的默认RetryPolicy实例
     */
    public static com.android.volley.DefaultRetryPolicy createRetryPolicy() {
        // Timeout 5000 ms, 2 retries, multiplier 1.0. Volley adds timeout × multiplier after each
        // failure, so the three attempts wait 5000, 10000 and 20000 ms.
        return new com.android.volley.DefaultRetryPolicy(5000, 2, 1.0f);
    }

    public static com.android.volley.DefaultRetryPolicy createNoRetryPolicy() {
        // A single attempt with a 5000 ms timeout.
        return new com.android.volley.DefaultRetryPolicy(5000, 0, 0.0f);
    }


}
