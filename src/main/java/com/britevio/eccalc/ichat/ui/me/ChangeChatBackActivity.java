/*
 * Lets the user pick a chat background image, uploads it and stores its URL in shared preferences
 * under the user id followed by "ChangeChat". On open, the stored value is shown as a preview
 * unless it is empty or "reset". The over button opens a single-photo picker, and its result
 * starts UploadBackgroundTask, which posts the file on a background thread. Back on the main
 * thread, the task parses the reply, keeps the first image's original URL in selectedBgPath and
 * previews it. The sure button saves that URL, while the title's right button saves "reset"
 * instead; both close the screen.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.UploadFileResult;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.MultipartUploader;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.selectphoto.PhotoSelectMode;
import com.britevio.eccalc.selectphoto.intent.PhotoPickerIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeChatBackActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Preview of the current or newly uploaded background.
     */
    private ImageView chatBgView;
    /**
     * URL returned by the last successful upload, null until then; this is the value sure saves.
     */
    private String selectedBgPath;
    /**
     * Kept so that onDestroy can cancel an upload that is still running.
     */
    private UploadBackgroundTask uploadTask;

    @Override
    public int getLayoutId() {
        return R.layout.a_activity_chang_chatbg;
    }

    @Override
    public void configView(Bundle saveInstanceState) {

        ImageView mLeftBack = findViewById(R.id.iv_title_left);
        ThemeUtil.applyTheme(mLeftBack);
        mLeftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView mTitle = findViewById(R.id.tv_title_center);
        mTitle.setTextColor(ThemeUtil.getThemeColor());
        mTitle.setText(InternationalizationHelper.getString("setbg"));
        TextView moreTv = findViewById(R.id.tv_title_right);
        moreTv.setTextColor(ThemeUtil.getThemeColor());
        moreTv.setText(InternationalizationHelper.getString("rcb"));

        ((TextView) findViewById(R.id.over)).setText(InternationalizationHelper.getString("cx"));
        ((TextView) findViewById(R.id.sure)).setText(InternationalizationHelper.getString("sure"));

        moreTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writing the "reset" marker clears this user's custom background; the load below
                // treats it the same as having no value.
                SharedPrefsUtils.putString(ChangeChatBackActivity.this,
                        MyApplication.getApp().getUserId() + "ChangeChat", "reset");
                finish();
            }
        });

        chatBgView = findViewById(R.id.chat_bg);

        TextView surebt = findViewById(com.britevio.eccalc.ichat.R.id.sure);

        TextView chongzhibt = findViewById(com.britevio.eccalc.ichat.R.id.over);

        surebt.setOnClickListener(this);

        chongzhibt.setOnClickListener(this);

        String ChatBackground = SharedPrefsUtils.getStringOrNull(this,
                MyApplication.getApp().getUserId() + "ChangeChat");
        // Only a stored, non-reset value is loaded; if loading fails, the chat_bg color is shown
        // instead.
        if (!TextUtils.isEmpty(ChatBackground) && !ChatBackground.equals("reset")) {
            Glide.with(this)
                    .load(ChatBackground)
                    .apply(
                            new RequestOptions().error(getResources().getDrawable(
                                    R.color.chat_bg)))
                    .into(chatBgView);

        }

    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.over:

                pickBackground();

                break;

            case R.id.sure:// 确认

                // selectedBgPath is set only after an upload completes, so confirming earlier
                // keeps the saved background.
                if (selectedBgPath != null) {
                    SharedPrefsUtils.putString(ChangeChatBackActivity.this,
                            MyApplication.getApp().getUserId() + "ChangeChat", selectedBgPath);
                }
                finish();

                break;

        }
    }

    private void pickBackground() {
        ArrayList<String> selectedPhotos = new ArrayList<>();
        PhotoPickerIntent intent = new PhotoPickerIntent(this);
        // Multi mode with a max count of 1 asks for at most one photo, with camera capture offered
        // and nothing preselected.
        intent.setSelectMode(PhotoSelectMode.MULTI);
        intent.setShowCamera(true);
        intent.setMaxCount(1);
        intent.setSelectedPaths(selectedPhotos);
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or any other request code does nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                DialogUtils.showProgressDefault(this);
                // Only the first returned path is uploaded. The progress dialog shown here is
                // dismissed in applyBackground, or in onDestroy if the screen goes first.
                uploadTask = new UploadBackgroundTask();
                uploadTask.execute(data.getStringArrayListExtra("select_result").get(0));
            } else {
                ToastUtils.showToast(this, InternationalizationHelper.getString("JX_selectionFailure"));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // An upload still running is cancelled, so its result never reaches this destroyed screen.
        if (uploadTask != null && uploadTask.getStatus() != AsyncTask.Status.FINISHED) {
            uploadTask.cancel(true);
            DialogUtils.dismissProgress();
        }
        super.onDestroy();
    }

    /**
     * Runs the upload off the main thread and hands the server's JSON reply to applyBackground on
     * the main thread; after a cancel from onDestroy, AsyncTask does not call onPostExecute.
     */
    class UploadBackgroundTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return uploadImage(params);
        }

        @Override
        protected void onPostExecute(String result) {
            applyBackground(result);
        }

        /**
         * Sends one multipart request to the configured upload URL, with the token, the user id
         * and a from value of "moments" as parameters and the chosen file path as the single file,
         * and returns the raw reply.
         */
        protected String uploadImage(String... params) {
            //上传file到自己的服务器
            Map<String, String> urls = new HashMap<>();
            urls.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
            urls.put("userId", MyApplication.getApp().getUserId());
            urls.put("from", "moments");
            List<String> names = new ArrayList<>();
            names.add(params[0]);
            return new MultipartUploader().postMultipartForm(mConfig.uploadUrl, urls, names);
        }

        protected void applyBackground(String result) {
            super.onPostExecute(result);
            // The dialog is closed before parsing, so both the failure toast and the success path
            // leave it closed.
            DialogUtils.dismissProgress();
            UploadFileResult res = JSON.parseObject(result, UploadFileResult.class);
            // A null reply object, missing data or an empty image list counts as failure and
            // leaves selectedBgPath unchanged, so sure keeps whatever was there before.
            if (res == null || res.getData() == null || res.getData().getImages() == null || res.getData().getImages().isEmpty()) {
                ToastUtils.showToast(ChangeChatBackActivity.this, InternationalizationHelper.getString("JX_UploadFailed"));
                return;
            }
            List<UploadFileResult.Sources> sources = res.getData().getImages();
            // Only the first image's original URL is kept, and it replaces any URL from an earlier
            // upload.
            selectedBgPath = sources.get(0).getOriginalUrl();

            // The preview falls back to the app_black color if the uploaded URL fails to load.
            Glide.with(ChangeChatBackActivity.this)
                    .load(selectedBgPath)
                    .apply(new RequestOptions().error(androidx.core.content.ContextCompat.getDrawable(ChangeChatBackActivity.this, R.color.app_black)))
                    .into(chatBgView);

        }
    }
}
