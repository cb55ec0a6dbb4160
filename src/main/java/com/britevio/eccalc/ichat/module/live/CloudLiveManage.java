package com.britevio.eccalc.ichat.module.live;

import android.content.Context;
import android.text.TextUtils;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.LoginCloudBean;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The session with the live-room cloud service. The app's user logs in there as "hvac" + user id
 * with the hashed app password; an account that does not exist yet is registered first. The
 * signature of the session (getUserToken) signs the live-room requests.
 */
public class CloudLiveManage {

    public interface Callback {
        void onSuccess();

        void onFailure(int code, String message);
    }

    public static final String USER_PREFIX = "hvac";

    private static final CloudLiveManage INSTANCE = new CloudLiveManage();

    private Context context;
    private LoginCloudBean loginInfo;

    public static CloudLiveManage getInstance() {
        return INSTANCE;
    }

    public void initContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized String getUserToken() {
        return loginInfo == null ? "" : loginInfo.getUserSig();
    }

    public synchronized LoginCloudBean getLoginInfo() {
        return loginInfo;
    }

    private static boolean valid(LoginCloudBean bean) {
        return bean != null && !TextUtils.isEmpty(bean.getUserSig());
    }

    public void loginCloudLive(final Callback callback) {
        MyApplication app = MyApplication.getApp();
        if (context == null || app == null || TextUtils.isEmpty(app.getUserId())) {
            callback.onFailure(-1, "not logged in");
            return;
        }
        final String userId = USER_PREFIX + app.getUserId();
        final String password = DeviceIdHasher.hash(app.getPassword());
        final ApiRepository api = ApiRepository.getInstance(context);
        api.loginCloud(userId, password)
                .flatMap(bean -> valid(bean) ? Observable.just(bean)
                        : api.registerCloud(userId, password).flatMap(r -> api.loginCloud(userId, password)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bean -> {
                    if (valid(bean)) {
                        synchronized (CloudLiveManage.this) {
                            loginInfo = bean;
                        }
                        callback.onSuccess();
                    } else {
                        callback.onFailure(-2, "no session from the live service");
                    }
                }, error -> callback.onFailure(-3, String.valueOf(error.getMessage())));
    }

    public synchronized void logout() {
        loginInfo = null;
    }
}
