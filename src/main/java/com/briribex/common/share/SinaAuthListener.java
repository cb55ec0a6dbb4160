/*
 * Receives the result of the Weibo SSO authorization that ShareUtil.doSinaShare starts. On
 * completion it parses the token from the bundle and stores it only if the session is valid, then
 * notifies the optional ShareCallback. It uses the same preference file and keys that
 * ShareUtil.loadSinaToken reads. Errors and cancellation show a toast and log an error without
 * calling the callback.
 */
package com.briribex.common.share;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.briribex.common.log.LogHelper;
import com.briribex.common.util.ToastUtil;

class SinaAuthListener implements com.sina.weibo.sdk.auth.WeiboAuthListener {
    private Activity activity;
    private ShareCallback callback;

    public SinaAuthListener(Activity activity, ShareCallback callback){
        this.activity = activity;
        this.callback = callback;
    }
    @Override
    public void onWeiboException(com.sina.weibo.sdk.exception.WeiboException exception) {
        // Shows and logs the SDK exception's message.
        ToastUtil.showShortToast(activity, "Sina Share Auth exception : " + exception.getMessage());
        LogHelper.error("ShareUtil-Sina", "Sina Share Auth exception : " + exception.getMessage());
    }

    @Override
    public void onComplete(Bundle values) {
        com.sina.weibo.sdk.auth.Oauth2AccessToken token = com.sina.weibo.sdk.auth.Oauth2AccessToken.parseAccessToken(values);
        // If the token is invalid, nothing is stored, the callback is not called and no message
        // appears.
        if (token.isSessionValid()) {
            // Writes the same file and keys as ShareUtil.saveSinaToken, so any change must be made
            // in both places.
            SharedPreferences pref = activity.getSharedPreferences("com_weibo_sdk_android", Context.MODE_APPEND);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("uid", token.getUid());
            editor.putString("access_token", token.getToken());
            editor.putString("refresh_token", token.getRefreshToken());
            editor.putLong("expires_in", token.getExpiresTime());
            editor.commit();
            // The callback is optional and is skipped when null.
            if(callback != null){
                callback.onFinished();
            }
        }
    }

    @Override
    public void onCancel() {
        // Cancellation is logged at error level, the same as an exception.
        ToastUtil.showShortToast(activity, "取消授权");
        LogHelper.error("ShareUtil-Sina", "取消授权");
    }
}
