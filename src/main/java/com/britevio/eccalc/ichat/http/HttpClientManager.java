/*
 * Lazily creates one OkHttpClient for the app and hands it to ApiRepository's Retrofit. The client
 * uses 60-second connect, read and write timeouts, retries on connection failure, keeps a disk
 * cache in the app's cache directory, and runs an interceptor that logs each request and, for
 * textual responses, the full response text.
 */
package com.britevio.eccalc.ichat.http;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

public class HttpClientManager {

    private OkHttpClient client;
    private static volatile HttpClientManager instance;

    /**
     * Double-checked locking on a volatile field, so only one client and one cache directory are
     * ever created.
     */
    public static HttpClientManager getInstance() {
        if (null == instance) {
            synchronized (HttpClientManager.class) {
                if (null == instance) {
                    instance = new HttpClientManager();
                }
            }
        }
        return instance;
    }

    private HttpClientManager() {
        // Requires MyApplication.getApp() to be available before the first getInstance call.
        File cacheDirectory = new File(MyApplication.getApp().getCacheDir().getAbsolutePath(), "ShopHttpCache");
        // 100MB 缓存
        Cache cache = new Cache(cacheDirectory, 104857600L);
        client = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new LoggingInterceptor())
                .retryOnConnectionFailure(true)
                .cache(cache)
                .build();
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * 记录请求及响应内容的拦截器
     */
    class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // request 信息
            Request request = chain.request();
            // The request is sent before the start line is logged, so that line is written only
            // after the response arrives.
            Response response = chain.proceed(request);

            LogUtils.logRequestStart(request.toString());
            ResponseBody responseBody = response.body();
            BufferedSource source = responseBody.source();
            MediaType contentType = responseBody.contentType();
            // Only textual bodies are read into memory for logging; binary/stream bodies pass through untouched.
            if (contentType == null || !("text".equals(contentType.type())
                    || contentType.subtype().contains("json") || contentType.subtype().contains("xml"))) {
                LogUtils.logRequestResult(request.url().toString(), request.method(), "");
                return response;
            }
            // This reads the whole body into the source's buffer without consuming it.
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            Buffer buffer = source.buffer();

            Charset UTF8 = Charset.forName("UTF-8");
            Charset charset = UTF8;
            if (contentType != null) {
                // Uses the charset parameter of the Content-Type, falling back to UTF-8 when it
                // has none.
                charset = contentType.charset(UTF8);
            }
            // Reading a clone leaves the original buffer intact, so the caller still receives the
            // full body.
            String result = buffer.clone().readString(charset);
            LogUtils.logRequestResult(request.url().toString(), request.method(), result);
            return response;
        }
    }
}
