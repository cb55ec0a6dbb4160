/*
 * Shows a blocking notice once the session is found invalid, then sends the user back to a login
 * screen. The notice text is chosen from an integer stored on the application, and one case also
 * runs a ten-second countdown: a worker thread posts ticks to a main-thread Handler. Every way out
 * except the exit button (confirm, back, countdown end) goes through logout(). logout() calls the
 * server's logout endpoint while a user object is present, and otherwise or afterwards reaches
 * goToLoginPage(), which clears the stored login data and finishes this screen. The shared isRun
 * flag stops both the worker loop and the handler.
 */
package com.britevio.eccalc.ichat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.ui.account.LoginActivity;
import com.britevio.eccalc.ichat.ui.account.LoginHistoryActivity;
import com.britevio.eccalc.ichat.ui.base.ActionBackActivity;
import com.britevio.eccalc.ichat.ui.base.ActivityStack;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;
import com.britevio.eccalc.ichat.view.LoadingDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/*
* 检验
* 超量和无token回到这里 显示之后退出
* 倒计时之后退出
* */
public class UserCheckedActivity extends ActionBackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Only on Android 8.0 with a translucent or floating theme, the manifest orientation is
        // reset to unspecified. This runs before super.onCreate so the platform already sees the
        // cleared value.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            clearFixedOrientation();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_checked);
        // The window does not close on an outside tap, so only the two buttons and back leave the
        // notice.
        if (Build.VERSION.SDK_INT >= 11) {
            setFinishOnTouchOutside(false);
        }
        initViews();
    }

    /**
     * Reads the hidden Window styleable array and calls the hidden static
     * ActivityInfo.isTranslucentOrFloating through reflection. Any reflection failure is printed
     * and counts as false, so callers keep normal orientation handling.
     */
    private boolean isTranslucentOrFloating() {
        boolean isTranslucentOrFloating = false;
        try {
            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable").getField("Window").get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            try {
                Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
                m.setAccessible(true);
                isTranslucentOrFloating = (boolean) m.invoke(null, ta);
                m.setAccessible(false);
            } finally {
                ta.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    /**
     * Overwrites screenOrientation on the activity's private ActivityInfo. Returns false if the
     * field cannot be read.
     */
    private boolean clearFixedOrientation() {
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo o = (ActivityInfo) field.get(this);
            o.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Requests are dropped under the same condition that onCreate checks, so a later call
        // cannot put a fixed orientation back.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            // 8.0上有BUG，在透明主题时禁止此行为
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    TextView timeView;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0x0100 && isRun) {
                timeCount--;
                timeView.setText(InternationalizationHelper.getString("Automatically_log_out") + "( " + timeCount + "s )");
                if (timeCount == 0) {
                    mHandler.removeCallbacksAndMessages(null);
                    isRun = false;
                    logout();
                }
            }
        }
    };
    private TextView titleView, desView;
    private Button leftBtn, rightBtn;
    /**
     * Shared by the worker thread and the main thread; clearing it ends the worker loop after its
     * current sleep.
     */
    private boolean isRun = true;
    private int timeCount = 10 ;

    private void initViews() {
        timeView=findViewById(R.id.time_view);
        titleView = (TextView) findViewById(R.id.title_tv);
        desView = (TextView) findViewById(R.id.des_tv);
        leftBtn = (Button) findViewById(R.id.left_btn);
        rightBtn = (Button) findViewById(R.id.right_btn);

        leftBtn.setText(InternationalizationHelper.getString("JX_Exit"));
        rightBtn.setText(InternationalizationHelper.getString("JX_Confirm"));
        // Only the values 2, 3 and 4 show the notice, each with its own text, and only 4 adds the
        // countdown. Any other value logs out at once and returns before the button listeners are
        // set.
        int loginType = MyApplication.getApp().getStoredInt();
        if (loginType == 2) {
            titleView.setText(InternationalizationHelper.getString("JX_overdue_title"));
            desView.setText(InternationalizationHelper.getString("JX_token_overdue_des"));
        } else if (loginType == 3) {
            titleView.setText(InternationalizationHelper.getString("JX_overdue_title"));
            desView.setText(InternationalizationHelper.getString("JX_deficiency_data_des"));
        } else if (loginType == 4) {
           startTimer();
           timeView.setVisibility(View.VISIBLE);
            titleView.setText(InternationalizationHelper.getString("JX_logout_title"));
            desView.setText(InternationalizationHelper.getString("JX_logout_des"));
        } else {
            logout();
            return;
        }
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes every activity tracked by ActivityStack without logging out, so the
                // stored login data stays as it is.
                ActivityStack.getInstance().finishAll();
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ticks are cancelled and the worker stopped first, so the countdown cannot start
                // a second logout.
                mHandler.removeCallbacksAndMessages(null);
                isRun = false;
                logout();
            }
        });
    }

    /**
     * The worker thread sleeps a second before each tick. It loops until isRun is cleared by the
     * confirm button, back, the countdown reaching zero, or onDestroy.
     */
    private void startTimer() {
        timeView.setText(InternationalizationHelper.getString("Automatically_log_out") + "( "+timeCount+"s )");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The loop sleeps before it sends, so the first tick comes about one second after
                // the initial label is set.
                while (isRun) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(0x0100);
                }
            }
        };
        new Thread(runnable).start();
    }

    private void logout() {
        // With no logged-in user there is nothing to end on the server, so control goes straight
        // to the login screen.
        User loginUser = MyApplication.getApp().getLoginUser();
        if (loginUser != null) {
            requestRemoteLogout();
        } else
            goToLoginPage();
    }

    private void goToLoginPage() {
        // The history screen is chosen only when both the stored user id and the stored telephone
        // are non-empty. The prefs are cleared only after this check; clearing them first would
        // always select LoginActivity.
        boolean hasLoggedInHistory = (!TextUtils.isEmpty(LoginPrefs.getInstance(this).getUserId("")) && !TextUtils.isEmpty(LoginPrefs.getInstance(this).getTelephone(null)));
        if (hasLoggedInHistory)
            startActivity(new Intent(UserCheckedActivity.this, LoginHistoryActivity.class));
        else
            startActivity(new Intent(UserCheckedActivity.this, LoginActivity.class));
        LoginPrefs.getInstance(this).clear();
        finish();
        Intent intent=new Intent("FINISH_MAIN");
        sendBroadcast(intent);
        overridePendingTransition(0,0);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the confirm button: it logs out rather than just closing the notice.
        mHandler.removeCallbacksAndMessages(null);
        isRun = false;
        logout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the worker loop and drops queued ticks, so no tick is handled after the activity
        // is gone.
        isRun = false;
        mHandler.removeCallbacksAndMessages(null);
    }


    private void requestRemoteLogout() {
        LoadingDialog.showLoading(this);
        User myUser = MyApplication.getApp().getLoginUser();
        //请求参数
        Map<String, String> params = new HashMap<>();
        String telephone = myUser.getTelephone();
        int contryId = myUser.getCountryId();
        // The substring drops as many leading characters as the country id has digits. For
        // example, country id 86 and telephone "86123456" give "123456", which is then hashed. The
        // area code itself is sent separately as areaCode.
        params.put("telephone", DeviceIdHasher.hash(telephone.substring(("" + contryId).length())));
        // The token is read here, before goToLoginPage clears the prefs in the callback.
        String token = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
        params.put("access_token", token);
        params.put("areaCode", "" + contryId);
        ApiClient.newShopApi().url(MyApplication.getApp().getMessageHelper().logoutUrl).params(params).build().execute(new JsonCallback<String>(String.class) {
            @Override
            public void onSuccess(DataResponse<String> result) {
                LoadingDialog.dismissLoading();
                goToLoginPage();
            }

            @Override
            public void onError(Call call, Exception e) {
                LoadingDialog.dismissLoading();
                goToLoginPage();
            }
        });
    }
}
