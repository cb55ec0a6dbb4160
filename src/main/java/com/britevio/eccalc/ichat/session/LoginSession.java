/*
 * Tracks the chat login as an integer state kept in MyApplication and announces changes as
 * broadcasts. restoreLoginState derives the state at startup from LoginPrefs and the saved User
 * row. handleLoginResult writes a successful login response into the database, prefs and app
 * fields, then sets state 6. checkUserStatus, called later from MainActivity, posts a status check
 * to the server and moves the state to 6, 2 or 4. Once crashRestartFlag is set, checkUserStatus
 * returns at once, so the check runs at most once.
 */
package com.britevio.eccalc.ichat.session;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.LoginRegisterResult;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.db.dao.UserDao;
import com.britevio.eccalc.ichat.net.ObjectRequest;
import com.britevio.eccalc.ichat.net.BaseResponse;
import com.britevio.eccalc.ichat.net.ObjectResponse;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.util.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class LoginSession {
	/**
	 * Receivers registered with this filter get every action the send methods below emit; a new
	 * action must also be added here or those receivers miss it.
	 */
	public static IntentFilter getActionFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.britevio.eccalc.ichat.action.login");
		intentFilter.addAction("com.britevio.eccalc.ichat.action.logout");
		intentFilter.addAction("com.britevio.eccalc.ichat.action.conflict");
		intentFilter.addAction("com.britevio.eccalc.ichat.action.need_update");
		intentFilter.addAction("com.britevio.eccalc.ichat.action.login_give_up");

		return intentFilter;
	}

	/**
	 * 登录成功！
	 */
	public static void sendLoginBroadcast(Context context) {
		Intent intent = new Intent("com.britevio.eccalc.ichat.action.login");
		context.sendBroadcast(intent);
	}

	/**
	 * 登出或登录失败!
	 */
	public static void sendLogoutBroadcast(Context context) {
		Intent intent = new Intent("com.britevio.eccalc.ichat.action.logout");
		context.sendBroadcast(intent);
	}

	/**
	 * 放弃登录动作
	 */
	public static void sendLoginGiveUpBroadcast(Context context) {
		Intent intent = new Intent("com.britevio.eccalc.ichat.action.login_give_up");
		context.sendBroadcast(intent);
	}

	/**
	 * 登录冲突 !
	 */
	public static void sendConflictBroadcast(Context context) {
		Intent intent = new Intent("com.britevio.eccalc.ichat.action.conflict");
		context.sendBroadcast(intent);
	}

	/**
	 * 版本需要升级 !
	 */
	public static void sendNeedUpdateBroadcast(Context context) {
		Intent intent = new Intent("com.britevio.eccalc.ichat.action.need_update");
		context.sendBroadcast(intent);
	}

	/**
	 * 恢复登录状态. 1.登录用户信息. 2.检验登录状态.
	 */
	public static int restoreLoginState(Context context) {
		// Both keys must be present to get past state 0: with only a user id the state becomes 1,
		// with only a telephone it stays 0.
		boolean noUserId = TextUtils.isEmpty(LoginPrefs.getInstance(context).getUserId(""));
		boolean noTelephone = TextUtils.isEmpty(LoginPrefs.getInstance(context).getTelephone(null));

		int state = 0;

		if (noUserId || noTelephone) {
			if (!noUserId) {
				state = 1;
			}
		}else{
		    String userId = LoginPrefs.getInstance(context).getUserId("");
		    // Only a stored user with id, telephone, password and nickname restores a session; any
		    // other row leaves the state at 0.
		    User user = UserDao.getInstance().getUserByUserId(userId);
		    if(isUserComplete(user)){
                MyApplication.getApp().saveLoginUser(user);
                // The token and expiry are loaded into memory here so that hasStoredToken and
                // later requests can see them.
                MyApplication.getApp().cacheKey = LoginPrefs.getInstance(context).getAccessToken(null);
                MyApplication.getApp().startTime = LoginPrefs.getInstance(context).getExpiresIn(0);
                // Token present with the update flag (default true) gives 5, token present with
                // the flag false gives 3, no token gives 2.
                if(hasStoredToken()){
                    if(LoginPrefs.getInstance(context).getUpdate(true)){
                        state = 5;
                    }else {
                        state = 3;
                    }
                }else {
                    state = 2;
                }
                // A missing or blank password overrides all of these with 1; for example a token
                // plus the update flag first gives 5, then a blank password turns it into 1.
                String password = MyApplication.getApp().getPassword();
                if(password == null || password.trim().length() == 0){
                	state = 1;
                }
            }
		}

		// The state is stored so that checkUserStatus can read it later.
		MyApplication.getApp().setStoredInt(state);
		return state;
	}

	/**
	 * Forgets the session held in memory (the access token and its expiry that restoreLoginState
	 * loaded), after LoginPrefs were reset, so requests no longer carry the old token.
	 */
	public static void clear(Context context) {
		MyApplication.getApp().cacheKey = null;
		MyApplication.getApp().startTime = 0;
	}

	/**
	 * Returns false for null or for any empty field among these four; countryId and offline time
	 * are not checked.
	 */
	public static boolean isUserComplete(User u){
		if (u == null) {
			return false;
		}

		if (TextUtils.isEmpty(u.getUserId())) {
			return false;
		}
		if (TextUtils.isEmpty(u.getTelephone())) {
			return false;
		}
		if (TextUtils.isEmpty(u.getPassword())) {
			return false;
		}

		if (TextUtils.isEmpty(u.getNickName())) {
			return false;
		}

		return true;
	}

	public static boolean hasStoredToken(){
		// The in-memory cacheKey is passed as the default, so a token held only in memory still
		// counts when the prefs have none.
		return !TextUtils.isEmpty(LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
	}

	public static boolean handleLoginResult(Context context, String telephone, String password, int countryId,
			ObjectResponse<LoginRegisterResult> response, LoginStateListener listener) {

		if (response == null) {
			return false;
		}

		// Only result code 1 counts as success; any other code, a null response or missing data
		// returns false before anything is written.
		if (response.getResultCode() != 1) {
			return false;
		}

		if (response.getData() == null) {
			return false;
		}

		// The in-memory user is reused, so fields not set below keep their values.
		User loginUser = MyApplication.getApp().getLoginUser();
		if (loginUser == null) {
			loginUser = new User();
		}

		loginUser.setTelephone(telephone);
		loginUser.setPassword(password);
		loginUser.setUserId(response.getData().getUserId());
		loginUser.setNickName(response.getData().getNickName());
		loginUser.setCountryId(countryId);

		// The check runs before anything is persisted; for example, an empty nickname from the
		// server aborts the login.
		if (!isUserComplete(loginUser)) {
			return false;
		}
		
		// expires_in is in seconds and is turned into an absolute time; 7200 gives now plus
		// 7,200,000 ms.
		long startTime = System.currentTimeMillis() + (response.getData().getExpires_in() * 1000L);
		MyApplication.getApp().startTime = startTime;

		if (response.getData().getLogin() != null) {
			loginUser.setOfflineTime(response.getData().getLogin().getOfflineTime());
		}

		// If the database save fails, the prefs and stored state are left unchanged; only
		// startTime has been set by then.
		if (!UserDao.getInstance().saveUserLogin(loginUser, listener)) {
			return false;
		}

		MyApplication.getApp().saveLoginUser(loginUser);
		// The user id and telephone written here are the two keys restoreLoginState needs to get
		// past state 0.
		LoginPrefs.getInstance(MyApplication.getApp()).setUserId(response.getData().getUserId());
		LoginPrefs.getInstance(MyApplication.getApp()).setTelephone(telephone);
		LoginPrefs.getInstance(MyApplication.getApp()).setAccessToken(response.getData().getAccess_token());
		LoginPrefs.getInstance(MyApplication.getApp()).setExpiresIn(startTime);
		LoginPrefs.getInstance(MyApplication.getApp()).setUserPassword(password);

		AppConfig.saveLoginResult(response.getData());
		MyApplication.getApp().setMessageHelper(AppConfig.getConfig());

		// Setting the flag keeps checkUserStatus from re-checking a login that has just succeeded,
		// and state 6 marks the user as logged in.
		MyApplication.getApp().crashRestartFlag = true;
		MyApplication.getApp().setStoredInt(6);
		return true;
	}

	public interface LoginStateListener{
		public void onStatusChanged(int newState);
	}

	/**
	 * 在 MainActivity 中检查用户状态
	 */
	public static void checkUserStatus(final MainActivity activity, final CheckFailedListener listener){
		Log.e("Background+++","MainActivity中开始调用检查用户状态方法");
		// A set flag means the check already ran or a login was just handled.
		if(MyApplication.getApp().crashRestartFlag){
			return;
		}
		final int status = MyApplication.getApp().getStoredInt();
		// States 0 and 1 have no session to verify, so the flag is set and no later check runs.
		if(status == 0 || status == 1){
			MyApplication.getApp().crashRestartFlag = true;
			return;
		}else{
		    User user = MyApplication.getApp().getLoginUser();
		    // For an incomplete user the state drops to 0 or 1 depending on the telephone; the
		    // flag stays unset, so a later call checks again.
		    if(!isUserComplete(user)){
		        if(TextUtils.isEmpty(LoginPrefs.getInstance(activity).getTelephone(null))){
		            MyApplication.getApp().setStoredInt(0);
                }else {
		            MyApplication.getApp().setStoredInt(1);
                }
				return;
            }
		    if(status == 6){
		        MyApplication.getApp().crashRestartFlag = true;
				sendLoginBroadcast(activity);
		        return;
            }
            // State 4 is the value a failed serial check below writes, so it is not sent again.
            if(status == 4){
		        MyApplication.getApp().crashRestartFlag = true;
		        return;
            }
			// Only states 2, 3 and 5 reach the server check.
			Map<String,String> params = new HashMap<>();
			LoginPrefs prefs = LoginPrefs.getInstance(MyApplication.getAppContext());
			String token = prefs.getAccessToken(MyApplication.getApp().cacheKey);
			params.put("access_token",token);
			params.put("userId",user.getUserId());
			params.put("serial",DeviceInfo.getDeviceId(activity));
			double latitude = MyApplication.getApp().getLocationHelper().getLatitude();
			double longitude = MyApplication.getApp().getLocationHelper().getLongitude();
			// A coordinate of exactly 0 is treated as unknown and left out of the request.
			if(latitude != 0){
				params.put("latitude",String.valueOf(latitude));
			}
			if(longitude != 0){
				params.put("longitude",String.valueOf(longitude));
			}
			ObjectRequest<LoginRegisterResult> request = new ObjectRequest<>(
					MyApplication.getApp().getMessageHelper().checkStatusUrl, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					android.util.Log.d("login_check", "");
					// After a network error the flag stays unset, so the check can run again on a
					// later call.
					if(listener != null){
						listener.onCheckFailed();
					}
				}
			}, new ObjectRequest.ResponseListener<LoginRegisterResult>() {
				@Override
				public void onResponse(ObjectResponse<LoginRegisterResult> response) {
					// Only a parsed successful response that carries data marks the check as done.
					if (BaseResponse.defaultParser(activity, response, false) && response.getData() != null) {
						MyApplication.getApp().crashRestartFlag = true;
						int tokenExists = response.getData().getTokenExists();
						int serialStatus = response.getData().getSerialStatus();
						AppConfig.saveLoginResult(response.getData());
						MyApplication.getApp().setMessageHelper(AppConfig.getConfig());

						android.util.Log.d("login_check", "tokenExists" + tokenExists);
						android.util.Log.d("login_check", "serialStatus" + serialStatus);
						// serialStatus 2 is the only value that keeps the session; any other value
						// forces state 4. Within 2, only state 5 changes: to 6 if the token
						// exists, otherwise to 2.
						if(serialStatus == 2){
							if(tokenExists == 1){
								if(status == 5){
									Log.e("Background+++","调完自动登录接口之后，Token也存在，用户状态为：6");
									MyApplication.getApp().setStoredInt(6);
								}
							}else{
								if(status == 5){
									Log.e("Background+++","调完自动登录接口之后，Token也存在，用户状态为：6");
									MyApplication.getApp().setStoredInt(2);
								}
							}
						}else{
							MyApplication.getApp().setStoredInt(4);
						}

						// State 6 triggers the login broadcast and state 3 the need-update one;
						// for example status 3 with serialStatus 2 stays 3 and sends need_update.
						if(MyApplication.getApp().getStoredInt() == 6){
							sendLoginBroadcast(activity);
						}else if(MyApplication.getApp().getStoredInt() == 3){
							sendNeedUpdateBroadcast(activity);
						}
					}else{
						if(listener != null){
							listener.onCheckFailed();
						}
					}
				}
			}, LoginRegisterResult.class, params);
			// The tag marks this request in the Volley queue, where cancelAll can match it.
			request.setTag("checkStatus");

			activity.addDefaultRequest(request);
        }
	}

	/**
	 * Called when the request fails on the network or its response does not parse as a success
	 * with data.
	 */
	public interface CheckFailedListener{
		public void onCheckFailed();
	}
}
