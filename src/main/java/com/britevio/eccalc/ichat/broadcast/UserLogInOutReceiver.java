/*
 * Dispatches account-state broadcasts to the MainActivity given at construction, matching
 * hard-coded action strings for login, logout, conflict, need-update and login-give-up. On login
 * it also uploads a push token to the server. loginWithSession posts the token from getUmengToken
 * with deviceId "1" to umengTokenUrl, while loginWithStoredToken posts firebaseToken with deviceId
 * "3" to firebaseTokenUrl. Both requests carry the access token read from LoginPrefs with the
 * application's cacheKey and run through ApiClient's asynchronous execute. Both ignore failures.
 */
package com.britevio.eccalc.ichat.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.ui.MainActivity;

import java.util.HashMap;

import okhttp3.Call;

/**
 * @功能描述: 用于接收用户登录登出的广播操作
 */

public class UserLogInOutReceiver extends BroadcastReceiver {

	private String action = null;
	private MainActivity mainActivity = null;

	public UserLogInOutReceiver(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every branch calls equals on this value, so the intent must carry an action.
		action = intent.getAction();

		if (action.equals("com.britevio.eccalc.ichat.action.login")) {
			Log.e("wzw", "用户登录操作");
			// The activity is told about the login before any token upload starts, and the upload
			// never reports back to it.
			mainActivity.onLoginSuccess();
			// 登录后向服务器提交推送token
			if (MyApplication.getApp().getLocationHelper().useUmengPush()) {
				loginWithSession();
			}else {
				// Outside China the Firebase token is sent; without one, the Umeng token.
				if (!TextUtils.isEmpty(MyApplication.getApp().firebaseToken)) { 
					loginWithStoredToken();
				}else {
					loginWithSession();
				}
			}
		} else if (action.equals("com.britevio.eccalc.ichat.action.logout")) {
			Log.e("wzw", "用户登出操作");
			mainActivity.logout();
		} else if (action.equals("com.britevio.eccalc.ichat.action.conflict")) {
			Log.e("wzw", "用户改变状态");
			mainActivity.onAccountChecked();
		} else if (action.equals("com.britevio.eccalc.ichat.action.need_update")) {
			Log.e("wzw", "需要更新");
			mainActivity.onNeedUpdate();
		} else if (action.equals("com.britevio.eccalc.ichat.action.login_give_up")) {
			Log.e("wzw", "用户放弃登录");
			mainActivity.onLoginGiveUp();
		}
	}

	/**
	 * 将firebaseToken提交到服务器
	 */
	private void loginWithStoredToken() {
		System.out.println("----------000000000000033333-----");
		// The emptiness check is repeated here, so calling this method without a firebaseToken
		// sends nothing.
		if(!TextUtils.isEmpty(MyApplication.getApp().firebaseToken)){
		HashMap<String, String> map = new HashMap<>();
		map.put("token", MyApplication.getApp().firebaseToken);
		map.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
		// This deviceId value differs from the "1" sent by loginWithSession, so the two upload
		// paths send distinguishable requests.
		map.put("deviceId", "3");
		ApiClient.newShopApi().url(AppConfig.firebaseTokenUrl).params(map).build().execute(new JsonCallback<Void>(Void.class) {
			@Override
			public void onSuccess(DataResponse<Void> response) {
				response.getMsg();
			}

			@Override
			public void onError(Call call, Exception e) {

			}
		});
		}
	}

	private void loginWithSession() {
		System.out.println("----------0000000000000-----");
		HashMap<String, String> map = new HashMap<>();
		// The token is read through getUmengToken with the application's deviceToken as its
		// argument, not taken from firebaseToken.
		map.put("token", LoginPrefs.getInstance(MyApplication.getAppContext()).getUmengToken(MyApplication.getApp().deviceToken));
		map.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
		System.out.println("-----access_token------");
		map.put("deviceId", "1");
		ApiClient.newShopApi().url(AppConfig.umengTokenUrl).params(map).build().execute(new JsonCallback<Void>(Void.class) {
			@Override
			public void onSuccess(DataResponse<Void> response) {
				response.getMsg();
				System.out.println("---------------------umeng!!!----------------"+response.toString());
			}

			@Override
			public void onError(Call call, Exception e) {

			}
		});
	}
}
