/*
 * An abstract Android activity that hosts an EcWebView page, a native text and voice input bar
 * whose results are pushed back into the page, and an Alipay payment entry point the page can
 * call. configView wires the web view's clients and registers this activity as its chrome,
 * progress, client, error and price listener, then initEmojiViews sets up the input bar from
 * Intent extras. Page calls arrive in handleCall, which saves them in the pending fields so the
 * permission callbacks and the image picker result can replay them through PriceJsBridge. Voice
 * recording runs through voiceTouchListener, startRecording, stopRecording and recordHandler,
 * which share the recorder, audioFilePath and recordStartTime fields. Back presses close
 * fullscreen video first, then step back in web history, then leave the activity.
 */
package com.britevio.eccalc.ichat.price;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaRecorder;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.briribex.common.net.JsonResponse;
import com.briribex.common.net.RemoteRequest;
import com.briribex.common.storage.StorageUtil;
import com.briribex.common.util.HttpUtil;
import com.briribex.common.util.StringUtil;
import com.briribex.common.util.ToastUtil;
import com.briribex.common.util.UuidGenerator;
import com.briribex.data.request.MediaRequestFactory;
import com.briribex.org.widget.webview.EcWebView;
import com.briribex.org.widget.webview.protocol.PriceAction;
import com.briribex.org.widget.webview.client.EcWebChromeClient;
import com.briribex.org.widget.webview.client.EcWebViewClient;
import com.briribex.org.widget.webview.listener.ErrorListener;
import com.briribex.org.widget.webview.listener.KeyScriptListener;
import com.briribex.org.widget.webview.listener.PriceCallListener;
import com.briribex.org.widget.webview.listener.ProgressListener;
import com.briribex.org.widget.webview.listener.WebChromeListener;
import com.briribex.org.widget.webview.util.EcMode;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.PayAliBean;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.callback.ResultCallback;
import com.britevio.eccalc.ichat.chat.MessageSender;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.pay.PayResult;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.AlipayHelper;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.LogUtils;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.dialog.LoadingDialog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class WebBaseActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,  WebChromeListener, PriceCallListener, KeyScriptListener, ErrorListener, ProgressListener {
     /**
      * Page JavaScript calls this on a WebView background thread. The order request runs on the io
      * scheduler and its result is observed on the main thread. Payment starts only for a valid
      * bean whose return code is "0", and jsCallbackHandler later reports the outcome to the page.
      * On any other code, or on an error, nothing is sent to the page.
      */
     @JavascriptInterface
    public void JSCallPay(final String aliPayTradesInfoReqField) {
        ApiRepository.getInstance(this).payByAlipay(aliPayTradesInfoReqField)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<PayAliBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(PayAliBean payAliBean) {
                        // For example, a return code of "0" starts the payment, while "1" or a
                        // null bean ends here without any effect.
                        if (CheckUtils.isValid(payAliBean) && CheckUtils.isEqual("0", payAliBean.getReturncode())) {
                            // The trade number is kept in a field because jsCallbackHandler needs
                            // it when the result arrives later. A second payment started before
                            // the first result arrives overwrites it.
                            tradeNo = payAliBean.getOut_trade_no();
                            AlipayHelper.getInstance().pay(WebBaseActivity.this, payAliBean.getOrderInfo(), jsCallbackHandler);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public TextView commonTitle;
    protected EcWebView webView;
    protected View titleBar;
    protected TextView titleTextView;
    protected String pageType;
    private String tradeNo;
    @SuppressLint("HandlerLeak")
    private Handler jsCallbackHandler=new Handler(){
        public void handleMessage(Message msg){
            LogUtils.log("zyx----------------------handler");
            PayResult payResult=new PayResult((Map<String,String>) msg.obj);
            payResult.parseResult();
            String resultStatus=payResult.getResultStatus();
            LogUtils.log("zyx------------------resultStatus1="+resultStatus);
            // With resultStatus "abc" and tradeNo "T1", this builds javascript:callJs('abc','T1'),
            // so the page must define a global callJs taking the status and the trade number.
            String javascript="javascript:callJs('" + resultStatus + "','" + tradeNo + "')";
            webView.evaluateJavascript(javascript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    LogUtils.log("zyx---------------value="+value);
                }
            });
        }
    };

    /**
     * The view is looked up again on every call. Null or empty text is ignored, and a layout
     * without title_text makes this do nothing. This is a different view from commonTitle, which
     * configView fills from tv_common_title.
     */
    public void setTitleText(String str) {
        if (!StringUtil.isEmpty(str)) {
            this.titleTextView = (TextView) findViewById(R.id.title_text);
            if (this.titleTextView != null) {
                this.titleTextView.setText(str);
            }
        }
    }

    /**
     * Assigned in configView; isFullscreenShowing and exitFullscreen dereference it, so neither
     * may run before configView.
     */
    private FullscreenChromeClient chromeClient;

    /**
     * When this returns true, onPageStart and onPageFinish neither show nor dismiss the loading
     * dialog.
     */
    public abstract boolean isDialogBlocked();

    private FrameLayout fullscreenContainer;
    /**
     * Upper bound for the seconds counter carried in recordHandler message 3. It caps the count
     * only and does not stop the recorder.
     */
    private final int maxRecordSeconds = 180;
    private long recordStartTime = 0;
    /**
     * A release within 1000 ms of recordStartTime discards the recording. For example, a release
     * at start+800 ms is dropped with a toast, while one at start+1500 ms is uploaded.
     */
    private final long minRecordDuration = 1000;
    /**
     * Null means there is no usable recording. startRecording sets it, and it is cleared again on
     * a start failure or on a recording that is too short.
     */
    private String audioFilePath = null;
    /**
     * Created at the end of initEmojiViews. The page callbacks check it with CheckUtils.isValid
     * before use, so a page event that comes earlier does not touch it.
     */
    private LoadingDialog loadingDialog;

    private View emojiLayout;

    private View talkTxtLayout;
    private View talkAudioLayout;
    private View switchAudioButton;
    private View switchBoardButton;
    private Button talkAudioBar;

    private View faceButton;
    private View msgLine;
    private EditText messageEdit;
    private View sendButton;
    private View emojiPanel;
    private ViewPager emojiPager;
    private LinearLayout emojiPageLayout;
    @Override
    public int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    public void initData() {

    }

    @Override
    public void configView(Bundle savedInstanceState) {
         // mImmersionBar comes from BaseActivity; this gives a white status bar with dark icons
         // and makes the content fit below it.
         mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).fitsSystemWindows(true).init();
        // WebView plays HTML5 video and shows fullscreen custom views only in a
        // hardware-accelerated window, which this flag requests.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        ButterKnife.bind(this);
         // The toolbar back icon takes the same path as the hardware back key, except that it does
         // not check for fullscreen video first.
         findViewById(R.id.iv_common_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReturnBack();
            }
        });
        commonTitle = (TextView) findViewById(R.id.tv_common_title);
        commonTitle.setText(InternationalizationHelper.getString("ar_myhome"));
        titleBar = findViewById(R.id.titleBar);
        webView = (EcWebView) findViewById(R.id.web_ecwebview);
        webView.setJavascript(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setTextZoom(100);//防止系统字体大小影响web
        // Every page load bypasses the HTTP cache and goes to the network.
        webView.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new EcWebViewClient(webView));
        // The custom chrome client is needed so that fullscreen video goes into
        // fullscreenContainer. That container is only assigned a few lines below, but the client
        // uses it only when WebView later calls onShowCustomView.
        chromeClient = new FullscreenChromeClient(webView);
        webView.setWebChromeClient(chromeClient);

        // All five listener roles are filled by this activity, so each of the overrides below
        // receives the page events.
        webView.setEcWebChromeClientListener(this);
        webView.setEcWebViewProgressListener(this);
        webView.setEcWebViewClientListener(this);
        webView.setEcWebViewErrorListener(this);
        webView.setEcWebPriceCallBack(this);

        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollToTop(false);

        // The page reaches this object as window.hvac, for example window.hvac.JSCallPay(info).
        webView.addJavascriptInterface(this, "hvac");
        CookieManager cookieManager = CookieManager.getInstance();
        // From API 21, third-party cookies are accepted per WebView; on older versions only the
        // global accept-cookie switch is set.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }

        fullscreenContainer = (FrameLayout) findViewById(R.id.web_audiofull_layout);

        initEmojiViews();
    }

    /**
     * Every id looked up here must exist in the inflated layout, because the listener calls that
     * follow dereference the views. The bar is then configured from the Intent extras
     * callricheditor, richInputMode and richeditorhint, and its default text is always "".
     */
    private void initEmojiViews() {
        emojiLayout = findViewById(R.id.web_emoji_layout);
        talkAudioLayout = findViewById(R.id.webview_emoji_layout_talk_audio_layout);
        talkTxtLayout = findViewById(R.id.webview_emoji_layout_talk_txt_layout);
        switchAudioButton = findViewById(R.id.webview_emoji_layout_btn_msg_switch_audio);
        switchBoardButton = findViewById(R.id.webview_emoji_layout_btn_msg_switch_board);
        talkAudioBar = (Button) findViewById(R.id.webview_emoji_layout_btn_talk_audio_bar);
        faceButton = findViewById(R.id.webview_emoji_layout_btn_msg_face);
        messageEdit = (EditText) findViewById(R.id.webview_emoji_layout_edit_message);
        sendButton = findViewById(R.id.webview_emoji_layout_btn_msg_sendmsg);
        msgLine = findViewById(R.id.webview_emoji_layout_msg_line);
        emojiPanel = findViewById(R.id.webview_emoji_layout_layout_emoji);
        emojiPager = (ViewPager) findViewById(R.id.webview_emoji_layout_viewpager_emoji);
        emojiPageLayout = (LinearLayout) findViewById(R.id.webview_emoji_layout_layout_emoji_page);

        switchAudioButton.setOnClickListener(this);
        switchBoardButton.setOnClickListener(this);
        messageEdit.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        faceButton.setOnClickListener(this);

        // The talk bar uses voiceTouchListener, not the activity's own onTouch, which always
        // returns false.
        talkAudioBar.setOnTouchListener(voiceTouchListener);

        setupRichInput(getIntent().getBooleanExtra("callricheditor", false), getIntent().getStringExtra("richInputMode"), "", getIntent().getStringExtra("richeditorhint"));
         loadingDialog = new LoadingDialog(this, "");
    }
    /**
     * Implements press-and-hold recording. A press starts amplitude polling (message 1) and the
     * seconds counter (message 3 with arg1 0) before startRecording. Those messages are handled
     * only after this method returns, so by then the recorder is already set. A release or cancel
     * stops the recorder, sends message 2 to end both loops, and then decides by duration whether
     * to upload. The method returns false, but the Button is clickable, so its own onTouchEvent
     * takes the press and the release still reaches this listener.
     */
    private View.OnTouchListener voiceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    System.out.println("----" + event.getAction());
                    // Without storage, the press starts nothing. The same check on release keeps
                    // the release branch from running for that press, as long as the storage state
                    // has not changed in between.
                    if (!StorageUtil.isStorageAvailable()) {
                        ToastUtil.showShortToast(v.getContext(), "请插入sd卡");
                        return false;
                    }
                    recordHandler.sendEmptyMessage(1);
                    Message message = Message.obtain(recordHandler, 3);
                    message.arg1 = 0;

                    recordHandler.sendMessage(message);
                    startRecording();
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    System.out.println("----" + event.getAction());

                    if (!StorageUtil.isStorageAvailable()) {
                        return false;
                    }
                    stopRecording();
                    recordHandler.sendMessage(Message.obtain(recordHandler, 2));
                    // recordStartTime is set even when startRecording fails. In that case
                    // audioFilePath is null, so a long press that failed to record falls through
                    // both branches and uploads nothing.
                    if (System.currentTimeMillis() - recordStartTime <= minRecordDuration) {
                        audioFileName = null;
                        audioFilePath = null;
                        ToastUtil.showLongToast(v.getContext(), "录音时间太短");
                    } else if (audioFilePath != null) {
                        uploadAudio(audioFilePath, null);
                    }
                    break;

                default:
                    break;
            }
            return false;
        }
    };

    /**
     * The file is uploaded on a new thread, and the reply is handled on the UI thread. The reply's
     * "data" field is cast to String, and a missing response or empty data ends silently. With no
     * callback, the uploaded data goes to the page as a richeditorval event. With a callback,
     * onClick(null) is called instead and the data is not passed on.
     */
    public void uploadAudio(final String filePath, final View.OnClickListener callback) {
        Thread uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> list = new ArrayList<String>();
                list.add(filePath);

                JsonResponse response = HttpUtil.sendRequest(MediaRequestFactory.createMediaFileRequest(list, RemoteRequest.RequestType.Request_HttpFileDEF));
                final String data = response != null ? (String) response.getField("data") : null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (StringUtil.isEmpty(data)) {
                            return;
                        }
                        if (callback == null) {
                            // For data "abc", this sends {data:"abc"}. Unlike the send button
                            // path, the value does not pass through escapeMessage.
                            String js = String.format("{data:\"%s\"}", data);
                            WebBaseActivity.this.getWebView().sendEventCallBack("richeditorval", js);
                        } else {
                            callback.onClick(null);
                        }
                    }
                });

            }
        });
        uploadThread.start();
    }
    private String audioFileName = null;
    /**
     * Non-null only from construction in startRecording until releaseRecorder runs. recordHandler
     * keeps its polling and counting loops going only while this is set.
     */
    private MediaRecorder recorder = null;

    protected boolean isFullscreenShowing() {
        return chromeClient.isCustomViewShowing();
    }

    /**
     * onHideCustomView already ends in portrait; the orientation is set to portrait here once more
     * after it returns.
     */
    public void exitFullscreen() {
        chromeClient.onHideCustomView();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isFullscreenShowing()) {
                exitFullscreen();
                return true;
            } else if (onReturnBack()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An inner class, so it can reach the activity's fullscreenContainer, webView and
     * setRequestedOrientation.
     */
    class FullscreenChromeClient extends EcWebChromeClient {
        private EcWebView webViewRef;

        public FullscreenChromeClient(EcWebView webViewRef) {
            super(webViewRef);
            this.webViewRef = webViewRef;
        }

        public boolean isCustomViewShowing() {
            // customView is set only between a completed onShowCustomView and the next
            // onHideCustomView.
            return customView != null;
        }

        /**
         * Flips the orientation based on the current configuration. Showing video from portrait
         * requests landscape, and the matching hide flips it back.
         */
        private void toggleOrientation() {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        private View customView;
        private CustomViewCallback customViewCallback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            toggleOrientation();
            // INVISIBLE rather than GONE keeps the web view's layout size while the video covers
            // it.
            if (webViewRef != null) {
                webViewRef.setVisibility(View.INVISIBLE);
            }
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The callback is stored so that onHideCustomView can tell WebView that fullscreen has
            // ended.
            fullscreenContainer.addView(view);
            customView = view;
            customViewCallback = callback;
            fullscreenContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            toggleOrientation();
            if (customView == null) {
                return;
            }

            // Whatever the toggle above requested, hiding always ends in portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            customView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            fullscreenContainer.removeView(customView);
            customView = null;
            fullscreenContainer.setVisibility(View.GONE);
            customViewCallback.onCustomViewHidden();
            // Show the content view.
            webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return true;
    }

    @Override
    public void onDialogDismissed() {
        onReturnBack();
    }

    @Override
    public void onProgressChanged(int progress) {

    }

    @Override
    public String getDefaultText() {
        return null;
    }

    //设置标题title
    @Override
    public void setTitle(String title) {
        if (!title.startsWith("http")) {
            setTitleText(title);
        }
    }

    @Override
    public boolean onJsDialog(EcMode mode, WebView view, String url, String message, JsResult defaultValue) {
        return PriceJsBridge.allowJsDialog(this, mode, view, url, message, defaultValue);
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public void onPageStart() {
         if (!isDialogBlocked() && CheckUtils.isValid(loadingDialog)) {
            loadingDialog.show();
         }
    }

    @Override
    public void onProgressUpdate(int newProgress) {

    }

    @Override
    public void onPageFinish() {
        String webUrl = webView.getUrl();
        System.out.println("打开：" + webUrl);
         if (!isDialogBlocked() && CheckUtils.isValid(loadingDialog)) {
            loadingDialog.dismiss();
         }
    }

    @Override
    public Object callScript(String openLocalUrl) {
        return PriceJsBridge.openLocalFile(webView, openLocalUrl);
    }

    /**
     * These fields form a single slot holding the last handleCall arguments. A second call before
     * a permission result replaces the first, and sendImageFile adds entries to pendingParams.
     */
    private PriceAction pendingType;
    private int pendingCallbackId;
    private String pendingMethodName;
    private Map<String, Object> pendingParams;

    @Override
    public Object handleCall(PriceAction type, int callbackId, String methodName, Map<String, Object> paramMap) {
        pendingType = type;
        pendingCallbackId = callbackId;
        pendingMethodName = methodName;
        pendingParams = paramMap;
        switch (type) {
            case Price_Default:
                if ("openGPS".equals(methodName)) {
                    if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
                        getPermissionManagerUtil().requestLocationPermission(1);
                        return null;
                    }
                    break;
                }
                return null;
            case Price_GetPhoto_All:
                if ("getPhoto".equals(methodName)) {
                    if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
                        getPermissionManagerUtil().requestTakePhotosPermission(1);
                        return null;
                    }
                    break;
                }
                return null;
            default:

                break;
        }
        return PriceJsBridge.handleJsBridgeCall(this, getWebView(), type, callbackId, methodName, paramMap);
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }


    @Override
    public void onReceivedSslError(SslErrorHandler handler, SslError error) {

    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        ToastUtil.showShortToast(this, String.format("%s(%d)", description, errorCode));
    }

    /**
     * Only results that come back with this request code are read as image picker results in
     * onActivityResult.
     */
    private static final int REQ_SELECT_IMAGE = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: ");
        switch (requestCode) {
            case REQ_SELECT_IMAGE:
                // 获取后台传递的数据消息
                if (data != null && data.getStringArrayListExtra("select_result") != null
                        && data.getStringArrayListExtra("select_result").size() > 0) {
                    // 获取返回的图片预览消息
                    ArrayList<String> imgList = data.getStringArrayListExtra("select_result");
                    if (imgList == null || imgList.size() == 0) {
                        return;
                    }
                    final String fromType = data.getStringExtra("from_type");
                    final ArrayList<String> fileList = new ArrayList<>();
                    // Only the first path's extension is checked. For example, ["a.gif","b.jpg"]
                    // is rejected as a whole, while ["a.jpg","b.gif"] goes ahead.
                    String type = CheckUtils.getFileExtension(imgList.get(0));
                    if (type.equals("gif")) {
                        ToastUtil.showShortToast(this, InternationalizationHelper.getString("file_type_not_support"));
                    } else {
                        for (String s : imgList) {
                            sendImageFile(imgList, fileList, s, fromType);
                        }
                    }
                } else {
                    ToastUtils.showToast(this, InternationalizationHelper.getString("JX_selectionFailure"));
                }
                break;
        }
    }

    /**
     * Compresses one picked image through MessageSender, using a ChatMessage with an empty
     * recipient. Each success appends the compressed file to the shared fileList. pendingParams
     * must already have been set by an earlier handleCall.
     */
    protected void sendImageFile(List<String> imgList, List<String> fileList, String img, String fromType) {
        ChatMessage message = new ChatMessage();
        message.setFilePath(img);
        message.setToUserId("");

        MessageSender sender = new MessageSender(this);
        sender.compressImage(null, message, new ResultCallback() {
            @Override
            public void onError(String error) {
                ToastUtil.showShortToast(WebBaseActivity.this, error);
            }

            @Override
            public void onSuccess(Object object) {
                File file = (File) object;
                fileList.add(file.getAbsolutePath());
                // With three images, the upload command fires when the third success arrives. A
                // failed compression keeps the count below three, so nothing is sent. fileList
                // follows completion order, not imgList order.
                if (fileList.size() == imgList.size()) {
                    pendingParams.put("image_path_list", fileList);
                    pendingParams.put("from", fromType);
                    PriceJsBridge.handleBluetoothCommand(WebBaseActivity.this, getWebView(),  PriceAction.Price_Trigger, "uploadIdCardImage", pendingParams);
                }

            }

            @Override
            public void onFailure(Object object) {
                // compressImage reports a failed compression with the ChatMessage, not a text.
                String error = object instanceof String ? (String) object
                        : InternationalizationHelper.getString("JX_uploadFailure");
                ToastUtil.showShortToast(WebBaseActivity.this, error);
            }

        });

    }

    @Override
    public void onLocationPermissionSuccess(int first) {
        super.onLocationPermissionSuccess(first);
        PriceJsBridge.handleJsBridgeCall(this, getWebView(), pendingType, pendingCallbackId, pendingMethodName, pendingParams);
    }

    @Override
    public void onTakePhotosPermissionSuccess(int first) {
        PriceJsBridge.handleJsBridgeCall(this, getWebView(), pendingType, pendingCallbackId, pendingMethodName, pendingParams);
    }

    public EcWebView getWebView() {
        return webView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.webview_emoji_layout_btn_msg_switch_audio:
                showAudioInputPanel(true);
                break;
            case R.id.webview_emoji_layout_btn_msg_switch_board:
                showTextInputPanel(true);
                break;
            case R.id.webview_emoji_layout_edit_message:
                if (emojiPanel.getVisibility() == View.VISIBLE) {
                    hideEmojiPanel();
                }
                break;
            case R.id.webview_emoji_layout_btn_msg_sendmsg: {
                hideSoftInput(messageEdit);
                hideEmojiPanel();
                // For the text a, newline, b "c", this sends {data:"a<br>b &quotc&quot"}; the text
                // field is then cleared.
                String js = String.format("{data:\"%s\"}", escapeMessage(messageEdit.getText().toString()));
                getWebView().sendEventCallBack("richeditorval", js);
                messageEdit.setText("");
            }
            break;
            case R.id.webview_emoji_layout_btn_msg_face: {
                if (emojiPanel.getVisibility() == View.VISIBLE) {
                    hideEmojiPanel();
                } else {
                    focusMessageInput();
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * The keyboard is hidden first and the text field then takes focus, so the field is focused
     * without the keyboard showing.
     */
    protected void focusMessageInput() {
        hideSoftInput(messageEdit);
        messageEdit.requestFocus();
    }

    /**
     * "\r\n" is replaced first, so a Windows line break becomes a single <br>. For example,
     * "a\r\nb" gives "a<br>b"; if "\n" were replaced first, the leftover "\r" would add a second
     * <br>. Double quotes are replaced so the text cannot end the quoted data value built in
     * onClick.
     */
    private String escapeMessage(String message) {
        if (message.indexOf("\r\n") >= 0) {
            message = message.replaceAll("\r\n", "<br>");
        }

        if (message.indexOf("\n") >= 0) {
            message = message.replaceAll("\n", "<br>");
        }
        if (message.indexOf("\r") >= 0) {
            message = message.replaceAll("\r", "<br>");
        }
        if (message.indexOf("\"") >= 0) {
            message = message.replaceAll("\"", "&quot");
        }
        return message;
    }

    /**
     * Null hint and default text become "". When isVisual is false, the whole bar is hidden and
     * the text is left as it was. Mode "1" gives text without the audio switch, "2" gives audio
     * without the keyboard switch, and "3" gives text with the audio switch; anything else,
     * including null or empty, gives text without a switch.
     */
    public void setupRichInput(boolean isVisual, String mode, String defaultString, String hint) {
        if (hint == null) {
            hint = "";
        }

        if (defaultString == null) {
            defaultString = "";
        }

        if (!isVisual) {
            emojiLayout.setVisibility(View.GONE);
        } else {

            if (mode != null && mode.length() > 0) {
                if (mode.equals("1")) {
                    showTextInputPanel(false);
                } else if (mode.equals("2")) {
                    showAudioInputPanel(false);
                } else if (mode.equals("3")) {
                    showTextInputPanel(true);
                } else {
                    showTextInputPanel(false);
                }
            } else {
                showTextInputPanel(false);
            }

            messageEdit.setText(defaultString);
            messageEdit.setHint(hint);
            messageEdit.setSingleLine(false);

        }
    }

    /**
     * The text row, send button and divider are hidden, and the emoji panel is closed as well.
     */
    private void showAudioInputPanel(boolean isShowSwitchBoard) {
        emojiLayout.setVisibility(View.VISIBLE);
        talkAudioLayout.setVisibility(View.VISIBLE);
        talkTxtLayout.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
        msgLine.setVisibility(View.GONE);
        if (isShowSwitchBoard) {
            switchBoardButton.setVisibility(View.VISIBLE);
        } else {
            switchBoardButton.setVisibility(View.GONE);
        }

        hideEmojiPanel();
    }

    protected void hideEmojiPanel() {
        emojiPanel.setVisibility(View.GONE);
    }

    /**
     * Unlike showAudioInputPanel, this leaves the emoji panel and the keyboard switch button as
     * they were.
     */
    private void showTextInputPanel(boolean isShowSwitchAudio) {
        emojiLayout.setVisibility(View.VISIBLE);
        talkAudioLayout.setVisibility(View.GONE);
        talkTxtLayout.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        msgLine.setVisibility(View.VISIBLE);

        if (isShowSwitchAudio) {
            switchAudioButton.setVisibility(View.VISIBLE);
        } else {
            switchAudioButton.setVisibility(View.GONE);
        }
    }


    /**
     * The name is a random UUID plus ".mp3", placed in the external storage root. The content is
     * AAC in ADTS framing, as set in startRecording, whatever the extension. Without storage, this
     * shows a toast and returns null.
     */
    private String createAudioFilePath() {
        if (!StorageUtil.isStorageAvailable()) {
            ToastUtil.showShortToast(this, "请插入sd卡!");
            return null;
        }
        audioFileName = UuidGenerator.randomUuid() + ".mp3";
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + audioFileName;
    }

    /**
     * MediaRecorder needs this order: source, output format, output file, encoder, prepare, then
     * start. An encoder set before the format, or a start before prepare, throws
     * IllegalStateException. Any exception releases the recorder and clears audioFilePath so that
     * the release branch uploads nothing.
     */
    private void startRecording() {
        try {
            audioFilePath = createAudioFilePath();
            if (audioFilePath == null) {
                return;
            }

            recorder = new MediaRecorder();                    // 创建MediaRecorder

            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setOutputFile(audioFilePath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.prepare();                                    // 准备录制
            recorder.start();                                    // 开始录制
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
            audioFilePath = null;
            ToastUtil.showShortToast(this, "录制失败!");
        }

        // Timed after start returns, so the minimum duration is counted from when recording
        // actually began.
        recordStartTime = System.currentTimeMillis();
    }

    /**
     * Created on the main thread, so every message runs there alongside the touch handling.
     * Messages 1 and 0 alternate every 50 and 100 ms, reading the amplitude about every 150 ms
     * while recorder is set. Message 2 removes all pending 0, 1 and 3 messages. Message 3 counts
     * seconds, capped at maxRecordSeconds. For example, arg1 180 gives time 180 and a next arg1 of
     * 181, which is capped back to 180 on the next tick.
     */
    Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    sendEmptyMessageDelayed(1, 50);
                    break;
                }

                case 1: {
                    if (recorder != null) {
                        try {
                            recorder.getMaxAmplitude();
                        } catch (RuntimeException re) {

                        }
                        sendEmptyMessageDelayed(0, 100);
                    }
                    break;
                }

                case 2: {
                    removeMessages(1);
                    removeMessages(0);
                    removeMessages(3);
                    break;
                }

                case 3: {
                    int time = msg.arg1;
                    if (time >= maxRecordSeconds) {
                        time = maxRecordSeconds;
                    }
                    Message newMsg = Message.obtain(recordHandler, 3);
                    newMsg.arg1 = time + 1;

                    if (recorder != null) {
                        recordHandler.sendMessageDelayed(newMsg, 1000);
                    } else {
                        newMsg.arg1 = 0;
                    }
                    break;
                }
            }
        }
    };

    private void stopRecording() {
        // This check makes a release without a successful start do nothing.
        if (recorder == null) {
            return;
        }

        try {
            recorder.setOnErrorListener(null);
            recorder.setOnInfoListener(null);
            recorder.setPreviewDisplay(null);

            // stop can throw if too little was recorded; the recorder is released in both
            // branches, so recorder is null afterwards.
            recorder.stop();
            releaseRecorder();
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
        }
    }

    private void releaseRecorder() {
        // Setting the field to null ends the recordHandler loops and makes repeated calls do
        // nothing.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public void hideSoftInput() {
        super.hideSoftInput();
    }

    /** Hides the soft keyboard that the given input field raised. */
    public void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected boolean onReturnBack() {
        if (pageType != null && "99".equals(pageType)) {
            PriceJsBridge.notifyWebResume(this, null, true);
            pageType = "";
            return super.onReturnBack();
        }
        if (canWebGoBack()) {
            webView.goBack();
            return true;
        }
        PriceJsBridge.notifyWebResume(this, null, true);
        return super.onReturnBack();
    }

    public boolean canWebGoBack() {
        if (webView != null && webView.canGoBack()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the inherited isFinish flag is set, it is cleared and the page gets a single
        // "resume" event.
        if (getWebView() != null) {
            getWebView().onResume();
            if (isFinish) {
                isFinish = false;
                getWebView().sendEventCallBack("resume", null);
            }
        }
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopRecording();
        recordHandler.removeCallbacksAndMessages(null);
        webView.removeAllViews();
        webView.clearHistory();
        webView.clearFormData();
        webView.clearMatches();
        webView.clearSslPreferences();
        webView.clearDisappearingChildren();
        webView.clearAnimation();
        webView.getSettings().setJavaScriptEnabled(false);
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    /**
     * 让内容视图适配系统窗口（状态栏）
     */
    public void enableFitsSystemWindows() {
        // Only the first child of the content frame is changed; if the frame has no child, nothing
        // happens.
        ViewGroup contentFrameLayout = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
        View parentView = contentFrameLayout.getChildAt(0);
        if (parentView != null && Build.VERSION.SDK_INT >= 14) {
            parentView.setFitsSystemWindows(true);
        }
    }
}
