/*
 * Runs a two-sided translator screen where each side has a language, a hold-to-talk button and a
 * keyboard button, and currentSide (0 left, 1 right) sets the direction of each request. Recorded
 * speech flows through the AudioRecorder callbacks: onRecordFinish uploads the file on a
 * background thread, posts the raw reply to messageHandler, and handleSynthesisResult parses it,
 * fetches the result audio through ImageLoader and passes it to saveAndPlayMessage. Typed text
 * goes to synthesizeSpeech, which turns a hex audio string into a local file and then uses the
 * same save-and-play step. Recognizer results arriving in handleUiMessage go through
 * sendTextMessage and requestTranslation instead. Every result is appended to messageList, stored
 * in the user's translator message table and reloaded page by page by loadHistory.
 */
package com.britevio.eccalc.ichat.ui.tool;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.TtsMode;
import com.bumptech.glide.Glide;
import com.britevio.eccalc.im.audio.AudioFileNamer;
import com.britevio.eccalc.im.audio.AudioRecorder;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.TranslatorAdapter;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.LangBean;
import com.britevio.eccalc.ichat.bean.TranslateBean;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.im.audio.RecordStateListener;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.imageloader.FailReason;
import com.britevio.eccalc.ichat.imageloader.ImageLoader;
import com.britevio.eccalc.ichat.imageloader.LoadListener;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.MultipartUploader;
import com.britevio.eccalc.ichat.speech.BaiduTtsEngine;
import com.britevio.eccalc.ichat.speech.RecognizerConfig;
import com.britevio.eccalc.ichat.util.BackgroundExecutor;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.briribex.common.util.ResourceUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.CircleImageView;
import com.britevio.eccalc.ichat.view.LoadingAlertDialog;
import com.britevio.eccalc.ichat.view.MyRecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import okhttp3.Call;

public class TranslatorActivity extends TranslateBasicActivity implements TextToSpeech.OnInitListener, PopupWindow.OnDismissListener, RecordStateListener {
    @BindView(R.id.back_view)
    ImageView backView;
    @BindView(R.id.left_lang_view)
    TextView leftLangView;
    @BindView(R.id.change_view)
    ImageView changeView;
    @BindView(R.id.right_lang_view)
    TextView rightLangView;
    @BindView(R.id.recycler_view)
    MyRecyclerView recyclerView;
    @BindView(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.left_audio_view)
    ImageView leftAudioView;
    @BindView(R.id.right_audio_view)
    ImageView rightAudioView;
    @BindView(R.id.left_keybord_view)
    ImageView leftKebordView;
    @BindView(R.id.right_keybord_view)
    ImageView rightKebordView;

    @BindView(R.id.activity_input_layout)
    LinearLayout inputLayout;
    @BindView(R.id.tranlate_bottom_layout)
    LinearLayout bottomLayout;
    @BindView(R.id.tranlate_input_view)
    EditText inputEditView;
    @BindView(R.id.tranlate_send_view)
    TextView sendView;

    @BindView(R.id.left_flag_view)
    CircleImageView leftFlagView;
    @BindView(R.id.right_flag_view)
    CircleImageView rightFlagView;
    /**
     * Centered popup shown while recording; microphoneLevelView inside it shows the input level as
     * an image level from 0 to 14.
     */
    private PopupWindow listeningPopup;
    private ImageView microphoneLevelView;
    /**
     * Stays 0 until the first back press; onKeyDown uses this to tell the first press, which only
     * closes the typing panel, from any later one, which finishes the screen.
     */
    private long lastBackPressTime;
    /**
     * True until the first non-empty history page has been added, so only that page scrolls the
     * list to the bottom.
     */
    private boolean firstLoad;

    private TranslatorAdapter chatAdapter;
    /**
     * Shared by the adapter and recyclerView; index 0 is the oldest loaded message and new
     * messages are appended at the end.
     */
    private List<ChatMessage> messageList;
    /**
     * Main-thread handler whose messages go to handleUiMessage; it carries typed-text drafts (what
     * 256), recognizer events and the translateDoneWhat signal.
     */
    protected Handler messageHandler;
    /**
     * Text that the send button submits; afterTextChanged sets it at once and the delayed 256
     * message sets it again after 500 ms.
     */
    private String lastInputText;
    /**
     * leftLang and rightLang hold the type code, display name and flag resource name of each side;
     * swapLanguages, onActivityResult and initLanguages replace or fill them.
     */
    private LangBean leftLang;
    private LangBean rightLang;
    private InputMethodManager inputMethodManager;
    LoadingAlertDialog loadingDialog;
    /**
     * 当前选中的左边(或右边),用于选择对应的音频存放路径
     */
    private int currentSide;
    /**
     * Only cancelled, in onDismiss; nothing shown here assigns it.
     */
    private Timer dismissTimer;

    protected String ttsAppId = "YOUR_BAIDU_TTS_APP_ID";    // 百度tts app id
    protected String ttsApiKey = "YOUR_BAIDU_TTS_API_KEY";     // 百度tts api key
    protected String ttsSecretKey = "YOUR_BAIDU_TTS_SECRET_KEY";   // 百度tts key密码
    private TtsMode ttsMode = TtsMode.ONLINE;  // 在线tts
    /**
     * Locale tag chosen by setTtsLanguage from a side's type code.
     */
    private String ttsLanguage;    // 合成语言地址
    /**
     * Extra engine settings; initTtsEngine creates it, and setTtsLanguage writes its "pid" entry,
     * so setTtsLanguage must not run before initTtsEngine.
     */
    private Map<String, Object> ttsParams;

    private RecognizerConfig ttsEngine;
    private String ownerId;// 当前用户id
    /**
     * Upper time bound for the next history page; loadHistory sets it from the oldest loaded
     * message or, on an empty list, from the newest stored one.
     */
    private long historyCursorTime = 0;     // 上次查询历史纪录的游标时间
    private int pageSize = 20;     // 每次查询历史纪录条数
    private boolean hasMoreHistory = true;


