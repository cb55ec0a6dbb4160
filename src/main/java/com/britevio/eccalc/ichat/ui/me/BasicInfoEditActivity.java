/*
 * Builds the profile screen in code in configView, then initData fills it from the logged-in user,
 * or closes the screen at once when there is none. That one user object is shared by every editor
 * here: the nickname dialog and the signature result change it in place and call saveUser.
 * saveUser stores the user locally and posts it to the server. Avatar picks come back through
 * onActivityResult and are uploaded on a background executor, and the result is posted to the
 * main-thread handler to update the view.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.UploadFileResult;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.UserDao;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.session.MultipartUploader;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.circle.BasicInfoActivity;
import com.britevio.eccalc.ichat.util.BackgroundExecutor;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.selectphoto.PhotoSelectMode;
import com.britevio.eccalc.selectphoto.intent.PhotoPickerIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The logged-in user's own profile, opened from the "me" tab's avatar: a new avatar picture is
 * uploaded (uploadUrl, "from" = "avatar") and shown at once; the nickname and the signature
 * (MySignatureActivity) are edited here and kept with the logged-in user; the public profile as
 * others see it is one tap away.
 */
public class BasicInfoEditActivity extends BaseActivity {

    /**
     * Request codes matched in onActivityResult. The avatar comes from the photo picker, the
     * signature from MySignatureActivity.
     */
    private static final int REQUEST_AVATAR = 1;
    private static final int REQUEST_SIGNATURE = 2;
    /** MySignatureActivity's result code for an entered signature. */
    private static final int RESULT_SIGNATURE = 256;

