/*
 * Builds an OkHttp GET request whose parameters are URL-encoded into the query string, and wraps
 * it in a handle that either sends it or reports a missing URL. url() and params() fill the
 * inherited fields. build() or buildWithUserAgent() then composes the full URL, stores the Request
 * on the builder and returns a NullUrlCall that is flagged on failure. The handle's execute()
 * reads that stored request later, so a build method must run first.
 */
package com.britevio.eccalc.ichat.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.UserAgentInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import okhttp3.Callback;
import okhttp3.Request;

public class GetRequestBuilder extends RequestBuilder{


    private String logTag = "GetBuilder++++";

    public GetRequestBuilder url(String url) {
        // A null or empty URL leaves the earlier value in place rather than clearing it.
        if (!TextUtils.isEmpty(url)) this.url = url;
        return this;
    }

    /**
     * An empty URL makes buildUrlWithParams throw NullPointerException. Any other exception, such
     * as OkHttp rejecting a malformed URL, has its stack trace printed. Both cases return a handle
     * flagged true, and the request field keeps its previous value.
     */
    public NullUrlCall build() {
        try {
            //添加到url上面的参数
            String fullUrl = buildUrlWithParams();
            //构造request
            request = new Request.Builder().url(fullUrl).build();
            Log.d(ApiClient.PROTOCOL, "网络请求参数：" + fullUrl);
        } catch (NullPointerException e) {
            return new NullUrlCall(true);
        } catch (Exception e) {
            e.printStackTrace();
            return new NullUrlCall(true);
        }
        return new NullUrlCall(false);
    }

    public NullUrlCall buildWithUserAgent(Context context){
        // With app version "1.2", platform "P", OS version "9" and model "M", the header reads
        // "ichat/1.2(P9;M)", with no space between platform and OS version.
        String content = "ichat/"+ UserAgentInfo.getAppVersion(context)+"("+ UserAgentInfo.getPlatform()+ UserAgentInfo.getOsVersion()+";"
                + UserAgentInfo.getDeviceModel() +")";
        try {
            String fullUrl = buildUrlWithParams();
            // removeHeader on a fresh builder has nothing to clear, so addHeader leaves a single
            // User-Agent value.
            request=new Request.Builder().url(fullUrl).removeHeader("User-Agent").addHeader("User-Agent",content).build();
            Log.i(logTag,"请求头: "+content);

            Log.d(ApiClient.PROTOCOL, "网络请求参数：" + fullUrl);
        }catch (NullPointerException e){
            return new NullUrlCall(true);
        }catch (Exception e){
            e.printStackTrace();
            return new NullUrlCall(true);
        }
        return new NullUrlCall(false);
    }

    private String buildUrlWithParams(){
        StringBuffer sb=new StringBuffer();
        if(TextUtils.isEmpty(url))throw new NullPointerException();
        sb.append(url);
        // With no parameters the URL is returned without a "?".
        if(params == null || params.isEmpty())return sb.toString();
        sb.append("?");
        Set<String> keySet = params.keySet();
        for (String key : keySet) {
            // Order follows the map's key iteration. For a=1 then b="x y" the text becomes
            // url?a=1&b=x+y&, and the trailing "&" is removed next.
            sb.append(encodeQueryPart(key)).append("=").append(encodeQueryPart(params.get(key))).append("&");
        }
        sb = sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    private static String encodeQueryPart(String value) {
        try {
            // String.valueOf turns a null value into the text "null", which is then encoded as is.
            // URLEncoder writes a space as "+".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this path is not reached in practice, and
            // the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }


    public GetRequestBuilder params(Map<String, String> params) {
        // The map is kept by reference, so changes made to it before build() show up in the URL.
        this.params = params;
        return this;
    }

    public class NullUrlCall extends CallHandle {

        boolean nullUrl;

        private NullUrlCall(boolean nullUrl) {
            this.nullUrl = nullUrl;
        }


        @Override
        public void execute(Callback callback) {
            // With the flag set, this handle never created a Call, so cancel() finds none and the
            // callback is never invoked.
            if (nullUrl) {
                Log.e(ApiClient.PROTOCOL, "url为空了");
                cancel();
            }else {
                super.execute(callback);
            }
        }
    }
}
