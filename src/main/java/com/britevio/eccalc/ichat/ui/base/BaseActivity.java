package com.britevio.eccalc.ichat.ui.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.permission.PermissionRequester;
import com.britevio.eccalc.ichat.ui.WelcomeActivity;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.LoadingDialog;
import com.gyf.immersionbar.ImmersionBar;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Base of the app's screens. onCreate sets the layout from getLayoutId(), prepares the
 * ImmersionBar of the screen (the subclass sets its colours and calls init() in configView), then
 * calls configView and initData in that order. It also gives the screens the server addresses
 * (mConfig), the logged-in account, a progress dialog, the permission helper (whose results come
 * back to the callbacks below, which a screen overrides as it needs) and Volley requests tagged
 * with the screen, so cancelAll(tag) and onDestroy can cancel them.
 */
public abstract class BaseActivity extends AppCompatActivity implements PermissionRequester.PermissionCallback {

    protected final String TAG = getClass().getSimpleName();
    protected Context mContext;
    protected ImmersionBar mImmersionBar;
    public AppConfig mConfig;
    /** Set by a screen that opened another and wants to know when it is shown again. */
    protected boolean isFinish;
    /** Cleared by a screen that must not be left with the back key for a while. */
    protected boolean canBack = true;

    private Unbinder unbinder;
    private boolean requestsAdded;
    private PermissionRequester permissionRequester;
    private LoadingDialog progressDialog;

    public abstract int getLayoutId();

    public abstract void configView(Bundle savedInstanceState);

    public abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mConfig = MyApplication.getApp().getMessageHelper();
        ActivityStack.getInstance().push(this);
        // A layout id of 0 means the screen builds its views itself in configView.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
            // Fills the screen's @BindView fields (its _ViewBinding) before configView uses them.
            unbinder = ButterKnife.bind(this);
        }
        mImmersionBar = ImmersionBar.with(this);
        configView(savedInstanceState);
        initData();
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().pop(this);
        if (requestsAdded) {
            MyApplication.getApp().getDbHelper().cancelRequestsContaining(requestTag());
        }
        dismissDialog();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroy();
    }

    public <T extends View> T findviewById(int id) {
        return findViewById(id);
    }

    public String getCurrentUserId() {
        User user = MyApplication.getApp().getLoginUser();
        if (user != null && user.getUserId() != null) {
            return user.getUserId();
        }
        return MyApplication.getApp().getUserId();
    }

    public String getCurrentLoginPassword() {
        return MyApplication.getApp().getPassword();
    }

    public String getCurrentLoginNickName() {
        User user = MyApplication.getApp().getLoginUser();
        return user == null ? "" : user.getNickName();
    }

    public boolean isCanBack() {
        return canBack;
    }

    public void setCanBack(boolean canBack) {
        this.canBack = canBack;
    }

    public PermissionRequester getPermissionManagerUtil() {
        if (permissionRequester == null) {
            permissionRequester = new PermissionRequester(this, this);
        }
        return permissionRequester;
    }

    // ---- requests

    private String requestTag() {
        return getClass().getSimpleName() + Integer.toHexString(hashCode());
    }

    /**
     * Queues a Volley request with retries. A request tag set before (e.g. "login") is kept so
     * cancelAll(thatTag) finds it.
     */
    public void addDefaultRequest(Request<?> request) {
        if (request.getTag() == null) {
            request.setTag(requestTag());
        }
        requestsAdded = true;
        MyApplication.getApp().getDbHelper().addRequest(requestTag(), request);
    }

    public void addShortRequest(Request<?> request) {
        if (request.getTag() == null) {
            request.setTag(requestTag());
        }
        requestsAdded = true;
        MyApplication.getApp().getDbHelper().addRequestNoRetry(requestTag(), request);
    }

    public void cancelAll(String tag) {
        MyApplication.getApp().getDbHelper().cancelByTag(requestTag(), tag);
    }

    // ---- dialogs

    public void showProgressDialog() {
        showProgress(false, null);
    }

    public void showProgressDialogWithCancel() {
        showProgress(true, null);
    }

    public void showProgressDialogWithCancel(DialogInterface.OnCancelListener listener) {
        showProgress(true, listener);
    }

    public void showLoadingDialog() {
        showProgress(true, null);
    }

    /** The loading dialog, as BaseFragment.showDialog gives it; dismissDialog closes it. */
    public void showDialog() {
        showProgress(true, null);
    }

    private void showProgress(boolean cancelable, DialogInterface.OnCancelListener listener) {
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.Builder(this)
                    .setMessage(InternationalizationHelper.getString("JX_Loading"))
                    .setCancelable(cancelable)
                    .setCanceledOnTouchOutside(false)
                    .build();
        }
        progressDialog.setCancelable(cancelable);
        progressDialog.setOnCancelListener(listener);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void dismissLoadingDialog() {
        dismissDialog();
    }

    // ---- shared by the presenter views (contract.BaseView.View)

    private Friend targetFriend;

    /** The friend (or room) this screen talks to, for its presenter. */
    public Friend getTargetFriend() {
        return targetFriend;
    }

    public void setTargetFriend(Friend friend) {
        this.targetFriend = friend;
    }

    public Context getCurrentContext() {
        return this;
    }

    public void showToast(String text) {
        ToastUtils.showToast(this, text);
    }

    public void logErrorInfo(String error) {
        Log.e(getClass().getSimpleName(), String.valueOf(error));
    }

    /**
     * The user asked to go back (title-bar arrow or back key); a screen with its own history (a web
     * page) goes back there first. Returns true when handled; here the screen closes.
     */
    protected boolean onReturnBack() {
        finish();
        return true;
    }

    /** The action bar's up arrow was pressed. Returns true when handled; here it goes back. */
    protected boolean onHomeAsUp() {
        return onReturnBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && onHomeAsUp()) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The app's state was lost (its process was reclaimed) while this screen stayed: start again
     * from the launcher screen.
     */
    protected void protectApp() {
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    public void hideSoftInput() {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    // ---- permission results; a screen overrides the ones it asks for

    @Override
    public void onCameraPermissionSuccess(int requestCode) {
    }

    @Override
    public void onLocationPermissionSuccess(int requestCode) {
    }

    @Override
    public void onBluetoothPermissionSuccess(int requestCode) {
    }

    @Override
    public void onAudioPermissionSuccess(int requestCode) {
    }

    @Override
    public void onTakePhotosPermissionSuccess(int requestCode) {
    }

    @Override
    public void onRecordVideoPermissionSuccess(int requestCode) {
    }

    @Override
    public void onWriteExternalPermissionSuccess(int requestCode) {
    }

    @Override
    public void onAudioChatPermissionSuccess(int requestCode) {
    }

    @Override
    public void onVideoChatPermissionSuccess(int requestCode) {
    }

    @Override
    public void isGotoPermissionManager(boolean isGoto) {
    }
}