    private AudioRecord audioRecord = null;
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private int sampleRate = 8000;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int recordOffset = 0;


    private boolean isRecording = false;
    private String audioDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "A_2U";
    private String testPcmFileName = "test111" + ".pcm";
    private String testWavFileName = "test" + ".wav";

    private String leftPcmFileName = "left.pcm";
    private String leftAmrFileName = "left.amr";


    /**
     * Raw reply text of the voice upload, written on a background thread by translateAndPlay and
     * read then cleared on the main thread by handleSynthesisResult.
     */
    private String translateResult = "";
    /**
     * Message code that tells handleUiMessage the upload reply is ready; it is outside the range
     * of the other codes that method handles.
     */
    private final int translateDoneWhat = 10000;
    private MediaPlayer mediaPlayer = null;
    private AudioManager audioManager;
    /**
     * Recorder whose start and stop are driven by the audio buttons; this activity is its state
     * listener from initView until onDestroy.
     */
    private AudioRecorder audioRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate and before ButterKnife.bind, because binding
        // looks up the views by id in the content view.
        setContentView(R.layout.activity_translator_layout);
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The dialog is created here, not in onCreate, so showLoadingDialog and hideLoadingDialog
        // do nothing if they run before the first onStart.
        createLoadingDialog();
    }

    @SuppressLint({"HandlerLeak", "ClickableViewAccessibility"})
    private void initView() {
        titleRight.setText(InternationalizationHelper.getString("JX_Clear"));
        titleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearHistory();
            }
        });
        // Verbose engine logging is only switched on when the location helper reports the device
        // in China, the same condition that creates the engine in initTtsEngine.
        if (MyApplication.getApp().getLocationHelper().isInChina()) {
            enableTtsLogging();
        }
        firstLoad = true;
        refreshLayout.setRefreshing(true);
        refreshLayout.setColorSchemeResources(R.color.text_select, R.color.dialog_normal, R.color.color_violet);
        ownerId = MyApplication.getApp().getUserId();
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);


        // Files downloaded through ImageLoader, including translated audio, are cached under the
        // app root directory in a per-user music folder.
        ImageLoader.getInstance().setCacheDir(
                MyApplication.getApp().rootDir + File.separator + ownerId + File.separator + Environment.DIRECTORY_MUSIC);
        audioRecorder = AudioRecorder.getInstance();
        audioRecorder.setRecordStateListener(this);


        getPermissionManagerUtil().requestStoragePermission(0);

        titleCenter.setText(InternationalizationHelper.getString("tranlate_man"));
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        sendView.setText(InternationalizationHelper.getString(("JX_Send")));

        // The hint is built as a SpannableString so the 15 dip size applies to the hint only, not
        // to typed text.
        SpannableString ss = new SpannableString(InternationalizationHelper.getString("input_word_translate"));
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(15 , true);
        //设置字体大小 true表示单位是dip
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置提示信息文本
        inputEditView.setHint(ss); // 输入框里的提示信息
        inputEditView.addTextChangedListener(inputTextWatcher);
        leftLang = new LangBean();
        rightLang = new LangBean();
        initLanguages();
        // The list and adapter must exist before loadHistory, which fills and notifies them.
        messageList = new ArrayList<>();
        chatAdapter = new TranslatorAdapter(messageList);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(chatAdapter);
        recyclerView.setMessageList(messageList);
        loadHistory();

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHistory();
            }
        });

        // Created before initTtsEngine, which passes this handler into the engine it builds.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleUiMessage(msg);
            }
        };
        initTtsEngine();


        leftAudioView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On press the side becomes left, the speech language follows the left type code,
                // and recording starts before the permission check below.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 按下来了就要去除现在的状态
                    event.setAction(MotionEvent.ACTION_MOVE);
                    // Re-dispatching the event as MOVE enters this same listener again, where the
                    // MOVE branch does nothing.
                    v.dispatchTouchEvent(event);
                    currentSide = 0;
                    if (leftLang != null) {
                        setTtsLanguage(leftLang.getType());
                    }
                    startRecording();

                    // Inside China the base class's permission helper asks for audio, and
                    // onAudioPermissionSuccess shows the popup; elsewhere the platform check is
                    // used, with request code 1 handled in onRequestPermissionsResult.
                    if (MyApplication.getApp().getLocationHelper().isInChina()) {
                        getPermissionManagerUtil().requestAudioPermission(0);
                    } else {
                        int permission = ActivityCompat.checkSelfPermission(TranslatorActivity.this, Manifest.permission.RECORD_AUDIO);
                        if (permission != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(TranslatorActivity.this, Manifest.permission.RECORD_AUDIO)) {
                                onRecordPermissionDenied();
                            } else {
                                ActivityCompat.requestPermissions(TranslatorActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                            }
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Release or cancel closes the popup through dismissHandler and stops the
                    // recorder, whose finish callback then starts the upload.
                    dismissHandler.sendEmptyMessage(0);
                    // 上来了就要去除后台的任务
                    stopRecording();
                }
                // Returning true consumes the whole gesture, so the view's own touch handling does
                // not run for it.
                return true;
            }
        });
        rightAudioView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same flow as the left button, but sets currentSide to 1 and uses the right
                // language.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 按下来了就要去除现在的状态
                    event.setAction(MotionEvent.ACTION_MOVE);
                    v.dispatchTouchEvent(event);

                    currentSide = 1;
                    if (rightLang != null) {
                        setTtsLanguage(rightLang.getType());
                    }
                    startRecording();

                    if (MyApplication.getApp().getLocationHelper().isInChina()) {
                        getPermissionManagerUtil().requestAudioPermission(0);
                    } else {
                        int permission = ActivityCompat.checkSelfPermission(TranslatorActivity.this, Manifest.permission.RECORD_AUDIO);
                        if (permission != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(TranslatorActivity.this, Manifest.permission.RECORD_AUDIO)) {
                                onRecordPermissionDenied();
                            } else {
                                ActivityCompat.requestPermissions(TranslatorActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                            }
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    dismissHandler.sendEmptyMessage(0);
                    // 上来了就要去除后台的任务
                    stopRecording();
                }
                return true;
            }
        });
        initPopup();
    }


    /**
     * 清除聊天记录并且重新加载页面
     */
    private void clearHistory() {
        try {
            // Table name follows the pattern "msg_" + user id + "_translator", the same user and
            // suffix passed to the DAO elsewhere in this class.
            String msgTable = "msg_" + ownerId + "_translator";
            ChatMessageDao.getInstance().deleteAllRecordsInTable(msgTable);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(this, InternationalizationHelper.getString("Operation_exception"));
        }
        // The in-memory list is cleared and reloaded even when deleting failed, so the list then
        // shows whatever the table still holds.
        messageList.clear();
        loadHistory();
    }

    /**
     * Loads the next older page: the cursor is the send time of the oldest loaded message, or,
     * when nothing is loaded, the newest stored time plus 2 so that message itself falls inside
     * the query, or now if the table is empty.
     */
    private void loadHistory() {
        if (messageList.size() > 0) {
            historyCursorTime = messageList.get(0).getTimeSend();
        } else {
            // 没有消息，初始化
            ChatMessage lastChatMessage = ChatMessageDao.getInstance().getLastChatMessage(ownerId, "_translator");
            if (lastChatMessage == null || lastChatMessage.getTimeSend() == 0) {
                historyCursorTime = TimeUtil.now();
            } else {
                historyCursorTime = lastChatMessage.getTimeSend() + 2;
            }
        }
        List<ChatMessage> msList = ChatMessageDao.getInstance().getSingleChatMessages(ownerId,
                "_translator", historyCursorTime, pageSize);
        // An empty page marks the end of history and stops the refresh spinner without changing
        // the list.
        if (msList == null || msList.size() == 0) {
            hasMoreHistory = false;
            chatAdapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
            return;
        }
        // Each fetched message is inserted at index 0, so the page ends up in the reverse of the
        // order the DAO returned; with a page [a, b, c] the list starts c, b, a.
        for (int i = 0; i < msList.size(); i++) {
            ChatMessage message = msList.get(i);
            messageList.add(0, message);
        }
        if (firstLoad) {
            recyclerView.scrollToBottom();
            firstLoad = false;
        }
        chatAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    private void initPopup() {
        // 浮动窗口布局
        View popupView = getLayoutInflater().inflate(R.layout.popup_showtranslate, null);
        // Focusable and not outside-touchable, so while shown the popup takes key input and
        // touches outside it do not close it.
        listeningPopup = new PopupWindow(popupView);
        listeningPopup.setFocusable(true);
        listeningPopup.setOutsideTouchable(false);
        listeningPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        listeningPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        listeningPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Closing the popup by any path calls onDismiss.
        listeningPopup.setOnDismissListener(this);

        TextView voiceTipView = (TextView) popupView.findViewById(R.id.voice_tip);
        microphoneLevelView = (ImageView) popupView.findViewById(R.id.microphone_image_view);
        voiceTipView.setText(InternationalizationHelper.getString("JX_is_listening"));
        // Starts the level image at 0; onVolumeChange and the MSG_VOLUME case raise it while
        // recording.
        microphoneLevelView.setImageLevel(0);
    }

    /**
     * Plays a local file or URL; an empty path does nothing, and any earlier player is stopped and
     * released first so only one plays at a time.
     */
    public void playAudio(String audioPath) {


        if (!TextUtils.isEmpty(audioPath)) {
            try {
                stopPlayback();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(audioPath);
                // prepare is synchronous, so the call waits on the calling thread until the source
                // is ready.
                mediaPlayer.prepare();
                mediaPlayer.start();

                // The player releases itself when playback ends, leaving mediaPlayer null for the
                // next call.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopPlayback();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                // A failed setDataSource or prepare releases the half-built player so no player is
                // left behind.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
    }

    /**
     * Resets, stops and releases the current player; safe to call repeatedly because it does
     * nothing once mediaPlayer is null.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 用于控制录音浮动窗口的显示
     */
    private void showPopup() {

        // The isShowing check stops a second show while recording is already showing the popup.
        if (!listeningPopup.isShowing()) {
            // mContext is cast to Activity to anchor the popup on this window's decor view at the
            // screen center.
            listeningPopup.showAtLocation(((Activity) mContext)
                            .getWindow().getDecorView(), Gravity.CENTER,
                    0, 0);

        }
    }

    /**
     * 用于控制录音浮动窗口的隐藏
     */
    private void dismissPopup() {
        if (listeningPopup.isShowing()) {
            listeningPopup.dismiss();
        }
    }

    @Override
    public void onInit(int status) {
        // Only logs the engine init status; success and failure lead to the same behavior.
        System.out.print("tts 回调");
        if (status == TextToSpeech.SUCCESS) {
            System.out.println("成功");
        }
    }

    protected void handleUiMessage(Message msg) {
        // A message with no obj only closes the popup; every other case below expects obj to be a
        // String.
        if (msg.obj == null) {
            dismissPopup();
            return;
        }

        String message = (String) msg.obj;
        System.out.println("当前内容： " + message);

        switch (msg.what) {
            // Debounced draft from afterTextChanged; it only stores the text, sending happens from
            // the send button.
            case 256:
                // 用户输入的文本
                lastInputText = message;
                break;
            // A final recognized sentence becomes a chat message and a text translation request
            // through sendTextMessage.
            case RecognizerConfig.MSG_FINAL_RESULT:
                // 录音已经解析出的文本
                dismissPopup();
                // 录音模块完成录音，去掉录音浮动窗口
                sendTextMessage(message);
                break;
            case RecognizerConfig.MSG_FINISHED:
                dismissPopup();

                break;
            case RecognizerConfig.MSG_ERROR:

                // recognize 模块发生错误 停止录音
                dismissPopup();

                // The error text from the recognizer is logged, while the user sees a generic
                // message.
                ToastUtils.showToast(this, InternationalizationHelper.getString("JX_failed_recognize"));
                Log.e("recognize", message);
                break;
            case RecognizerConfig.MSG_EXIT:
                break;
            case RecognizerConfig.MSG_VOLUME:
                //recognize 模块音量数据
                System.out.println("  =================  " + message);
                if (!TextUtils.isEmpty(message)) {
                    // parseInt throws on non-numeric text; the level is the remainder modulo 14,
                    // so 30 gives level 2 and 14 gives 0.
                    int decibel = Integer.parseInt(message);


                    int i = decibel % 14;
                    if (i > 14)
                        i = 14;
                    microphoneLevelView.setImageLevel(i);
                }
                break;

            // obj is "from,to" from translateAndPlay, split at the first comma; with "en,zh"
            // handleSynthesisResult gets "en" and "zh", and text without a comma makes indexOf
            // return -1 and substring throw.
            case translateDoneWhat:
                if (!TextUtils.isEmpty(message)) {
                    handleSynthesisResult(message.substring(0, message.indexOf(",")), message.substring(message.indexOf(",")+1 , message.length()) );
                }
                break;

            // Unknown codes close the popup and show obj as a toast.
            default:
                dismissPopup();
                ToastUtils.showToast(this, message);
                break;
        }
    }

    /**
     * The params map is always created, but the engine and its volume option are only set up when
     * the location helper reports China; elsewhere ttsEngine stays null.
     */
    private void initTtsEngine() {
        ttsParams = new LinkedHashMap<>();

        if (MyApplication.getApp().getLocationHelper().isInChina()) {
            ttsParams.put("accept-audio-volume", true);

            ttsEngine = new BaiduTtsEngine(messageHandler);
        }
    }

    /**
     * 浮动窗口关闭时取消定时任务
     */
    @Override
    public void onDismiss() {
        // The timer is only cancelled when the location helper reports the device outside China.
        if (!MyApplication.getApp().getLocationHelper().isInChina()) {
            if (dismissTimer != null) {
                dismissTimer.cancel();
                dismissTimer = null;
            }
        }
    }

    /**
     * Picks starting languages from the saved app language, falling back to the device language:
     * zh, en and tw each set both sides; any other value leaves both LangBeans as newly built
     * before bindLang shows them.
     */
    private void initLanguages() {
        if (LocaleHelper.readLanguage(this, Locale.getDefault().getLanguage()).equals("zh")) {
            leftLang.setFlag("flag_1");
            leftLang.setLang("中文");
            leftLang.setType("zh");
            rightLang.setFlag("flag_2");
            rightLang.setLang("英语");
            rightLang.setType("en");
        } else if (LocaleHelper.readLanguage(this, Locale.getDefault().getLanguage()).equals("en")) {
            leftLang.setFlag("flag_2");
            leftLang.setLang("English");
            leftLang.setType("en");
            rightLang.setFlag("flag_1");
            rightLang.setLang("Chinese");
            rightLang.setType("zh");
        } else if (LocaleHelper.readLanguage(this, Locale.getDefault().getLanguage()).equals("tw")) {
            leftLang.setFlag("flag_27");
            leftLang.setLang("繁體中文");
            leftLang.setType("cht");
            rightLang.setFlag("flag_2");
            rightLang.setLang("英语");
            rightLang.setType("en");
        }


        // bindLang shows the name and looks up the flag drawable by its resource name.
        bindLang(leftLang, leftLangView, leftFlagView);
        bindLang(rightLang, rightLangView, rightFlagView);
    }

    private void enableTtsLogging() {
        LoggerProxy.printable(true);
    }

    /**
     * Maps a language type code to a speech locale tag; zh, en, yue, wyw and cht also set the
     * "pid" engine option, other known codes leave the previous pid in place, and an unknown code
     * changes nothing.
     */
    private void setTtsLanguage(String langType) {
        /*
cmn-Hans-CN 普通话(中国大陆)
cmn-Hant-TW 普通话(台湾)
yue-Hant-HK 粤语(香港)
        * */
        if ("zh".equals(langType)) {
            ttsLanguage = "cmn-Hans-CN";
            ttsParams.put("pid", "1537");
        } else if ("en".equals(langType)) {
            ttsLanguage = "en-US";
            ttsParams.put("pid", "1737");
        } else if ("yue".equals(langType)) {
            ttsLanguage = "yue-Hant-HK";
            ttsParams.put("pid", "1637");
        } else if ("wyw".equals(langType)) {
            // wyw uses the same locale and pid as zh.
            ttsLanguage = "cmn-Hans-CN";
            ttsParams.put("pid", "1537");
        } else if ("jp".equals(langType)) {
            ttsLanguage = "ja-JP";
        } else if ("kor".equals(langType)) {
            ttsLanguage = "ko-KR";
        } else if ("fra".equals(langType)) {
            ttsLanguage = "fr-FR";
        } else if ("spa".equals(langType)) {
            ttsLanguage = "es-ES";
        } else if ("th".equals(langType)) {
            ttsLanguage = "th-TH";
        } else if ("ara".equals(langType)) {
            ttsLanguage = "ar-EG";
        } else if ("ru".equals(langType)) {
            ttsLanguage = "ru-RU";
        } else if ("pt".equals(langType)) {
            ttsLanguage = "pt-PT";
        } else if ("de".equals(langType)) {
            ttsLanguage = "de-DE";
        } else if ("it".equals(langType)) {
            ttsLanguage = "it-IT";
        } else if ("el".equals(langType)) {
            ttsLanguage = "el-GR";
        } else if ("nl".equals(langType)) {
            ttsLanguage = "nl-NL";
        } else if ("pl".equals(langType)) {
            ttsLanguage = "pl-PL";
        } else if ("bul".equals(langType)) {
            ttsLanguage = "bg-BG";
        } else if ("est".equals(langType)) {
            ttsLanguage = "et-EE";
        } else if ("dan".equals(langType)) {
            ttsLanguage = "da-DK";
        } else if ("fin".equals(langType)) {
            ttsLanguage = "fi-FI";
        } else if ("cs".equals(langType)) {
            ttsLanguage = "cs-CZ";
        } else if ("rom".equals(langType)) {
            ttsLanguage = "ro-RO";
        } else if ("slo".equals(langType)) {
            ttsLanguage = "sl-SL";
        } else if ("swe".equals(langType)) {
            ttsLanguage = "sv-SE";
        } else if ("hu".equals(langType)) {
            ttsLanguage = "hu-HU";
        } else if ("cht".equals(langType)) {
            // cht keeps the zh pid but uses the Taiwan locale tag.
            ttsLanguage = "cmn-Hant-TW";
            ttsParams.put("pid", "1537");
        } else if ("vie".equals(langType)) {
            ttsLanguage = "vi-VN";
        }
    }

    @OnClick({R.id.change_view, R.id.left_audio_view, R.id.left_lang_view, R.id.right_audio_view, R.id.right_lang_view, R.id.left_flag_view, R.id.right_flag_view, R.id.left_keybord_view, R.id.right_keybord_view, R.id.translate_back_image, R.id.tranlate_send_view})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.change_view:
                swapLanguages();
                break;
            case R.id.left_flag_view:
            case R.id.left_lang_view:
                // Request codes 1001 and 1002 tell onActivityResult which side the picked language
                // belongs to.
                startActivityForResult(new Intent(this, SelectFlagActivity.class), 1001);
                break;
            case R.id.right_flag_view:
            case R.id.right_lang_view:
                startActivityForResult(new Intent(this, SelectFlagActivity.class), 1002);
                break;
            // Closes the typing panel: hides the keyboard, shows the bottom buttons again and
            // clears the draft.
            case R.id.translate_back_image:
                inputLayout.setVisibility(View.GONE);
                inputMethodManager.hideSoftInputFromWindow(inputEditView.getApplicationWindowToken(), 0);
                bottomLayout.setVisibility(View.VISIBLE);
                inputEditView.setText("");
                break;
            case R.id.tranlate_send_view:

                // Both type codes go through InternationalizationHelper.yuZhong before use;
                // currentSide decides which side is the source, so a left-side draft is sent left
                // to right and a right-side draft right to left.
                String leftTransType = InternationalizationHelper.yuZhong(leftLang.getType());
                String rightTransType = InternationalizationHelper.yuZhong(rightLang.getType());

                if (currentSide == 0) {
                    // Sends the last text seen by the watcher, which afterTextChanged updates on
                    // every change.
                    synthesizeSpeech(lastInputText, leftTransType, rightTransType);
                } else {
                    synthesizeSpeech(lastInputText, rightTransType, leftTransType);
                }
                inputEditView.setText("");
                recyclerView.scrollToBottom();

                break;
            case R.id.left_audio_view:
                // Same side selection as the touch listener, but recording only starts once
                // RECORD_AUDIO is already granted.
                currentSide = 0;
                if (leftLang != null) {
                    setTtsLanguage(leftLang.getType());
                }
                if (ActivityCompat.checkSelfPermission(TranslatorActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(TranslatorActivity.this, Manifest.permission.RECORD_AUDIO)) {
                        onRecordPermissionDenied();
                    } else {
                        ActivityCompat.requestPermissions(TranslatorActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                    }
                }
                break;
            case R.id.right_audio_view:
                currentSide = 1;
                if (rightLang != null) {
                    setTtsLanguage(rightLang.getType());
                }
                if (ActivityCompat.checkSelfPermission(TranslatorActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(TranslatorActivity.this, Manifest.permission.RECORD_AUDIO)) {
                        onRecordPermissionDenied();
                    } else {
                        ActivityCompat.requestPermissions(TranslatorActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                    }
                }
                break;
            case R.id.left_keybord_view:
                // The keyboard buttons only pick the side and open the typing panel; the send
                // button uses that side later.
                currentSide = 0;
                showKeyboardInput();
                break;
            case R.id.right_keybord_view:
                currentSide = 1;
                showKeyboardInput();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the RECORD_AUDIO request made by this class; all other codes go to the
        // base class, which owns the helper requests.
        if (requestCode == 1) {
            if (permissions.length != 1 || grantResults.length != 1 ||
                    grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                onRecordPermissionDenied();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 创建文本消息并请求翻译
     *
     * @param content 文本内容
     */
    private void sendTextMessage(String content) {
        // Empty recognizer text creates no message.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setContent(content);
        message.setClang(leftLang.getType());
        // readPersons stores the speaking side (0 or 1) on the message; requestTranslation reads
        // it back to choose the language pair.
        message.setReadPersons(currentSide);
        message.setTimeSend(TimeUtil.now());
        // Packet id is a random UUID with the dashes removed, giving 32 hex characters.
        message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        // 1916 is the message type also set by saveAndPlayMessage for translator entries.
        message.setType(1916);

        messageList.add(message);
        recyclerView.setMessageList(messageList);

        // The new last index is brought into view before the adapter is refreshed, then
        // scrollToBottom runs again after the request starts.
        scrollToPosition(layoutManager, recyclerView, messageList.size() - 1);
        chatAdapter.setSelectionMode(false);
        chatAdapter.notifyDataSetChanged();

        requestTranslation(message);

        inputEditView.setText("");
        recyclerView.scrollToBottom();
    }

    /**
     * 切换语言
     */
    private void swapLanguages() {
        // Swaps the two LangBean references and redraws both headers; currentSide is not changed,
        // so the selected side keeps its position but takes the other language.
        LangBean tmp = new LangBean();
        tmp = rightLang;
        rightLang = leftLang;
        leftLang = tmp;
        bindLang(leftLang, leftLangView, leftFlagView);
        bindLang(rightLang, rightLangView, rightFlagView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns no data, so the current languages stay.
        if (data == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        // The picker returns a serializable LangBean under the key "flag"; resultCode must be
        // RESULT_OK for it to be used.
        LangBean selectedLang = (LangBean) bundle.getSerializable("flag");

        if (requestCode == 1001 && resultCode == RESULT_OK) {
            leftLang = selectedLang;
            bindLang(leftLang, leftLangView, leftFlagView);
        } else if (requestCode == 1002 && resultCode == RESULT_OK) {
            rightLang = selectedLang;
            bindLang(rightLang, rightLangView, rightFlagView);
        }

    }

    private void bindLang(LangBean langBean, TextView langTextView, CircleImageView flagView) {
        langTextView.setText(langBean.getLang());
        // The flag field names a drawable resource; Glide shows it and falls back to the default
        // header image on load failure.
        int defaultImageId = ResourceUtil.getDrawableId(this, langBean.getFlag());
        Glide.with(this).load(Integer.valueOf(defaultImageId)).apply(new com.bumptech.glide.request.RequestOptions().error(R.drawable.default_header_img)).into(flagView);
    }

    /**
     * 软键盘输入内容
     */
    private void showKeyboardInput() {
        bottomLayout.setVisibility(View.GONE);
        inputLayout.setVisibility(View.VISIBLE);
        // Focus is made possible and requested before showSoftInput, which needs a focused view to
        // open the keyboard.
        inputEditView.setFocusable(true);
        inputEditView.setFocusableInTouchMode(true);
        inputEditView.requestFocus();
        inputEditView.setText("");
        inputMethodManager.showSoftInput(inputEditView, 0);
    }

    /**
     * Sends a stored text message for translation and, on success, fills its target text and
     * language from the reply and saves it.
     */
    public void requestTranslation(final ChatMessage message) {

        String from = "" ;
        String to = "" ;

        Map<String, String> param = new HashMap<>();
        param.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext())
                .getAccessToken(MyApplication.getApp().cacheKey));


        // The language pair comes from the side saved on the message; a side other than 0 or 1
        // leaves both codes empty.
        if(message.getReadPersons() == 0) {
            from = rightLang.getType() ;
            to = leftLang.getType() ;
        } else if (message.getReadPersons() == 1){
            from = leftLang.getType() ;
            to = rightLang.getType() ;
        }

        param.put("to", from);
        param.put("from", to);
        param.put("query",  message.getContent());
        param.put("messageid", "3381eb11f45e4f459e20e0689cbeb84a");

        // The callback uses chatAdapter, the DAO and refreshHandler, which passes the adapter
        // refresh to the main thread.
        ApiClient.getClient().url(
                MyApplication.getApp().getMessageHelper().textTranslateUrl)
                .params(param).build()
                .execute(new JsonCallback<TranslateBean>(TranslateBean.class) {
                    @Override
                    public void onSuccess(DataResponse<TranslateBean> data) {
                        chatAdapter.setSelectionMode(true);
                        // Only code 1 counts as success; the first trans_result entry gives the
                        // target text and an empty reply or null list ends the callback without
                        // saving.
                        if (data.getCode() == 1) {
                            TranslateBean translateBean = data.getInstance();
                            if (translateBean == null)
                                return;
                            if (translateBean.getTrans_result() == null)
                                return;
                            message.setTargetText(translateBean.getTrans_result().get(0).getDst());
                            message.setClang(translateBean.getTo());
                            ChatMessageDao.getInstance().saveNewSingleChatMessage(ownerId,
                                    "_translator", message);
                            refreshHandler.sendEmptyMessage(0);
                        } else {
                            ToastUtils.showToast(TranslatorActivity.this, data.getMsg());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        // On a network failure the message still gets saved, with the server error
                        // text as its target and "en" as its language, so the failure stays in
                        // history.
                        message.setTargetText(InternationalizationHelper.getString("JXServer_Error"));
                        message.setClang("en");
                        ChatMessageDao.getInstance().saveNewSingleChatMessage(ownerId,
                                "_translator", message);
                        refreshHandler.sendEmptyMessage(1);
                    }
                });
    }

    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // 说明返回数据成功了 刷新ui
                    chatAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    // 网络原因等，返回失败，错误处理
                    chatAdapter.setSelectionMode(true);
                    chatAdapter.notifyDataSetChanged();
                    ToastUtils.showToast(TranslatorActivity.this, InternationalizationHelper.getString("JX_failed_translate"));
                    break;
            }
        }
    };

    /**
     * 用于滚动到指定位置（尽可能把该位置显示全）
     */
    public static void scrollToPosition(LinearLayoutManager manager, RecyclerView recyclerView, int position) {
        int firstvisibleItem = manager.findFirstVisibleItemPosition();
        int lastVisibleItem = manager.findLastVisibleItemPosition();
        if (position <= firstvisibleItem) {
            recyclerView.scrollToPosition(position);
        } else if (position <= lastVisibleItem) {
            // The child index is relative to the first visible item; with first visible 5 and
            // position 8, child 3 is measured.
            int top = recyclerView.getChildAt(position - firstvisibleItem).getTop();
            recyclerView.scrollBy(0, top);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }


    /**
     * Any message closes the popup; the touch listeners send one on release or cancel.
     */
    private Handler dismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissPopup();
        }
    };

    private void startRecording() {
        audioRecorder.start();
    }

    private void stopRecording() {
        audioRecorder.stop();
    }

    /**
     * 录音结束后异步调用翻译接口
     * @param translateText
     * @param fromLang
     * @param toLang
     */
    public void translateAndPlay(String translateText, String fromLang, String toLang) {
        final String textToTranslate = translateText;
        final String f = fromLang;
        final String t = toLang;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The language pair is flipped for the right side, so with f=en and t=zh a
                // right-side recording is sent as zh to en.
                if (currentSide == 0) {
                    // translateText blocks until the upload returns, which is why it runs here and
                    // not on the main thread.
                    translateResult = translateText(textToTranslate, f, t);
                } else {
                    translateResult = translateText(textToTranslate, t, f);
                }

                Message msg = Message.obtain();
                msg.what = translateDoneWhat;
                // The message carries the unflipped pair as "f,t"; the reply itself is passed
                // through the translateResult field, not in the message.
                msg.obj = f + "," + t;
                messageHandler.sendMessage(msg);
            }
        });
    }

    /**
     * 处理翻译接口返回的结果, 异步跟着translateAndPlay
     * @param fromLang
     * @param toLang
     */
    public void handleSynthesisResult(String fromLang, String toLang) {
        final String from = fromLang;
        final String to = toLang;
        if (!TextUtils.isEmpty(translateResult)) {
            if (!TextUtils.isEmpty(translateResult)) {
                JSONObject json = JSON.parseObject(translateResult);
                // Values are compared as strings via concatenation, so a numeric 1 and the text
                // "1" both pass.
                if ("1".equals(json.get("resultCode") + "")) {
                    String data = json.get("data") + "";
                    if (json.get("data") != null && !TextUtils.isEmpty(data)) {
                        json = JSON.parseObject(data);
                        downloadAudio(json.get("origText") + "",
                                json.get("audioUrl") + "",
                                json.get("destText") + "",
                                from, to);
                    } else {
                        hideLoadingDialog();
                    }
                } else {
                    final String msg = json.get("resultMsg") + "";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();
                            ToastUtils.showToast(TranslatorActivity.this, msg);
                        }
                    });
                }
            }
            // The reply is cleared after use so a later call without a new upload takes the empty
            // branch and only hides the dialog.
            translateResult = "";
        } else {
            hideLoadingDialog();
        }
    }

    @Override
    public void onRecordPrepare() {

    }

    @Override
    public void onRecordStart() {
        // 启动 浮动布局
        showPopup();
    }

    /**
     * 录音结束.在录音的回调里面执行
     * @param path
     */
    @Override
    public void onRecordFinish(String path) {
        // 针对录音结束
        // 取消浮动布局
        dismissPopup();

        // 调用 网络请求
        showLoadingDialog();

        // Uploads the recorded file path; the left and right codes are passed as-is and
        // translateAndPlay flips them for the right side.
        translateAndPlay(path, InternationalizationHelper.yuZhong(leftLang.getType()), InternationalizationHelper.yuZhong(rightLang.getType()));
    }

    /**
     * 录音机的声音改变
     * @param volume
     */
    @Override
    public void onVolumeChange(int volume) {
        // Scales the raw volume to 0..14 by integer division by 1400 and caps it; 7000 gives level
        // 5 and 30000 gives 21, capped to 14.
        volume = volume / 1400;
        if (volume > 14)
            volume = 14 ;
        microphoneLevelView.setImageLevel(volume);
    }

    @Override
    public void onRecordProgress(int progress) {

    }

    @Override
    public void onRecordCancel() {

    }

    @Override
    public void onRecordTooShort() {

    }

    @Override
    public void onRecordFail() {

    }

    /**
     * Posts the file at path text as a multipart form with the access token and both language
     * codes, returning the reply text that handleSynthesisResult later parses.
     */
    public String translateText(String text, String fromLang, String toLang) {
        String url = mConfig.voiceTranslateUrl;
        Map<String, String> params = new HashMap<String, String>();
        params.put("access_token",
                LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("origLanguageCode", fromLang);
        params.put("destLanguageCode", toLang);
        List<String> fileList = new ArrayList<String>();
        // The single list entry is the path of the file to upload.
        fileList.add(text);//需要上传的文件
        MultipartUploader multipartUploader = new MultipartUploader();
        return multipartUploader.postMultipartForm(url, params, fileList);
    }

    /**
     * 语音合成
     *
     * @param text
     * @param fromLang
     * @param toLang
     */
    private void synthesizeSpeech(final String text, final String fromLang, final String toLang) {
        String url = mConfig.speechSynthesisUrl;

        final Map<String, String> param = new HashMap<>();
        param.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext())
                .getAccessToken(MyApplication.getApp().cacheKey));
        param.put("origLanguageCode", fromLang);//原始语种
        param.put("destLanguageCode", toLang);//目标语种
        param.put("text", text);
        param.put("gender", "female");//女声
        // 显示loading
        showLoadingDialog();
        ApiClient.getClient().url(url)
                .params(param).build().execute(new JsonCallback<String>(String.class) {

            @Override
            public void onSuccess(DataResponse<String> data) {
                // The dialog is hidden before the reply is checked, so a non-success code ends
                // silently.
                hideLoadingDialog();
                JSONObject json = JSON.parseObject(data.toString());
                if (data.getCode() == 1) {
                    String jsonData = data.getInstance();
                    if (!TextUtils.isEmpty(jsonData)) {
                        json = JSON.parseObject(jsonData);
                        // 将hex字符串转成byte，然后写入音频文件
                        byte[] audioData = hexToBytes("" + json.getString("audioData"));
                        // The synthesized audio is written to a new file and that file's path is
                        // used both as the audio path and as the file path of the saved message.
                        String audioFilePath = AudioFileNamer.createFilePath();


                        writeBytesToFile(audioData, audioFilePath);
                        // 保存到聊天列表并播放
                        saveAndPlayMessage(
                                text,
                                audioFilePath,
                                json.getString("destText"),
                                fromLang, toLang, audioFilePath);
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                hideLoadingDialog();
                ToastUtils.showDataError(TranslatorActivity.this);
            }
        });

    }

    /**
     * 将十六进制字符串变为字节
     *
     * @param hexString
     * @return
     */
    public static byte hexToByte(String hexString) {
        int firstDigit;
        int valueInt;

        firstDigit = Integer.parseInt(hexString, 16);
        valueInt = firstDigit;
        return (byte) valueInt;
    }

    /**
     * 将十六进制字符数组转化为字节数组
     *
     * @param hexStr
     * @return
     */
    public static byte[] hexToBytes(String hexStr) {
        boolean below256 = false;
        int length = hexStr.length();
        byte[] b;
        int mode = length % 2;
        if (mode == 0) {
            b = new byte[length / 2];
        } else {
            // An odd length needs one extra byte for the padded leading digit; this size matches
            // the padded length set below.
            b = new byte[length / 2 + 1];
            below256 = true;
        }
        int i = 0;
        int j = 0;
        String s;
        if (below256 == true) {
            hexStr = '0' + hexStr;
            length++;
        }
        while (i < length) {
            // Each step reads two characters, which the padding above guarantees are there.
            s = hexStr.substring(i, i + 2);
            b[j++] = hexToByte(s);
            i = i + 2;
        }
        return b;
    }

    /**
     * 将字节写入指定的文件中
     */
    public static boolean writeBytesToFile(byte[] bytes, String filepath) {
        FileOutputStream fos = null;
        boolean writeSuccess = false;
        try {
            fos = new FileOutputStream(filepath);
            fos.write(bytes); // 将字节写入文件
            fos.flush();
            writeSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failure on close also counts as a failed write.
                writeSuccess = false;
            }
        }
        return writeSuccess;
    }

    /**
     * Downloads the translated audio through ImageLoader, which caches it under the directory set
     * in initView, then saves and plays it; an empty source text does nothing.
     */
    private void downloadAudio(final String text, final String audioUrl, String destText, final String fromLang, final String toLang) {

        if (TextUtils.isEmpty(text)) {
            return;
        }
        String url = audioUrl;
        // 下载翻译后的语音文件
        ImageLoader.getInstance().displayImage(url, new LoadListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, FailReason failReason, View view) {
                // Failure hides the dialog and shows the translation failure toast on the main
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        hideLoadingDialog();
                        ToastUtils.showToast(TranslatorActivity.this, InternationalizationHelper.getString("JX_failed_translate"));
                    }
                });
            }

            @Override
            public void onLoadingComplete(String imageUri, final String filePath, boolean isLoadFromRemote, View view) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        hideLoadingDialog();
                    }
                });
                // saveAndPlayMessage is called directly from the listener, with only the dialog
                // change wrapped in runOnUiThread.
                saveAndPlayMessage(text, audioUrl, destText, fromLang, toLang, filePath);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * Builds a translator message from the source text, the translated text and the local audio
     * file, stores it in the list and the database, and plays the file.
     */
    public void saveAndPlayMessage(String text, String audioPath, String destText, String fromLang,
                                   String toLang, String filePath) {
        ChatMessage message = new ChatMessage();
        message.setContent(text);
        message.setFilePath(filePath);
        message.setClang(fromLang);
        // The current side is saved so the message keeps the side it was spoken from.
        message.setReadPersons(currentSide);
        message.setTimeSend(TimeUtil.now());
        message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        message.setType(1916);
        // 保存聊天消息到内存和数据库
        messageList.add(message);
        recyclerView.setMessageList(messageList);
        scrollToPosition(layoutManager, recyclerView, messageList.size() - 1);
        chatAdapter.setSelectionMode(true);
        // Target text and language are set before saving so the stored row has them.
        message.setTargetText(destText);
        message.setLanguageType(toLang);
        ChatMessageDao.getInstance().saveNewSingleChatMessage(ownerId, "_translator", message);
        // 发信息通知刷新聊天界面
        refreshHandler.sendEmptyMessage(0);
        playAudio(filePath);
        inputEditView.setText("");
        recyclerView.scrollToBottom();
    }

    TextWatcher inputTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every change updates lastInputText at once; the delayed 256 message stores the same
            // text again after 500 ms.
            lastInputText = s.toString();
            // 判断是否有未发出的草稿更新
            if (messageHandler.hasMessages(256)) {
                messageHandler.removeMessages(256);
            }
            // Clearing the field posts nothing, but lastInputText has already been set to the
            // empty text.
            if (s.length() == 0) {
                return;
            }

            Message msg = Message.obtain();
            msg.obj = s.toString();
            msg.what = 256;
            messageHandler.sendMessageDelayed(msg, 500);

        }
    };

    /**
     * Shows the dialog unless the activity is finishing or the dialog has not been created yet in
     * onStart.
     */
    public void showLoadingDialog() {
        if (!isFinishing()) {
            if (loadingDialog != null)
                loadingDialog.showLoading();
        }
    }

    public void createLoadingDialog() {
        if (loadingDialog == null)
            loadingDialog = new LoadingAlertDialog(this);
    }

    public void hideLoadingDialog() {
        if (!isFinishing()) {
            if (loadingDialog != null)
                loadingDialog.hideLoading();
        }
    }

    public void releaseLoadingDialog(){
        loadingDialog = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long nowTimeMillis = System.currentTimeMillis();
            // With lastBackPressTime still 0 the time test passes, so the first back press only
            // closes the typing panel and records its time; every later press finishes the
            // activity.
            if (((nowTimeMillis - lastBackPressTime) > 3000) && lastBackPressTime == 0) {
                inputLayout.setVisibility(View.GONE);
                inputMethodManager.hideSoftInputFromWindow(inputEditView.getApplicationWindowToken(), 0);
                bottomLayout.setVisibility(View.VISIBLE);
                inputEditView.setText("");
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume keys change the media stream directly; flag 5 combines FLAG_SHOW_UI and
            // FLAG_PLAY_SOUND.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 5);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 5);
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getApp().getLocationHelper().isInChina();
        // The recorder came from getInstance and was given this activity as listener in initView,
        // so it is detached here along with the player and the dialog.
        audioRecorder.setRecordStateListener(null);
        stopPlayback();
        releaseLoadingDialog();

    }

    @Override
    public void onAudioPermissionSuccess(int requestCode) {
        // After the helper grants audio, the listening popup is shown at once.
        showPopup();
        onRecordPermissionGranted();
    }

    private void onRecordPermissionGranted() {
    }

    private void onRecordPermissionDenied() {
    }
}
