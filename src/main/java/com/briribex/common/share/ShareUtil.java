/*
 * Builds web-page shares for Sina Weibo, QQ and WeChat from a ShareContent, taking each SDK's app
 * id from its Server. Each share method fills that platform's message object and shortens the
 * description with abbreviate. The Weibo and WeChat methods decode the thumbnail from a resource
 * id when no bitmap is set. Weibo sharing goes through doSinaShare, which loads the token that
 * saveSinaToken or SinaAuthListener stored in SharedPreferences. With a valid token it sends at
 * once through handleSinaShare; otherwise it starts SSO authorization and does not send the
 * request in that call.
 */
package com.briribex.common.share;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.briribex.common.util.ToastUtil;
import com.briribex.data.bean.Server;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class ShareUtil {

    /**
     * Strings longer than 20 characters become their first 17 characters plus "..", which is 19 in
     * all, so a 25-character description comes back with 19 characters. Null and strings of 20
     * characters or fewer are returned unchanged.
     */
    private static String abbreviate(String str){
        String text = str;
        if(text != null && text.length() > 20){
            text = text.substring(0, 17) + "..";
        }
        return text;
    }

    /**
     * Wraps the content in a WebpageObject, then a WeiboMessage, then a request with a timestamped
     * transaction id, and passes it to doSinaShare. content.getServer() must be non-null there,
     * because its app id is read.
     */
    public static void shareToSinaWeibo(final Activity activity, ShareContent content){
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = content.getTitle();
        mediaObject.description = abbreviate(content.getDescription());
        Bitmap bitmap = content.getThumb();
        // An explicit bitmap takes priority over the resource id; if both are unset, the thumbnail
        // passed on stays null.
        if(bitmap == null && content.getThumbResId() != 0){
            bitmap = BitmapFactory.decodeResource(activity.getResources(), content.getThumbResId());
        }
        mediaObject.setThumbImage(bitmap);
        mediaObject.actionUrl = content.getUrl();
        mediaObject.defaultText = "Webpage 默认文案";

        WeiboMessage weiboMessage = new WeiboMessage();
        weiboMessage.mediaObject = mediaObject;

        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        request.transaction = ShareUtil.makeUniqueId("sinweibourl");
        request.message = weiboMessage;

        doSinaShare(activity, request, content.getServer());
    }

    /**
     * Static, so the SsoHandler from the latest authorization is still referenced after
     * doSinaShare returns; each new authorization replaces it.
     */
    private static SsoHandler sinaSsoHandler;

    private static void doSinaShare(final Activity activity, BaseRequest request, Server serverConfig){

        // The API is created and registered again on every share, using the Server's app id.
        IWeiboShareAPI sinaApi = WeiboShareSDK.createWeiboAPI(activity,  serverConfig.getAppid());

        sinaApi.registerApp();

        // Gives the SDK the activity's current intent with a listener that toasts by errCode: 0
        // success, 1 cancelled, 2 failed; any other code shows nothing.
        sinaApi.handleWeiboResponse(activity.getIntent(), new IWeiboHandler.Response() {
            @Override
            public void onResponse(BaseResponse response) {
                switch (response.errCode) {
                    case 0:
                        // 分享成功
                        ToastUtil.showShortToast(activity, "分享成功");
                        break;
                    case 1:
                        // 取消
                        ToastUtil.showShortToast(activity, "分享取消");
                        break;
                    case 2:
                        // 失败
                        ToastUtil.showShortToast(activity, "分享失败");
                        break;
                }
            }
        });

        // Built from the Server's app id, redirect URL and scope, and used both for SSO and for
        // the web fallback in handleSinaShare.
        AuthInfo authInfo = new AuthInfo(activity,  serverConfig.getAppid(), serverConfig.getRedirecturl(), serverConfig.getScope());

        // 获取保存在本地的token
        Oauth2AccessToken token = loadSinaToken(activity);
        // With nothing saved yet, the loaded token holds empty strings and expiry 0.
        if(token.isSessionValid()){
            handleSinaShare(activity, sinaApi, request, authInfo, token);
        }else{
            // SinaAuthListener saves the token on success, but the callback given here does
            // nothing, so this request is not sent; a later share call finds the saved token.
            sinaSsoHandler = new SsoHandler(activity, authInfo);
            sinaSsoHandler.authorize(new SinaAuthListener(activity, new ShareCallback() {
                @Override
                public void onFinished() {

                }
            }));
        }
    }

    /**
     * Sends through the Weibo client only if it is installed, supports the API, and reports a
     * support level of at least 10351. Otherwise it sends with authInfo and the token string,
     * which is empty when token is null; a token returned by that path is parsed, saved and shown
     * in a toast.
     */
    private static void handleSinaShare(final Activity activity, IWeiboShareAPI sinaApi, BaseRequest request, AuthInfo authInfo, Oauth2AccessToken token){
        if (sinaApi.isWeiboAppInstalled() && sinaApi.isWeiboAppSupportAPI() && sinaApi.getWeiboAppSupportAPI() >= 10351 ) {
            // sdk先判断是否可以分享，和installAPP的 URL Scheme的匹配情况，具体可以检测sdk本身的方法
            sinaApi.sendRequest(activity, request);
        } else {
            // 如果无法分享，则走client分享，如果判断登录，则是走webAPI分享
            sinaApi.sendRequest(activity, request, authInfo, token != null ? token.getToken() : "", new WeiboAuthListener() {
                @Override
                public void onComplete(Bundle values) {
                    Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(values);
                    ShareUtil.saveSinaToken(activity, newToken);
                    ToastUtil.showShortToast(activity, "onAuthorizeComplete token = " + newToken.getToken());
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onWeiboException(WeiboException exception) {

                }
            });
        }
    }

    /**
     * 分享到QQ
     * @param activity
     */
    public static void shareToQq(final Activity activity, ShareContent content){
        // The share bundle uses imageUrl (a URL) rather than the thumbnail or resource id, sets
        // appName to empty, and shortens the summary.
        Tencent tencent = Tencent.createInstance(content.getServer().getAppid(), activity);
        Bundle params = new Bundle();
        params.putString("targetUrl", content.getUrl());
        params.putString("title", content.getTitle());
        String imageUrl = content.getImageUrl();
        params.putString("imageUrl", imageUrl);
        params.putString("summary", abbreviate(content.getDescription()));
        params.putString("appName", "");

        // The share runs only when the instance is created; every listener callback is empty, so
        // the user sees no result message.
        if(tencent != null){
            tencent.shareToQQ(activity, params, new IUiListener() {
                @Override
                public void onComplete(Object o) {

                }

                @Override
                public void onError(UiError uiError) {

                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    /**
     * 分享到微信
     * @param activity
     * @param content
     */
    public static void shareToWeChat(final Activity activity, ShareContent content){
        // An unrecognised scene falls back to timeline.
        int scene = content.getScene();
        if(scene != SendMessageToWX.Req.WXSceneSession && scene != SendMessageToWX.Req.WXSceneTimeline && scene != SendMessageToWX.Req.WXSceneFavorite){
            scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        // Created with signature checking on, and registered with the same app id on each call.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, content.getServer().getAppid(), true);
        api.registerApp(content.getServer().getAppid());
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = content.getUrl();
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = content.getTitle();
        msg.description = abbreviate(content.getDescription());

        Bitmap bitmap = content.getThumb();
        if(bitmap == null && content.getThumbResId() != 0){
            bitmap = BitmapFactory.decodeResource(activity.getResources(), content.getThumbResId());
        }
        msg.setThumbImage(bitmap);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "webpage" plus the current milliseconds.
        req.transaction = makeUniqueId("webpage");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * A null prefix yields just the millisecond count; otherwise the count is appended, so
     * "webpage" at 123 gives "webpage123".
     */
    private static String makeUniqueId(String str){
        return str == null ? String.valueOf(System.currentTimeMillis()) : str + System.currentTimeMillis();
    }

    /**
     * Token 存取
     **/
    public static void saveSinaToken(Context context, Oauth2AccessToken token) {
        // With a null context or token, nothing is written.
        if (context == null || token == null){
            return;
        }
        // The file name and keys must match loadSinaToken and SinaAuthListener. commit writes
        // synchronously.
        SharedPreferences pref = context.getSharedPreferences("com_weibo_sdk_android", Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("uid", token.getUid());
        editor.putString("access_token", token.getToken());
        editor.putString("refresh_token", token.getRefreshToken());
        editor.putLong("expires_in", token.getExpiresTime());
        editor.commit();
    }

    /**
     * 获取Token
     **/
    public static Oauth2AccessToken loadSinaToken(Context context) {
        // A null context returns null; otherwise the result is always a new, non-null token.
        if (context == null){
            return null;
        }
        Oauth2AccessToken token = new Oauth2AccessToken();
        SharedPreferences pref = context.getSharedPreferences("com_weibo_sdk_android", Context.MODE_APPEND);
        // Missing keys fall back to empty strings and an expiry of 0.
        token.setUid(pref.getString("uid", ""));
        token.setToken(pref.getString("access_token", ""));
        token.setRefreshToken(pref.getString("refresh_token", ""));
        token.setExpiresTime(pref.getLong("expires_in", 0L));
        return token;
    }
}
