/*
 * Shows a web page in a WebView with a title bar, an animated progress bar, a load timeout, and an
 * error view with a retry button. In chat mode it also lets the user share the page into a chat as
 * a reply. configView reads the URL and modes from intent extras, then initWebView wires every
 * view and starts the load. Timeout and error callbacks post message 1 to the handler, which swaps
 * the WebView for the error layout; refresh swaps them back. File inputs on the page open a
 * camera-or-gallery chooser, and onActivityResult returns the choice to the page through the
 * stored callback.
 */
package com.britevio.eccalc.ichat.ui.tool;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.dfqin.grantor.PermissionListener;
import com.github.dfqin.grantor.PermissionsUtil;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.message.InstantMessageActivity;
import com.britevio.eccalc.ichat.ui.tool.download.CommonWebView;
import com.britevio.eccalc.ichat.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class WebViewActivity extends BaseActivity {

    /**
     * Shows the title from onReceivedTitle. buildShareJson reads it back as the share title.
     */
    private TextView titleView;
    private CommonWebView webView;

    private ProgressBar progressBar;
    /**
     * Bar position read at each progress callback. It is the start value of the next animation,
     * and the timer thread reads it to decide whether a load timed out.
     */
    private int progress;
    /**
     * True from the first 100 percent callback until the fade-out ends, so repeated 100 callbacks
     * start only one fade.
     */
    private boolean pageFinished = false;

    private boolean showTitle = true;

    private LinearLayout errorLayout;
    private Button refreshButton;
    private View titleBar;

    private Timer timeoutTimer;
    /**
     * A load that has not reached 100 after 30 seconds is shown as failed.
     */
    private long timeoutMillis = 30000;

    /**
     * Set only from the isChat extra. toUserId and messageId are read only in chat mode and
     * identify the message that a share replies to.
     */
    private boolean chatMode;
    private String url;
    private String toUserId;
    private String messageId;


    /**
     * Created on the main thread, so messages sent from the timer thread arrive here and the
     * visibility changes run on the UI thread. Message 1, the only one handled, means the page
     * failed or timed out.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (webView.getVisibility() == View.VISIBLE) {
                    webView.setVisibility(View.GONE);
                }
                if (errorLayout.getVisibility() == View.GONE) {
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        ;
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    public void initData() {
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).fitsSystemWindows(true).init();
        if (getIntent() != null) {
            url = getIntent().getStringExtra("url");
            // Defaults to true. False hides the title bar and makes the window full screen.
            showTitle = getIntent().getBooleanExtra("showtitle", true);
            // A missing or empty url falls back to the app's index page under AppConfig.baseUrl.
            // Trimming comes after the fallback, so both paths are trimmed.
            if (TextUtils.isEmpty(url)) {
                url = AppConfig.baseUrl + "/app/index.html";
            }
            url = url.trim();

            chatMode = getIntent().getBooleanExtra("isChat", false);
            if (chatMode) {
                chatMode = getIntent().getBooleanExtra("isChat", false);
                if (chatMode) {
                    toUserId = getIntent().getStringExtra("to_user_id");
                    messageId = getIntent().getStringExtra("messageId");
                }
            }

            // Runs only when an intent exists, so the views are wired only in that case.
            initWebView();
        }
    }

    /**
     * 初始化WebView
     */
    private void initWebView() {
        findViewById(R.id.iv_common_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReturnBack();
            }
        });
        titleView = findViewById(R.id.tv_common_title);
        webView = findViewById(R.id.mWebView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorLayout = findViewById(R.id.layoutcontain);
        refreshButton = findViewById(R.id.refreshbtn);

        // Undoes the handler's swap before reloading, so the page is visible again while it loads.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.getVisibility() == View.GONE) {
                    webView.setVisibility(View.VISIBLE);
                }
                if (errorLayout.getVisibility() == View.VISIBLE) {
                    errorLayout.setVisibility(View.GONE);
                }
                webView.reload();
            }
        });
        titleBar = findViewById(R.id.showtitle);
        if (!showTitle) {
            titleBar.setVisibility(View.GONE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // 设置WebView
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setAlpha(1.0f);
                super.onPageStarted(view, url, favicon);

                // A new load cancels the previous load's timeout, so only one timer is pending per
                // page.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                }
                // The task captures this local timer, so it cancels its own timer even after
                // timeoutTimer points at a newer one.
                final Timer timer = new Timer();
                timeoutTimer = timer;
                TimerTask tt = new TimerTask() {
                    @Override
                    public void run() {
                        if (progress < 100) {
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                            timer.cancel();
                            timer.purge();
                        }
                    }
                };
                // The first run comes after timeoutMillis. If progress is still below 100 at that
                // point, the task posts message 1 and cancels the timer.
                timeoutTimer.schedule(tt, timeoutMillis, 1);// 30秒后仍未加载完成则认定超时
            }

            // 重写此方法可处理网络错误的情况
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError
                    error) {
                super.onReceivedError(view, request, error);
                // In this callback only the no-connection error shows the error view; other
                // request failures leave the page as it is.
                if ("net::ERR_INTERNET_DISCONNECTED".equals(error.getDescription())) {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                }
            }

            // 重写此方法可处理网络错误的情况
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // The older error callback shows the error view for any error code.
                super.onReceivedError(view, errorCode, description, failingUrl);
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
                timeoutTimer.cancel();
                timeoutTimer.purge();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A finished page stops its pending timeout.
                timeoutTimer.cancel();
                timeoutTimer.purge();
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning false lets this WebView load every link itself instead of handing it
                // to another app.
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Read before the bar changes, so the next animation starts where the last one
                // left off.
                progress = progressBar.getProgress();

                // Example: with the bar at 60 and newProgress 100, the bar is set to 100 and fades
                // from there. A 100 that arrives while pageFinished is still true goes to
                // animateProgress instead.
                if (newProgress >= 100 && !pageFinished) {
                    pageFinished = true;
                    progressBar.setProgress(newProgress);
                    fadeOutProgress(progressBar.getProgress());
                } else {
                    animateProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titleView.setText(title);
            }

            // 处理网页中的文件选择
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true tells the WebView that the callback will be answered. The
                // callback is kept until handleFileChooserResult delivers a result and clears it.
                WebViewActivity.this.filePathCallback = filePathCallback;
                WebViewActivity.this.openFileChooser();
                return true;
            }
        });
        // The send-to-friend button exists only in chat mode.
        if (chatMode) {
            TextView shareView = findViewById(R.id.tv_title_right);
            shareView.setVisibility(View.VISIBLE);
            shareView.setText(InternationalizationHelper.getString("JXSendToFriend"));
            shareView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The strings the picker returns are shown as images in ImageSourceDialog, and
                    // the image the user taps is sent as the reply.
                    FriendPicker.getInstance().pickFriends(url, new FriendPicker.FriendPickCallback<String>() {

                        @Override
                        public void onFriendsPicked(List<String> users) {
                            new ImageSourceDialog(WebViewActivity.this, users, new ImageSourceDialog.ImageSelectListener() {
                                @Override
                                public void onImageSelected(String image) {
                                    sendReplyMessage(image);
                                }
                            }).show();
                        }

                        // Single picks are ignored here.
                        @Override
                        public void onFriendPicked(String oUserId) {
                        }
                    });
                }
            });
        }
        webView.loadUrl(url);
    }

    /**
     * Loads the message being replied to and rewrites it as a type 82 share holding the page
     * title, URL and chosen image. It saves the message under a new packet id, then opens
     * InstantMessageActivity on that message and closes this page. messageId and toUserId are
     * reassigned before the save and the intent, so both carry the new values.
     */
    private void sendReplyMessage(String image) {
        String mLoginUserId = MyApplication.getApp().getUserId();
        ChatMessage chatMsg = ChatMessageDao.getInstance().findMsgById(mLoginUserId, toUserId, messageId);
        // 生成回复的内容
        chatMsg.setContent(buildShareJson(image));
        chatMsg.setType(82);
        // A random UUID without its four hyphens, giving 32 hex characters.
        messageId = UUID.randomUUID().toString().replaceAll("-", "");
        chatMsg.setPacketId(messageId);
        toUserId = "10010";
        ChatMessageDao.getInstance().saveNewSingleChatMessage(mLoginUserId, toUserId, chatMsg);

        Intent intent = new Intent(mContext, InstantMessageActivity.class);
        intent.putExtra("to_user_id", toUserId);
        intent.putExtra("messageId", messageId);
        intent.putExtra("chat_type", "reply_chat");
        startActivity(intent);
        finish();
    }

    private String buildShareJson(String image) {
        // 使用JSONObject转义标题等内容中的特殊字符
        JSONObject json = new JSONObject();
        try {
            json.put("title", titleView.getText().toString().trim());
            json.put("url", String.valueOf(url));
            // String.valueOf turns null into the text "null", so the key is always present; a null
            // image gives "img":"null".
            json.put("img", String.valueOf(image));
        } catch (JSONException e) {
            // The checked exception is rethrown unchecked, so callers need no handler.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }


    private void animateProgress(int progress) {
        // Starts from the field, not from the parameter that shadows it. For example, it moves the
        // bar from 40 to 70 over 300 ms.
        ObjectAnimator anim = ObjectAnimator.ofInt(progressBar, "progress", new int[]{WebViewActivity.this.progress, progress});
        anim.setDuration(300); // 动画时长
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }

    private void fadeOutProgress(final int progress) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(progressBar, "alpha", 1.0f, 0f);
        anim.setDuration(1500); // 动画时长
        anim.setInterpolator(new DecelerateInterpolator());
        // 关键, 添加动画进度监听器
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = valueAnimator.getAnimatedFraction();      // 0.0f ~ 1.0f
                // Example: when fading from 60 the offset is 40, so halfway through the bar shows
                // 80, and it reaches 100 as alpha reaches 0.
                int offset = 100 - progress;
                progressBar.setProgress((int) (progress + offset * fraction));
            }
        });

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Resets the bar for the next load and clears pageFinished, so the next page can
                // fade out again.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
                pageFinished = false;
            }
        });
        anim.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the page history first. Only when there is no history does the key
        // reach the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();// 返回前一个页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The title bar's back icon follows the same rule as the back key.
     */
    @Override
    protected boolean onReturnBack() {
        if (webView.canGoBack()) {
            webView.goBack();// 返回前一个页面
            return true;
        }
        return super.onReturnBack();

    }

    ////////////////////////////////////////////////////////////// 打开文件选择器

    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * The file the camera is told to write to. It is delivered to the page when a result carries
     * no URI.
     */
    private Uri cameraImageUri;

    /**
     * Without camera and storage permission, this asks for both and returns. On grant it calls
     * itself again, which now passes the check. With both permissions, it builds a chooser around
     * a gallery picker and adds one capture intent per installed camera activity; every path uses
     * request code 2.
     */
    private void openFileChooser() {
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PermissionsUtil.hasPermission(WebViewActivity.this, permissions)) {
            PermissionsUtil.TipInfo strategy = new PermissionsUtil.TipInfo(InternationalizationHelper.getString("JX_Tip"), InternationalizationHelper.getString("JX_get_camera_storage_permission"), InternationalizationHelper.getString("JX_Cancel"), InternationalizationHelper.getString("JX_go_granted"));
            PermissionsUtil.requestPermission(WebViewActivity.this, new PermissionListener() {
                @Override
                public void permissionGranted(String[] permissions) {
                    //权限通过
                    openFileChooser();
                }

                @Override
                public void permissionDenied(String[] permission) {
                    ToastUtils.showToast(WebViewActivity.this, InternationalizationHelper.getString("JX_get_permission_failed"));
                    // The gallery needs neither permission, so it is still offered, without the camera.
                    Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    galleryIntent.setType("image/*");
                    startActivityForResult(Intent.createChooser(galleryIntent, "Image Chooser"), 2);
                }
            }, permissions, true, strategy);
            return;
        }

        //----  相机 相册 选择对话框
        //拍照照片临时存储
        String storage = Environment.getExternalStorageDirectory() + "/tmppic";
        File dirFile = new File(storage);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        Date curDate = new Date();// 获取当前的日期
        File file;
        // The name is the current time to the second, inside tmppic on external storage.
        String filepath = storage + "/" + sdf.format(curDate) + ".jpeg";
        file = new File(filepath);
        cameraImageUri = Uri.fromFile(file);

        List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = MyApplication.getAppContext().getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            // Each camera is told to save into cameraImageUri, so its result intent need not carry
            // the image.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            cameraIntents.add(intent);
        }
        // intent跳转到图库
        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");
        // 创建一个chooser
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Image Chooser");
        // The camera intents appear beside the gallery in the same chooser. With no camera
        // installed, the array is empty and only the gallery is offered.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        startActivityForResult(chooserIntent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 2, which both chooser paths use, is handled.
        if (requestCode == 2) {
            Uri result = null;
            // filePathCallback takes priority. uploadMessage is answered only when it is the sole
            // pending callback, with cameraImageUri whenever no URI came back, including results
            // other than OK.
            if (uploadMessage != null || filePathCallback != null) {
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    result = intent.getData();
                }

                if (filePathCallback != null) {
                    handleFileChooserResult(requestCode, resultCode, intent);
                } else {
                    if (uploadMessage != null) {
                        if (result == null) {
                            uploadMessage.onReceiveValue(cameraImageUri);
                            uploadMessage = null;
                        } else {
                            uploadMessage.onReceiveValue(result);
                            uploadMessage = null;
                        }
                    }
                }
            }


        }
    }

    /**
     * Answers filePathCallback exactly once and then clears it. A result other than OK delivers
     * null, cancelling the pick. OK with no intent, or with no URI in it, is taken as a camera capture. A non-null data
     * string replaces any ClipData multi-selection with a single URI.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
        // Returns without answering for any other request code, or when no callback is pending.
        if (requestCode != 2 || filePathCallback == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent == null) {
                // An OK result with no intent is taken as the camera case.
                results = new Uri[]{cameraImageUri};
            } else {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    // One URI per ClipData item; for example, three picked images give an array of
                    // three.
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }

                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
                if (results == null)
                    results = new Uri[]{cameraImageUri};
            }
        }
        if (results != null) {
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        } else {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }
}
