/*
 * Builds its screen in code, not from a layout resource: a title, a text box, a resource label, a
 * row for the subclass's buttons from addActions, and a publish button. Subclasses report a chosen
 * file through setFile, which needs configView to have created resourceText first. publish either
 * wraps the shared resource, or uploads the file on a background executor and returns to the main
 * thread through the handler. toResources turns the upload answer into the one-element resource
 * array. post sends the moment through publishIdea and closes the screen on success.
 */
package com.britevio.eccalc.ichat.ui.circle.range;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.UploadFileResult;
import com.britevio.eccalc.ichat.bean.WriteIdeaBean;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.session.MultipartUploader;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.BackgroundExecutor;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Publishes a moment that carries one voice clip or video with an optional text: the file chosen
 * on the screen is uploaded (uploadUrl), then the post goes to the circle with its resource list
 * ([{oUrl, length, size}]). Opened with "type" = "share", the resource was uploaded before and
 * comes as JSON in "share_audio_circle_json"; nothing is uploaded then. A published post ends the
 * screen with RESULT_OK.
 */
abstract class SendResourceActivity extends BaseActivity {

    /**
     * Bound to the main looper so the upload result, which touches views and dialogs, is handled
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected EditText textEdit;
    protected TextView resourceText;
    protected LinearLayout actions;
    /** The local file to upload, or null. */
    protected String filePath;
    /** Length in seconds of the clip or video. */
    protected long lengthSeconds;
    /** An already uploaded resource (sharing). */
    private JSONObject sharedResource;

    /** The post type the circle knows: 3 voice, 4 video. */
    protected abstract String postType();

    protected abstract String titleText();

    /** Adds the screen's own buttons (record, pick) to the actions row. */
    protected abstract void addActions(LinearLayout actions);

    @Override
    public int getLayoutId() {
        // 0 means no layout resource; configView builds the views and calls setContentView itself.
        return 0;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        // Converts dp to pixels: at density 2.0, 16 dp becomes 32 px.
        float d = getResources().getDisplayMetrics().density;
        int pad = (int) (16 * d);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setTextSize(18);
        title.setText(titleText());
        root.addView(title);

        textEdit = new EditText(this);
        textEdit.setHint(InternationalizationHelper.getString("JX_SayEmpty"));
        textEdit.setMinLines(3);
        root.addView(textEdit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        resourceText = new TextView(this);
        resourceText.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(resourceText);

        actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(actions);

        Button publish = new Button(this);
        publish.setText(InternationalizationHelper.getString("JX_Publish"));
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });
        root.addView(publish);
        setContentView(root);

        // In share mode no action buttons are added, so filePath stays null and publish relies on
        // sharedResource.
        if ("share".equals(getIntent().getStringExtra("type"))) {
            // Unparseable JSON leaves sharedResource null; publish then falls through to the file
            // check and shows select_failed.
            try {
                sharedResource = JSON.parseObject(getIntent().getStringExtra("share_audio_circle_json"));
            } catch (RuntimeException e) {
                sharedResource = null;
            }
            if (sharedResource != null) {
                // getLongValue yields 0 when "length" is missing.
                lengthSeconds = sharedResource.getLongValue("length");
                resourceText.setText(sharedResource.getString("oUrl"));
            }
        } else {
            addActions(actions);
        }
    }

    @Override
    public void initData() {
    }

    /** Shows the chosen local file. */
    protected void setFile(String path, long seconds) {
        filePath = path;
        lengthSeconds = seconds;
        // Example: a file "a.m4a" with 12 seconds shows as a.m4a  12"; a length of 0 shows only
        // the name.
        resourceText.setText(new File(path).getName() + (seconds > 0 ? "  " + seconds + "\"" : ""));
    }

    private void publish() {
        // A shared resource is posted as it came, inside a one-element array, with no upload.
        if (sharedResource != null) {
            JSONArray resources = new JSONArray();
            resources.add(sharedResource);
            post(resources.toJSONString());
            return;
        }
        // Also checks existence, since the file may have been removed after it was chosen.
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("select_failed"));
            return;
        }
        // The dialog covers the upload; on failure it is dismissed here, otherwise post's callback
        // dismisses it.
        showProgressDialog();
        // Copied so a later setFile during the upload does not change which file is sent.
        final String path = filePath;
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("access_token", MyApplication.getApp().getDeviceToken());
                params.put("userId", MyApplication.getApp().getUserId());
                List<String> files = new ArrayList<>();
                files.add(path);
                // A blocking multipart upload on the executor thread; an empty or null answer
                // counts as failure in toResources.
                String result = new MultipartUploader().postMultipartForm(mConfig.uploadUrl, params, files);
                // Parsing also runs off the main thread, and only the final string or null is
                // handed back.
                final String resources = toResources(result, path);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resources == null) {
                            dismissDialog();
                            ToastUtils.showToast(SendResourceActivity.this, InternationalizationHelper.getString("JX_UploadFailed"));
                        } else {
                            post(resources);
                        }
                    }
                });
            }
        });
    }

    /** The uploaded file as the post's resource list, or null when the upload failed. */
    private String toResources(String uploadResult, String path) {
        if (TextUtils.isEmpty(uploadResult)) {
            return null;
        }
        UploadFileResult result;
        try {
            result = JSON.parseObject(uploadResult, UploadFileResult.class);
        } catch (RuntimeException e) {
            return null;
        }
        if (result == null || result.getData() == null) {
            return null;
        }
        UploadFileResult.Data data = result.getData();
        List<UploadFileResult.Sources> sources = new ArrayList<>();
        // Audios, videos and then others are merged in that order, and only the first entry's URLs
        // are used.
        if (data.getAudios() != null) sources.addAll(data.getAudios());
        if (data.getVideos() != null) sources.addAll(data.getVideos());
        if (data.getOthers() != null) sources.addAll(data.getOthers());
        if (sources.isEmpty() || TextUtils.isEmpty(sources.get(0).getoUrl())) {
            return null;
        }
        JSONObject resource = new JSONObject();
        resource.put("oUrl", sources.get(0).getoUrl());
        resource.put("tUrl", sources.get(0).gettUrl());
        // The length set by setFile, or 0 when it was never set.
        resource.put("length", lengthSeconds);
        // Size in bytes of the local file; File.length returns 0 when the file no longer exists.
        resource.put("size", new File(path).length());
        JSONArray resources = new JSONArray();
        resources.add(resource);
        return resources.toJSONString();
    }

    private void post(String resources) {
        showProgressDialog();
        // The text may be empty. The request runs on the io scheduler and its results arrive on
        // the main thread.
        ApiRepository.getInstance(this).publishIdea(postType(), textEdit.getText().toString(), resources)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WriteIdeaBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(WriteIdeaBean bean) {
                        dismissDialog();
                        // A null or unsuccessful answer keeps the screen open with its input, so
                        // the user can publish again.
                        if (bean != null && bean.isSuccess()) {
                            // RESULT_OK tells the opener that a post was published.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtils.showToast(SendResourceActivity.this, InternationalizationHelper.getString("JX_PublishFailed"));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissDialog();
                        ToastUtils.showNetError(SendResourceActivity.this);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
