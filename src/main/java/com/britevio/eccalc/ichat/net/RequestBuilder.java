/*
 * Base for the request builders. It holds the URL, the parameter map and the built Request, and
 * provides a handle that sends that request asynchronously through the shared client and can
 * cancel it.
 */
package com.britevio.eccalc.ichat.net;

import com.britevio.eccalc.ichat.http.ApiClient;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

public abstract class RequestBuilder {

    protected  Request request;
    protected String url;
    protected Map<String,String> params;

    /**
     * As an inner class, each handle reads its builder's request field when execute runs, not when
     * the handle is created.
     */
    public class CallHandle{


        /**
         * Volatile so that cancel() on another thread sees the call set by execute(). It stays
         * null until execute runs, so an earlier cancel() does nothing.
         */
        private volatile Call call;

        //执行网络请求
        public void execute(Callback callback){

            // Calling execute twice starts two requests but keeps only the newer Call, so cancel()
            // reaches only that one.
            call = ApiClient.getInstance().getCode().newCall(request);
            call.enqueue(callback);
        }

        /** Same as {@link #execute}: the request is always queued on OkHttp's worker threads. */
        public void enqueue(Callback callback) {
            execute(callback);
        }

        //取消网络请求
        public void cancel(){
            Call current = call;
            if (current != null) {
                current.cancel();
            }
        }
    }
}
