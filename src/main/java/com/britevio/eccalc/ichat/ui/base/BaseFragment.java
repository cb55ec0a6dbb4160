package com.britevio.eccalc.ichat.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.permission.PermissionRequester;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.LoadingDialog;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Base of the app's fragments. The root view is inflated once from inflateLayoutId() and kept, so
 * a fragment coming back keeps its views; onCreateView(savedInstanceState, isFirst) tells the
 * subclass whether the views are new. Like BaseActivity it gives the server addresses (mConfig),
 * the logged-in account and a progress dialog.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener, PermissionRequester.PermissionCallback {

    protected Context mContext;
    public AppConfig mConfig;
    private View mRootView;
    private Unbinder unbinder;
    private LoadingDialog progressDialog;

    protected abstract int inflateLayoutId();

    protected abstract void onCreateView(Bundle savedInstanceState, boolean isFirst);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        mConfig = MyApplication.getApp().getMessageHelper();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        boolean isFirst = false;
        if (mRootView == null) {
            mRootView = inflater.inflate(inflateLayoutId(), container, false);
            // Fills the fragment's @BindView fields (its _ViewBinding) before onCreateView uses them.
            unbinder = ButterKnife.bind(this, mRootView);
            isFirst = true;
        } else if (mRootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }
        onCreateView(savedInstanceState, isFirst);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        dismissDialog();
        super.onDestroy();
    }

    public View getRootView() {
        return mRootView;
    }

    public <T extends View> T findViewById(int id) {
        return mRootView == null ? null : mRootView.findViewById(id);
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
        return getActivity();
    }

    public void showToast(String text) {
        ToastUtils.showToast(getActivity(), text);
    }

    public void logErrorInfo(String error) {
        Log.e(getClass().getSimpleName(), String.valueOf(error));
    }

    public void startPage(Class<?> activityClass) {
        startActivity(new Intent(getActivity(), activityClass));
    }

    public String getCurrentUserId() {
        User user = MyApplication.getApp().getLoginUser();
        if (user != null && user.getUserId() != null) {
            return user.getUserId();
        }
        return MyApplication.getApp().getUserId();
    }

    public String getCurrentLoginNickName() {
        User user = MyApplication.getApp().getLoginUser();
        return user == null ? "" : user.getNickName();
    }

    public void showDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.Builder(getActivity())
                    .setMessage(InternationalizationHelper.getString("JX_Loading"))
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(false)
                    .build();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void showProgressDialogWithCancel() {
        showDialog();
    }

    public void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void dismissLoadingDialog() {
        dismissDialog();
    }

    /** Clicks on the fragment's views; a tab overrides it and calls super first. */
    @Override
    public void onClick(View v) {
    }

    // ---- permission results; a fragment overrides the ones it asks for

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