    /**
     * Bound to the main looper so the upload thread can post its view updates back to the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private User user;
    private ImageView avatarView;
    private TextView nickNameView;
    private TextView signatureView;

    @Override
    public int getLayoutId() {
        // No layout resource is used: configView builds the views and calls setContentView itself.
        return 0;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        float d = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The padding is 16 dp on every side, which is 48 px at density 3.0.
        root.setPadding((int) (16 * d), (int) (16 * d), (int) (16 * d), (int) (16 * d));

        TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(17);
        title.setText(InternationalizationHelper.getString("JX_BaseInfo"));
        root.addView(title);

        avatarView = new ImageView(this);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The avatar is an 80 dp square, centre-cropped so a non-square picture fills it without
        // distortion.
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams((int) (80 * d), (int) (80 * d));
        avatarLp.gravity = Gravity.CENTER_HORIZONTAL;
        avatarLp.topMargin = (int) (16 * d);
        root.addView(avatarView, avatarLp);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAvatar();
            }
        });

        nickNameView = addRow(root, InternationalizationHelper.getString("JX_NickName"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editNickName();
            }
        });
        signatureView = addRow(root, InternationalizationHelper.getString("PERSONALIZED_SIGNATURE"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(BasicInfoEditActivity.this, MySignatureActivity.class), REQUEST_SIGNATURE);
            }
        });
        addRow(root, InternationalizationHelper.getString("JX_BaseInfo"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows this user's profile in BasicInfoActivity, keyed by the current user id.
                Intent intent = new Intent(BasicInfoEditActivity.this, BasicInfoActivity.class);
                intent.putExtra("userId", getCurrentUserId());
                startActivity(intent);
            }
        });
        setContentView(root);
    }

    /**
     * Adds a tappable label/value row and returns the value TextView so the caller can fill it
     * later. The whole row takes the click, not just the text. Both widths are 0 with weights 1
     * and 2, so a 300 px row gives the label 100 px and the value 200 px.
     */
    private TextView addRow(LinearLayout root, String label, View.OnClickListener listener) {
        float d = getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, (int) (14 * d), 0, (int) (14 * d));
        TextView name = new TextView(this);
        name.setText(label);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView value = new TextView(this);
        value.setGravity(Gravity.END);
        row.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        row.setOnClickListener(listener);
        root.addView(row);
        return value;
    }

    @Override
    public void initData() {
        // This relies on configView having already created the views filled below. Without a
        // logged-in user there is nothing to edit, so the screen closes.
        user = MyApplication.getApp().getLoginUser();
        if (user == null) {
            finish();
            return;
        }
        ImageLoader.getInstance().displayAvatar(user.getUserId(), avatarView, true);
        nickNameView.setText(user.getNickName());
        signatureView.setText(user.getDescription());
    }

    private void editNickName() {
        // The listener gets the dialog's EditText as its view. A blank trimmed name leaves the
        // user unchanged.
        DialogUtils.showInputDialogMaxLength(this, InternationalizationHelper.getString("JX_NickName"),
                user.getNickName(), 1, 1, 20, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = ((EditText) v).getText().toString().trim();
                        if (!TextUtils.isEmpty(name)) {
                            // The user object is changed before saveUser, so both the stored copy
                            // and the request carry the new name. The label is updated without
                            // waiting for the server.
                            user.setNickName(name);
                            saveUser();
                            nickNameView.setText(name);
                        }
                    }
                });
    }

    /** Keeps the change with the logged-in user and sends it to the server (userUpdateUrl). */
    private void saveUser() {
        // The change is saved locally before the request is sent. A failed request only shows a
        // toast and does not undo the local change.
        UserDao.getInstance().saveUserLogin(user, null);
        MyApplication.getApp().saveLoginUser(user);
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("nickname", user.getNickName());
        // A null description is left out of the request rather than put in as a null value.
        if (user.getDescription() != null) {
            params.put("description", user.getDescription());
        }
        ApiClient.post().url(mConfig.userUpdateUrl).params(params).build().execute(new JsonCallback<Void>(Void.class) {
            @Override
            public void onSuccess(DataResponse<Void> response) {
                // Any code other than 1 is shown to the user as the server's message.
                if (response.getCode() != 1) {
                    ToastUtils.showToast(BasicInfoEditActivity.this, response.getMsg());
                }
            }

            @Override
            public void onError(okhttp3.Call call, Exception e) {
                ToastUtils.showUnknownError(BasicInfoEditActivity.this);
            }
        });
    }

    /**
     * Single selection with the camera offered, at most one picture, and nothing selected at the
     * start.
     */
    private void pickAvatar() {
        PhotoPickerIntent intent = new PhotoPickerIntent(this);
        intent.setSelectMode(PhotoSelectMode.SINGLE);
        intent.setShowCamera(true);
        intent.setMaxTotal(1);
        intent.setSelectedPaths(new ArrayList<String>());
        startActivityForResult(intent, REQUEST_AVATAR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only MySignatureActivity's own result code counts; any other result leaves the signature
        // as it was. The new text comes in the extra logan and is saved the same way as the
        // nickname.
        if (requestCode == REQUEST_SIGNATURE && resultCode == RESULT_SIGNATURE && data != null) {
            String signature = data.getStringExtra("logan");
            user.setDescription(signature);
            saveUser();
            signatureView.setText(signature);
        } else if (requestCode == REQUEST_AVATAR && resultCode == RESULT_OK && data != null) {
            // Only the first picked path is uploaded. A missing or empty list does nothing.
            ArrayList<String> paths = data.getStringArrayListExtra("select_result");
            if (paths != null && !paths.isEmpty()) {
                uploadAvatar(paths.get(0));
            }
        }
    }

    /**
     * The progress dialog stays up for the whole upload. It is dismissed on the main thread
     * whether the upload succeeds or fails.
     */
    private void uploadAvatar(final String path) {
        showProgressDialog();
        // The user id and the request fields are read here on the UI thread, before the work moves
        // to the background.
        final String userId = user.getUserId();
        final Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("from", "avatar");
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<String> files = new ArrayList<>();
                files.add(path);
                // A blocking multipart POST, which is why it runs on the executor. Its raw
                // response text is parsed below.
                String response = new MultipartUploader().postMultipartForm(mConfig.uploadUrl, params, files);
                boolean ok = false;
                // A response that does not parse, parses to null, or reports no stored file counts
                // as a failure. The RuntimeException from parsing is caught so the worker does not
                // crash.
                try {
                    UploadFileResult result = JSON.parseObject(response, UploadFileResult.class);
                    ok = result != null && result.getSuccessCount() > 0;
                } catch (RuntimeException e) {
                    ok = false;
                }
                // Copied into a final local so the posted Runnable can capture it.
                final boolean uploaded = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog();
                        if (uploaded) {
                            // The user id is marked as updated in ImageLoader before the avatar is
                            // displayed again.
                            ImageLoader.markAvatarUpdated(userId);
                            ImageLoader.getInstance().displayAvatar(userId, avatarView, true);
                        } else {
                            ToastUtils.showToast(BasicInfoEditActivity.this, InternationalizationHelper.getString("JX_uploadFailure"));
                        }
                    }
                });
            }
        });
    }
}
