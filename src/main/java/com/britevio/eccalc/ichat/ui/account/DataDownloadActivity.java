/*
 * Shows a centred spinner with a loading label, starts the group-sync service and asks the server
 * for the account's friend list. A good answer is written through FriendDao, and the Runnable
 * handed to it opens MainActivity. A result code other than 1, or a network error (which also
 * shows a toast), goes straight to MainActivity. Every path ends in openMain, where the done flag
 * lets only the first call open the main screen, and the back key is ignored until then.
 */
package com.britevio.eccalc.ichat.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.AttentionUser;
import com.britevio.eccalc.ichat.call.ApiCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.xmpp.MyIntentService;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * Shown right after a log-in: fetches the account's friends (FRIENDS_ATTENTION_LIST) into the
 * local Friend table and starts the room sync (MyIntentService), then opens the main screen. A
 * failed download still goes on to the main screen, whose lists load again later.
 */
public class DataDownloadActivity extends BaseActivity {

    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread; it is passed to
     * addAttentionUsers together with the completion Runnable.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView statusText;
    /**
     * Set by the first openMain call that gets through, so a later success, error or completion
     * callback does nothing.
     */
    private boolean done;

    @Override
    public int getLayoutId() {
        // The screen builds its few views itself.
        return 0;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        // getLayoutId returns 0, so BaseActivity neither sets a layout nor binds views, and this
        // method must call setContentView itself.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.addView(new ProgressBar(this));
        statusText = new TextView(this);
        statusText.setGravity(Gravity.CENTER);
        statusText.setText(InternationalizationHelper.getString("JX_Loading"));
        root.addView(statusText);
        setContentView(root);
    }

    @Override
    public void initData() {
        // Groups come from their own service, side by side with the friends.
        startService(new Intent(this, MyIntentService.class));
        Map<String, String> params = new HashMap<>();
        // The token is read from LoginPrefs under the application's cache key, the one saved at
        // log-in.
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        ApiClient.newShopApi().url(mConfig.FRIENDS_ATTENTION_LIST).params(params).build()
                .execute(new ApiCallback<AttentionUser>(AttentionUser.class) {
                    @Override
                    public void onSuccess(ListResponse<AttentionUser> response) {
                        // With any code other than 1, nothing is stored, but the screen still
                        // moves on.
                        if (response.getCode() != 1) {
                            openMain();
                            return;
                        }
                        // The friends are stored under the current user id, and the main screen
                        // opens only from the Runnable, after the DAO has finished with the list.
                        FriendDao.getInstance().addAttentionUsers(handler, MyApplication.getApp().getUserId(),
                                response.getInstance(), new Runnable() {
                                    @Override
                                    public void run() {
                                        openMain();
                                    }
                                });
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtils.showNetError(DataDownloadActivity.this);
                        openMain();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // The download finishes on its own; back does not leave a half-filled account.
    }

    private void openMain() {
        // isFinishing also covers a screen that is already closing, so no second MainActivity is
        // started from a late callback.
        if (done || isFinishing()) {
            return;
        }
        done = true;
        FriendDao.getInstance().checkSystemFriend(MyApplication.getApp().getUserId());
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP: if a MainActivity already exists in the task, the activities above it are
        // closed and it is brought forward instead of stacking a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
