/*
 * Runs a live voice-translation session with one friend: the user's speech becomes chat text, and
 * text arriving from that friend is translated, displayed and read aloud. initViews reads the
 * session parameters from the launching Intent, binds CoreService, and registers as XMPP message
 * listener, EventBus subscriber and broadcast receiver. It then picks one of two speech paths from
 * useBaiduSpeech(): the Baidu recogniser with SpeechSynthesizer, or VoiceRecorder with the
 * platform TextToSpeech. Final recognition text reaches handleEngineMessage through a Handler, is
 * appended to the list and sent. An incoming message is appended in onMessageSend, which
 * broadcasts its position so RefreshBroadcastReceiver calls translateMessage, whose HTTP result is
 * spoken and shown; onDestroy reverses each registration.
 */
package com.britevio.eccalc.ichat.ui.translate;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.callback.MessageAlert;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.TranslateBean;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.redpacket.TransResultBean;
import com.britevio.eccalc.ichat.broadcast.MessageBroadcasts;
import com.britevio.eccalc.ichat.call.IntValueHolder;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.config.IntentKeys;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.speech.AudioTranslator;
import com.britevio.eccalc.ichat.speech.BaiduTtsEngine;
import com.britevio.eccalc.ichat.speech.RecognizerConfig;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.DesCryptoUtils;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.view.ChatContentView;
import com.britevio.eccalc.ichat.view.MessageDialog;
import com.britevio.eccalc.ichat.voice.VoiceRecorder;
import com.britevio.eccalc.ichat.xmpp.CoreService;
import com.britevio.eccalc.ichat.xmpp.XmppManager;
import com.britevio.eccalc.ichat.xmpp.listener.ChatMessageListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Of the three implemented interfaces, only onMessageSend, onMessageStateChanged and onInit have
 * non-empty bodies here; the other ChatContentView callbacks are no-ops.
 */
public class AudioTranslateDetailActivity extends BaseActivity implements TextToSpeech.OnInitListener,ChatContentView.MessageEventListener,ChatMessageListener {

    private boolean isVoiceMode;
    private String toUserId;
    private String userName;
    /**
     * Backing list handed to chatContentView by reference, so adding to it and calling refreshList
     * is how the screen updates. This class only appends, so an index carried in a broadcast stays
     * valid later.
     */
    private List<ChatMessage> messages;

    /**
     * The peer of this session, from the "dial_friend" extra. Its user id is the send target, the
     * database key and the filter for incoming messages.
     */
    private  Friend friend ;

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected. Senders
     * check it first; sendChatMessage relies on sendRecognizedText having done that check.
     */
    private CoreService coreService;

    private ChatContentView chatContentView;

    /**
     * Language codes such as "zh" or "en". The local code drives applyLanguage and is the
     * translation target. The remote code is the translation source.
     */
    private String localLanguage;
    private String remoteLanguage;

    //计时器
    private TextView callTimeView;

    private ImageView waveView;

    /**
     * Created only on the Baidu path by startWaveTimer, and cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * Created on the UI thread in initViews, so messages posted from the Timer thread or the
     * recognition engine run handleEngineMessage on that thread.
     */
    private Handler handler;

    //逻辑布局
    private ImageView silenceButton;
    private TextView silenceText;
    private LinearLayout silenceLayout;
    private ImageView callOffButton;
    private TextView callOffText;
    private LinearLayout callOffLayout;
    private ImageView noPickButton;
    private TextView noPickText;
    private LinearLayout noPickLayout;

    //TTS
    private TextToSpeech textToSpeech;
    /**
     * Holds the latest interim recognition text. Final results arrive as a separate message and
     * are the only ones sent.
     */
    private String partialResult;
    /**
     * Static, so it is shared by all instances. enableSpeaker stores the STREAM_VOICE_CALL volume
     * here and disableSpeaker restores it.
     */
    private static int savedVolume;

    /**
     * BaiduTtsEngine built around handler; each new AudioTranslator in restartTranslator receives
     * this same object, so results keep arriving at handleEngineMessage.
     */
    private RecognizerConfig recognizerConfig;
    /**
     * 识别参数
     */
    private Map<String, Object> params;

    /**
     * Flipped by the speaker button only after enableSpeaker or disableSpeaker has run. When it is
     * true, onDestroy puts the audio mode back to MODE_NORMAL.
     */
    private boolean isSpeakerOn;

    /**
     * Tag set by applyLanguage from localLanguage and stamped on each recognised outgoing message.
     * It stays null if the code matches no branch.
     */
    private String voiceLanguage;
    private VoiceRecorder voiceRecorder;
    /**
     * Time of the last back press that was swallowed; onKeyDown compares it with a 2000 ms window.
     */
    private long lastBackPressTime;

    //百度语音合成

    protected String appId = "YOUR_APP_ID";

    protected String apiKey = "YOUR_API_KEY";

    protected String secretKey = "YOUR_SECRET_KEY";

    // TtsMode.ONLINE 在线合成
    private TtsMode ttsMode = TtsMode.ONLINE;

    /**
     * Obtained via SpeechSynthesizer.getInstance(). It is re-initialised at a new volume on each
     * speaker toggle and released in onDestroy.
     */
    protected SpeechSynthesizer speechSynthesizer;

    /**
     * At most one recognition session is live; restartTranslator stops the old one before creating
     * a replacement.
     */
    protected AudioTranslator audioTranslator;

    /**
     * Built when the activity object is created, on the UI thread, and used only to drive
     * callTimerTask.
     */
    private Handler uiHandler = new Handler();

    /**
     * Passed to TextToSpeech.speak. "volume" is the key TextToSpeech.Engine.KEY_PARAM_VOLUME
     * names; 0.1 is the quiet default and 1.0 is used while the speaker is on.
     */
    private HashMap<String,String> volumeParams = new HashMap<String, String>();


    @Override
    public int getLayoutId() {
        return R.layout.activity_audiotranslatedetail;
    }

    @Override
    public void initData() {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void configView(Bundle bundle) {
        // Keeps the screen on so the session is not interrupted by the display timeout while the
        // user talks.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
    }

    /**
     * Order matters here. messages must exist before chatContentView.setData. handler must exist
     * before BaiduTtsEngine captures it. params must exist before applyLanguage writes into it.
     * The receiver is registered before any message can arrive and broadcast.
     */
    private void initViews(){
        ImageView rightBtn = (ImageView) findViewById(R.id.iv_title_left);
        ThemeUtil.applyIconColor(rightBtn);
        findViewById(R.id.iv_title_left).setOnClickListener(clickListener);
        TextView centerText = (TextView) findViewById(R.id.tv_title_center);
        centerText.setTextColor(ThemeUtil.getTextColor());
        // Both registrations are undone in onDestroy. A message from the friend can reach
        // onMessageSend as soon as this listener is added.
        XmppManager.getInstance().addChatMessageListener(this);
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        // Extras read: "isvoice", "touserid", "username", "dial_friend", "locallanguage" and
        // "remotelanguage". A missing string extra leaves its field null.
        isVoiceMode = intent.getBooleanExtra("isvoice",false);
        toUserId = intent.getStringExtra("touserid");
        userName = intent.getStringExtra("username");
        friend = (Friend)intent.getSerializableExtra("dial_friend");
        localLanguage = intent.getStringExtra("locallanguage");
        remoteLanguage = intent.getStringExtra("remotelanguage");

        centerText.setText(userName);
        messages = new ArrayList<>();

        if (getPermissionManagerUtil().isRuntimePermissionRequired()){
            getPermissionManagerUtil().checkBasePermissions(0);
        }

        Intent serviceIntent = CoreService.getComponentIntent();
        // Binding is asynchronous, so coreService stays null until onServiceConnected fires. Sends
        // made before then are skipped, or show the offline dialog.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        registerTranslateReceiver();

        chatContentView = (ChatContentView) findViewById(R.id.chat_content_view);
        chatContentView.setData(messages);
        chatContentView.setMessageEventListener(this);
        // Marks the view as a one-to-one chat rather than a group.
        chatContentView.set_is_group(false);


        callTimeView = (TextView)findviewById(R.id.calltime);
        waveView = (ImageView)findviewById(R.id.wave_view);
        silenceButton = (ImageView)findviewById(R.id.sliencebtn);
        silenceLayout = (LinearLayout)findviewById(R.id.sliencelayout);
        silenceText = (TextView)findviewById(R.id.sliencetext);
        callOffButton = (ImageView)findviewById(R.id.calloffbtn);
        callOffLayout = (LinearLayout)findviewById(R.id.callofflayout);
        callOffText = (TextView)findviewById(R.id.callofftext);
        noPickButton = (ImageView)findviewById(R.id.nopickbtn);
        noPickLayout = (LinearLayout)findviewById(R.id.nopicklayout);
        noPickText = (TextView)findviewById(R.id.nopicktext);

        silenceText.setText(InternationalizationHelper.getString("JXMeeting_Mute"));
        noPickText.setText(InternationalizationHelper.getString("JXMeeting_Speaker"));
        callOffText.setText(InternationalizationHelper.getString("JXMeeting_Hangup"));

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleEngineMessage(msg);
            }
        };

        // LinkedHashMap keeps the insertion order of the recognition parameters.
        params = new LinkedHashMap<String, Object>();
        applyLanguage(localLanguage);
        // Baidu path: the synthesizer starts at 0.1 volume for the earpiece, recognition options
        // are added, and the wave timer starts. Recognition begins only when
        // onAudioPermissionSuccess calls restartTranslator after the audio permission request
        // succeeds.
        if (MyApplication.getApp().getLocationHelper().useBaiduSpeech()){
            initSpeechSynthesizer(0.1f);
            params.put("accept-audio-volume", true);
            params.put("decoder", 0);

            recognizerConfig = new BaiduTtsEngine(handler);
            getPermissionManagerUtil().requestAudioPermission(0);
            startWaveTimer();
        }else {
            //初始化系统TTS
            textToSpeech = new TextToSpeech(this,this);
            volumeParams.put("volume", "0.1");
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==  PackageManager.PERMISSION_GRANTED) {
                startVoiceRecorder();
            }else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    requestAudioPermission();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                }
            }

        }
        silenceButton.setOnClickListener(clickListener);
        callOffButton.setOnClickListener(clickListener);
        noPickButton.setOnClickListener(clickListener);

        //启动计时器
        uiHandler.postDelayed(callTimerTask, 50);

    }

    /**
     * TimerTask runs on the Timer's own thread, so it hands values to the UI thread through
     * handler. The value is Math.random() in [0,1) times 7, truncated, plus 1, giving 1 to 7. It
     * is sent as a String because handleEngineMessage casts obj to String.
     */
    public void startWaveTimer(){
        //播放波  动画
        timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                int index = (int) (Math.random() * 7) + 1;
                Message msg = new Message();
                msg.what = 1792;
                msg.obj = String.valueOf(index);
                handler.sendMessage(msg);
            }
        };
        // First tick after 500 ms, then one every 500 ms until onDestroy cancels the timer.
        long delay = 500;
        long period = 500;
        timer.schedule(task, delay, period);
    }

    /**
     * Splits milliseconds into h, m and s; hours are not wrapped. Example: 3,725,000 ms is 3725 s,
     * giving h=1, m=2, s=5 and "01:02:05". 65,000 ms gives "01:05" because hours is 0.
     */
    public static String formatDuration(long elapsedMillis) {
        long totalSeconds = elapsedMillis / 1000;
        int seconds = (int) (totalSeconds % 60);
        int minutes = (int) ((totalSeconds / 60) % 60);
        int hours = (int) ((totalSeconds / 3600));

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Parameters must be set before initTts, which applies them. Output goes to STREAM_RING at the
     * given left and right stereo volume. The speaker toggle calls this again with 1.0 or 0.1 on
     * the same getInstance() object.
     */
    private void initSpeechSynthesizer(float volume) {
        LoggerProxy.printable(true); // 日志打印在logcat中
        speechSynthesizer = SpeechSynthesizer.getInstance();
        speechSynthesizer.setContext(this);
        speechSynthesizer.setAppId(appId);
        speechSynthesizer.setApiKey(this.apiKey, this.secretKey);
        // 发声人
        speechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");
        // 音量
        speechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, "10");
        speechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, "5");
        speechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, "5");
        // 设置Mix模式的合成策略
        speechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);

        speechSynthesizer.setAudioStreamType(AudioManager.STREAM_RING);
        speechSynthesizer.setStereoVolume(volume,volume);
        // 初始化语音合成引擎，会对之前的参数设置生效。
        speechSynthesizer.initTts(ttsMode);
    }

    /**
     * Runs on the main thread. An IntValueHolder with value 777 closes the screen, and any other
     * value is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(IntValueHolder event) {
        if (event.value == 777) {
            finish();
        }
    }

    /**
     * Adds 1000 before displaying, so the first label shown is "00:01". It counts posts rather
     * than reading a clock, so any handler delay is not corrected. onDestroy removes it.
     */
    Runnable callTimerTask = new Runnable() {
        @Override
        public void run() {
            elapsedMillis += 1000;
            callTimeView.setText(formatDuration(elapsedMillis));
            uiHandler.postDelayed(this, 1000);
        }
    };

    private long elapsedMillis = 0;

    RefreshBroadcastReceiver refreshReceiver = new RefreshBroadcastReceiver();

    /**
     * Shared by the title back icon and the three call buttons; dispatch is by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Sends a type 134 message with elapsed seconds and both language codes, saves it,
                // and refreshes the friend row and other screens. This happens only if the service
                // is bound; the screen closes either way.
                case R.id.calloffbtn:
                    //挂断
                    User user = MyApplication.getApp().getLoginUser();
                    String userId = user.getUserId();
                    String userNickName = user.getNickName();
                    // The cast applies before the division, so the long is narrowed to int first;
                    // 65,000 ms gives 65.
                    int endDuration = (int)elapsedMillis/1000;
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setType(134);
                    chatMessage.setReSendCount(1);
                    chatMessage.setContent(InternationalizationHelper.getString("JXSip_Canceled")+" "+InternationalizationHelper.getString("JX_translateaudio"));
                    chatMessage.setFromUserName(userNickName);
                    chatMessage.setFromUserId(userId);
                    // A UUID without its dashes: 32 hexadecimal characters.
                    chatMessage.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
                    chatMessage.setTimeSend(TimeUtil.getCurrentTime());
                    chatMessage.setTimeLen(endDuration);
                    chatMessage.setClang(localLanguage);
                    chatMessage.setTextlang(remoteLanguage);
                    if (coreService != null) {
                        coreService.sendChatMessage(friend.getUserId(), chatMessage);
                        ChatMessageDao.getInstance().saveNewSingleChatMessage(userId, friend.getUserId(), chatMessage);
                        // Sets the friend row's preview text, with type 133 and the current time.
                        FriendDao.getInstance().updateFriendContent(userId,friend.getUserId(),InternationalizationHelper.getString("JXSip_Canceled")+" "+InternationalizationHelper.getString("JX_translateaudio") , 133, TimeUtil.getCurrentTime());
                        MessageBroadcasts.sendChatUpdate(coreService);
                        MessageBroadcasts.sendMessageUiUpdate(coreService);
                    }
                    finish();
                    break;
                case R.id.nopickbtn:
                    // From API 24, sound settings that override Do Not Disturb need
                    // notification-policy access. Without it, the settings page opens and the
                    // speaker state is left unchanged, so the user must tap again after granting.
                    NotificationManager notificationManager1 = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager1.isNotificationPolicyAccessGranted()) { // API 24 及以上检查通知策略访问权限
                        Intent noticeintent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        startActivity(noticeintent);
                    } else {
                        if (isSpeakerOn) {
                            disableSpeaker();
                            noPickText.setText(InternationalizationHelper.getString("JXMeeting_Speaker"));
                            noPickButton.setImageResource(R.mipmap.audio_nopick_normal);
                        } else {
                            enableSpeaker();
                            noPickText.setText(InternationalizationHelper.getString("JXMeeting_SpeakerClose"));
                            noPickButton.setImageResource(R.mipmap.audio_nopick_press);

                        }
                        isSpeakerOn = !isSpeakerOn;
                    }
                    break;
                case R.id.sliencebtn:
                    // Switching the ringer to silent from API 24 requires notification-policy
                    // access, so the same settings gate runs first. isSilenced flips only when a
                    // change was actually made.
                    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.isNotificationPolicyAccessGranted()) { // API 24 及以上检查通知策略访问权限
                        Intent noticeintent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        startActivity(noticeintent);
                    } else {
                        if (isSilenced) {
                            silenceText.setText(InternationalizationHelper.getString("JXMeeting_Mute"));
                            unmuteRinger();
                            silenceButton.setBackgroundResource(R.mipmap.audio_silence_normal);
                        } else {
                            silenceText.setText(InternationalizationHelper.getString("JXMeeting_MuteCancel"));
                            muteRinger();
                            silenceButton.setBackgroundResource(R.mipmap.audio_silence_press);
                        }
                        isSilenced = !isSilenced;
                    }

                    break;
                case R.id.iv_title_left:
                    // The title back icon asks for confirmation; confirming sends the hang-up
                    // message and closes the screen.
                    final MessageDialog dialog = new MessageDialog(AudioTranslateDetailActivity.this);
                    dialog.setContent(InternationalizationHelper.getString("JX_onmore_exit"));
                    dialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            hangUpCall();
                            finish();
                        }
                    });
                    dialog.show();
                    break;
            }
        }
    };

    private boolean isSilenced = false;

    /**
     * Sends a type 133 hang-up with elapsed seconds, but only while the service is bound and
     * authenticated. Otherwise it shows the reconnect dialog, and its callers still call finish()
     * afterwards.
     */
    private void hangUpCall(){
        if (coreService != null && coreService.isAuthenticated()) {
            User user = MyApplication.getApp().getLoginUser();
            String userId = user.getUserId();
            String userNickName = user.getNickName();
            int endDuration = (int)elapsedMillis/1000;
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(133);
            chatMessage.setMySend(true);
            chatMessage.setFromUserName(userNickName);
            chatMessage.setFromUserId(userId);
            chatMessage.setTimeSend(TimeUtil.getCurrentTime());
            chatMessage.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
            chatMessage.setTimeLen(endDuration);
            System.out.println("XmppMessage.TYPE_NO_CONNECT_TEXT ================= 2");
            if (coreService != null) {

                coreService.sendChatMessage(friend.getUserId(), chatMessage);
                ChatMessageDao.getInstance().saveNewSingleChatMessage(userId, friend.getUserId(), chatMessage);
                FriendDao.getInstance().updateFriendContent(userId,friend.getUserId(),InternationalizationHelper.getString("JXSip_Canceled")+" "+InternationalizationHelper.getString("JX_translateaudio") , 133, TimeUtil.getCurrentTime());
                MessageBroadcasts.sendChatUpdate(coreService);
                MessageBroadcasts.sendMessageUiUpdate(coreService);
            }
        } else {
            showOfflineDialog();
        }
    }

    /**
     * The positive button shows a cancelable progress dialog, calls login with the stored
     * password, and dismisses the progress right after login returns. The negative button passes
     * null, so it only closes the dialog.
     */
    public void showOfflineDialog() {
        new AlertDialog.Builder(AudioTranslateDetailActivity.this).setTitle(InternationalizationHelper.getString("JX_Tip")).setMessage(InternationalizationHelper.getString("you_are_offline")).setPositiveButton(InternationalizationHelper.getString("RECONNECT"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.showProgressDefaultCancelable(AudioTranslateDetailActivity.this, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        DialogUtils.dismissProgress();
                    }
                });
                if (coreService != null && coreService.getConnectionManager() != null) {
                    User user = MyApplication.getApp().getLoginUser();
                    String loginUserId = user.getUserId();
                    String nickName = user.getNickName();
                    String loginUserPassword = MyApplication.getApp().getPassword();
                    coreService.getConnectionManager().login(loginUserId,loginUserPassword,true);
                    DialogUtils.dismissProgress();
                } else {
                    DialogUtils.dismissProgress();
                }
            }
        }).setNegativeButton(InternationalizationHelper.getString("NO"), null).show();
    }

    /**
     * Callback given to each VoiceRecorder that startVoiceRecorder creates.
     */
    private final VoiceRecorder.Callback recorderCallback = new VoiceRecorder.Callback() {

        @Override
        public void onSpeechStart() {
        }

        @Override
        public void onSpeechEnd() {
            super.onSpeechEnd();
        }

        @Override
        public void onUtteranceEnd() {

        }

        @Override
        public void onAudioData(byte[] data, int size) {
        }

    };

    /**
     * The binder is cast to CoreService.LocalBinder, which holds only for a service running in
     * this process. On connect, any notification for this friend is cleared.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            coreService = null;
            Log.e("*********", "服务中断了");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            coreService = ((CoreService.LocalBinder) service).getService();
            coreService.cancelNotification(friend.getUserId());
        }
    };

    @Override
    public void onTouched() {

    }

    @Override
    public void onMessageResend(ChatMessage chatMessage) {

    }

    @Override
    public void onMessageOpened(int position, ChatMessage chatMessage) {

    }

    @Override
    public void onUserIdClick(String userId) {

    }

    @Override
    public void onUserNameClick(View view, String userId) {

    }

    @Override
    public void onMyAvatarClick(View view) {

    }

    @Override
    public void onRelay() {

    }


    @Override
    public void onShare(ChatMessage chatMessage) {

    }

    @Override
    public void onMultiSelectStart() {

    }

    @Override
    public void onMessageDelete(ChatMessage chatMessage) {

    }

    @Override
    public void onMenuAction(ChatMessage message, int menuId) {

    }

    @Override
    public void onLongPress(ChatMessage chatMessage) {

    }

    /**
     * Stores the new state on the given message object and redraws. The argument is false here,
     * while onMessageSend passes true.
     */
    @Override
    public void onMessageStateChanged(int messageState, ChatMessage chatMessage) {
        chatMessage.setMessageState(messageState);
        chatContentView.refreshList(false);
    }

    /**
     * The alert stops on a case-sensitive id match; acceptance uses a case-insensitive compare.
     * Delayed messages are refused with false. An accepted message is appended and announced with
     * position = size (1-based), its type and remoteLanguage; returning true claims it for this
     * screen.
     */
    @Override
    public boolean onMessageSend(String from, ChatMessage chatMessage, boolean delayed) {
        if (friend.getUserId().equals(from)) {
            MessageAlert.getInstance().stopAlert();
        }
        if (delayed) {
            return false;
        } else if (friend.getUserId().compareToIgnoreCase(from) == 0) {
            chatMessage.setFromUserId(from);
            messages.add(chatMessage);
            Intent intent = new Intent("chat_message_lang_translate");
            // Always true right after the add above, so every accepted message is broadcast.
            if (messages.size() > 0) {
                intent.putExtra(IntentKeys.removeMessagePositionKey, messages.size());
                intent.putExtra("translatetype", chatMessage.getType());
                intent.putExtra("value", remoteLanguage);
                sendBroadcast(intent);
            }
            chatContentView.refreshList(true);
            return true;
        }
        //不是当前聊天的消息
        else {
            return false;
        }
    }

    private void registerTranslateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("chat_message_lang_translate");
        registerReceiver(refreshReceiver, intentFilter);
    }

    /**
     * Defaults are 10000 for position and 30 for type. Only type 30, the type sendRecognizedText
     * uses, with a non-empty language is translated. position - 1 turns the 1-based size back into
     * an index: one message gives 1, then index 0.
     */
    public class RefreshBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            User user = MyApplication.getApp().getLoginUser();
            String loginUserId = user.getUserId();
            String sendId = user.getNickName();

            if (intent.getAction().equals("chat_message_lang_translate")) {
                if (chatContentView != null){
                    int position = intent.getIntExtra(IntentKeys.removeMessagePositionKey,10000);
                    int translateType = intent.getIntExtra("translatetype",30);
                    String toLang = intent.getStringExtra("value");
                    if (translateType == 30 && !TextUtils.isEmpty(toLang)){
                        translateMessage(position - 1,toLang);
                    }
                }
            }
        }
    }

    /**
     * Indices past the end are ignored; the default 10000 becomes 9999 and normally exits here.
     * The direction comes from the fields, remote to local, not from toLang. The request is
     * asynchronous and errors are dropped.
     */
    public void translateMessage(final int position,String toLang){
        if (position > messages.size() - 1){
            return;
        }
        final ChatMessage  message = messages.get(position);
        if (message == null){
            return;
        }
        Map<String, String> fieldMap = new HashMap<String, String>();
        LoginPrefs loginPrefs = LoginPrefs.getInstance(MyApplication.getAppContext());
        fieldMap.put("access_token", loginPrefs.getAccessToken(MyApplication.getApp().cacheKey));
        fieldMap.put("to",localLanguage);
        fieldMap.put("from",remoteLanguage);
        fieldMap.put("query",message.getContent());
        fieldMap.put("messageid", "" + message.get_id());
        System.out.println(fieldMap.toString());
        // The callback reads the first trans_result entry, stores it as target text, sets clang to
        // the reported target language, and speaks it through whichever engine initViews chose.
        ApiClient.getMsg().url(MyApplication.getApp().getMessageHelper().translateUrl).params(fieldMap).build().execute(new JsonCallback<TranslateBean>(TranslateBean.class) {
            @Override
            public void onError(Call call, Exception e) {
            }

            @Override
            public void onSuccess(DataResponse<TranslateBean> dataResponse) {
                User user = MyApplication.getApp().getLoginUser();
                String loginUserId = user.getUserId();
                String sendId = user.getNickName();
                TranslateBean translateBean = dataResponse.getInstance();
                if (translateBean == null){
                    return;
                }
                if (translateBean.getTrans_result() == null){
                    return;
                }
                if (translateBean.getTrans_result().size() > 0){
                    // Read again by index; this is valid because the list only grows.
                    ChatMessage chatMessage = messages.get(position);
                    TransResultBean result = translateBean.getTrans_result().get(0);
                    if (result ==null){
                        return;
                    }
                    chatMessage.setTargetText(result.getDst());
                    chatMessage.setClang(translateBean.getTo());
                    if (MyApplication.getApp().getLocationHelper().useBaiduSpeech()){
                        speakWithBaiduTts(chatMessage);
                    }else {
                        speakWithSystemTts(chatMessage);
                    }
                    chatContentView.refreshList(true);
                }
            }
        });
    }

    /**
     * Code 1 is the RECORD_AUDIO request made in initViews. Recording starts only if exactly that
     * one permission was granted. Other codes go to the base class.
     */
    @Override
    public  void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        switch (requestCode){
            case 1:
                if (permissions.length==1&&grantResults.length==1&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    // 权限被授予
                    startVoiceRecorder();
                }
                break;
                default:
                    super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }

    /**
     * 处理识别引擎回传的消息
     */
    protected void handleEngineMessage(Message msg) {
        if (null == msg.obj ){
            return;
        }
        String text = (String) msg.obj;
        switch (msg.what) {
            case RecognizerConfig.MSG_PARTIAL_RESULT: // 临时结果
                partialResult = text;
                break;
            case RecognizerConfig.MSG_FINAL_RESULT: // 最终结果
                sendRecognizedText(text);
                restartTranslator();
                break;
            case RecognizerConfig.MSG_FINISHED:
                restartTranslator();
                break;
            case RecognizerConfig.MSG_ERROR:
                restartTranslator();
                Log.e("recognize",text);
                break;
            case 1792: // 波形计时器的随机值
                if (!TextUtils.isEmpty(text)){
                    // Tick values 1 to 7 from startWaveTimer pass through % 14 unchanged.
                    int level = Integer.parseInt(text) % 14;
                }
                break;
            default:
                break;
        }
    }
    /**
     * 重启语音识别
     */
    private void restartTranslator() {
        if (MyApplication.getApp().getLocationHelper().useBaiduSpeech()){
            if (audioTranslator != null) {
                audioTranslator.stop();
                audioTranslator = null;
            }
            audioTranslator = new AudioTranslator(this, recognizerConfig);
            audioTranslator.start(params);
        }
    }
    /**
     * Empty text is dropped. The message is shown locally before sending. Type 30 is the value
     * RefreshBroadcastReceiver accepts for translation. When not authenticated nothing is added
     * and the offline dialog appears.
     */
    private void sendRecognizedText(String text){
        if (TextUtils.isEmpty(text)){
            return;
        }
        if (coreService != null && coreService.isAuthenticated()) {
            User user = MyApplication.getApp().getLoginUser();
            String loginUserId = user.getUserId();
            String nickName = user.getNickName();
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setLanguageType(voiceLanguage);
            chatMessage.setType(30);
            chatMessage.setContent(text);
            chatMessage.setFromUserName(nickName);
            chatMessage.setFromUserId(loginUserId);
            chatMessage.setTimeSend(TimeUtil.getCurrentTime());
            messages.add(chatMessage);
            chatContentView.refreshList(true);
            sendChatMessage(chatMessage);
        } else {
            showOfflineDialog();
        }
    }

    /**
     * The "isEncrypt" preference maps null or "false" to 0 and "true" to 1; any other string
     * leaves the flag as it was. fromUserId is overwritten with getUserId(). coreService must be
     * non-null, which sendRecognizedText has checked.
     */
    private void sendChatMessage(ChatMessage chatMessage) {
        String loginUserId = MyApplication.getApp().getUserId();
        String isEncryptStatus = SharedPrefsUtils.getStringOrNull(this, "isEncrypt");
        if (isEncryptStatus == null) {
            chatMessage.setIsEncrypt(0);
        } else if (isEncryptStatus.equals("true")) {
            chatMessage.setIsEncrypt(1);
        } else if (isEncryptStatus.equals("false")) {
            chatMessage.setIsEncrypt(0);
        }

        chatMessage.setFromUserId(loginUserId);
        // The resend count depends only on the message type, as returned by
        // ChatMessageDao.fillReCount.
        chatMessage.setReSendCount(ChatMessageDao.fillReCount(chatMessage.getType()));
        String data = generatePacketId();
        chatMessage.setPacketId(data);
        // Encryption runs after the packet id is set and just before sending, so only the content
        // field is transformed.
        encryptContent(chatMessage);
        coreService.sendChatMessage(friend.getUserId(), chatMessage);
    }

    /**
     * Returns 32 hexadecimal characters from a random UUID.
     */
    private synchronized String generatePacketId() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * DES-encrypts the content only when the flag is 1. If encryption throws, the stack trace is
     * printed and the content stays as it was.
     */
    private void encryptContent(ChatMessage chatMessage) {
        if (chatMessage.getIsEncrypt() == 1) {
            try {
                chatMessage.setContent(DesCryptoUtils.encryptDes(chatMessage.getContent(), "CHANGEME"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The text spoken is getTextlang() if non-empty, otherwise the translated target text. Nothing
     * is spoken if the synthesizer was never created.
     */
    public void speakWithBaiduTts(ChatMessage chatMessage){
        String fromLanguage = chatMessage.getClang();
        String targetString = chatMessage.getTextlang();
        if (TextUtils.isEmpty(targetString)){
            targetString = chatMessage.getTargetText();
        }
        if (speechSynthesizer != null){
            if ("fra".equals(fromLanguage)){
            }else if("ru".equals(fromLanguage)){
            }else if("spa".equals(fromLanguage)){
            }else if("vie".equals(fromLanguage)){
            }else if("yue".equals(fromLanguage)){
            }else if("cht".equals(fromLanguage)){
            }
            speechSynthesizer.speak(targetString);
        }
    }

    /**
     * Maps clang to a Locale before speaking; codes with no dedicated Locale, and unknown codes,
     * fall back to English. For example "jp" uses Locale.JAPAN and "pt" uses Locale.ENGLISH. Text
     * is chosen the same way as in speakWithBaiduTts.
     */
    public void speakWithSystemTts(ChatMessage chatMessage){
        String fromLanguage = chatMessage.getClang();
        String targetString = chatMessage.getTextlang();
        if (TextUtils.isEmpty(targetString)){
            targetString = chatMessage.getTargetText();
        }
        if (textToSpeech!= null){
            if ("zh".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.CHINA);
            }else if("en".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("yue".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.CHINA);
            }else if("wyw".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.CHINA);
            }else if("jp".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.JAPAN);
            }else if("kor".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.KOREA);
            }else if("fra".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.FRANCE);
            }else if("spa".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("th".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("ara".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("ru".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("pt".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("de".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.GERMANY);
            }else if("it".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ITALIAN);
            }else if("el".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("nl".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("pl".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("bul".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("est".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("dan".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("fin".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("cs".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("rom".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("slo".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("swe".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("hu".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else if("cht".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.CHINA);
            }else if("vie".equals(fromLanguage)){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }else {
                textToSpeech.setLanguage(Locale.ENGLISH);
            }
            // Pitch and rate are reset to normal on every call, so earlier settings never carry
            // over.
            textToSpeech.setPitch(1.0f);
            textToSpeech.setSpeechRate(1.0f);

            // QUEUE_ADD places this after anything still playing, so quick consecutive
            // translations are not cut off. The volume comes from volumeParams.
            textToSpeech.speak(targetString, TextToSpeech.QUEUE_ADD, volumeParams);
        }
    }

    /**
     * Maps a language code to a recognition locale tag. Only zh, en, yue, wyw and cht also set
     * "pid", so other languages leave params without one. Example: "yue" gives "yue-Hant-HK" with
     * pid "1637". An unmatched code changes nothing.
     */
    private void applyLanguage(String language){
        if ("zh".equals(language)){
            voiceLanguage = "cmn-Hans-CN";
            params.put("pid", "1537");    // 中文的音效
        }else if("en".equals(language)){
            voiceLanguage = "en-US";
            params.put("pid", "1737");    // 英文的音效
        }else if("yue".equals(language)){
            voiceLanguage = "yue-Hant-HK";
            params.put("pid", "1637");    // 粤语的音效
        }else if("wyw".equals(language)){
            voiceLanguage = "cmn-Hans-CN";
            params.put("pid", "1537");    // 文言文的音效
        }else if("jp".equals(language)){
            voiceLanguage = "ja-JP";
        }else if("kor".equals(language)){
            voiceLanguage = "ko-KR";
        }else if("fra".equals(language)){
            voiceLanguage = "fr-FR";
        }else if("spa".equals(language)){
            voiceLanguage = "es-ES";
        }else if("th".equals(language)){
            voiceLanguage = "th-TH";
        }else if("ara".equals(language)){
            voiceLanguage = "ar-EG";
        }else if("ru".equals(language)){
            voiceLanguage = "ru-RU";
        }else if("pt".equals(language)){
            voiceLanguage = "pt-PT";
        }else if("de".equals(language)){
            voiceLanguage = "de-DE";
        }else if("it".equals(language)){
            voiceLanguage = "it-IT";
        }else if("el".equals(language)){
            voiceLanguage = "el-GR";
        }else if("nl".equals(language)){
            voiceLanguage = "nl-NL";
        }else if("pl".equals(language)){
            voiceLanguage = "pl-PL";
        }else if("bul".equals(language)){
            voiceLanguage = "bg-BG";
        }else if("est".equals(language)){
            voiceLanguage = "et-EE";
        }else if("dan".equals(language)){
            voiceLanguage = "da-DK";
        }else if("fin".equals(language)){
            voiceLanguage = "fi-FI";
        }else if("cs".equals(language)){
            voiceLanguage = "cs-CZ";
        }else if("rom".equals(language)){
            voiceLanguage = "ro-RO";
        }else if("slo".equals(language)){
            voiceLanguage = "sl-SL";
        }else if("swe".equals(language)){
            voiceLanguage = "sv-SE";
        }else if("hu".equals(language)){
            voiceLanguage = "hu-HU";
        }else if("cht".equals(language)){
            voiceLanguage = "cmn-Hant-TW";
            params.put("pid", "1537");    // 中文繁体的音效
        }else if("vie".equals(language)){
            voiceLanguage = "vi-VN";
        }
    }

    /**
     * Undoes what initViews set up: EventBus, XMPP listener, call timer, wave timer, audio mode,
     * service binding and receiver. The speech path is chosen by the same useBaiduSpeech() check.
     * unregisterReceiver would throw if called a second time.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        XmppManager.getInstance().removeChatMessageListener(this);
        uiHandler.removeCallbacks(callTimerTask);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (isSpeakerOn) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
        unbindService(serviceConnection);
        unregisterReceiver(refreshReceiver);
        if (MyApplication.getApp().getLocationHelper().useBaiduSpeech()){
            if (audioTranslator != null){
                audioTranslator.stop();
                audioTranslator = null;
            }
            // Stops playback before release, and nulls the field so no later speak call reaches a
            // released engine.
            if (speechSynthesizer != null){
                speechSynthesizer.stop();
                speechSynthesizer.release();
                speechSynthesizer = null;
            }
        }else {
            stopVoiceRecorder();
            if (textToSpeech != null){
                textToSpeech.stop();
                textToSpeech.shutdown();
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Only logs the result and records no flag, so speakWithSystemTts does not wait for
     * initialisation.
     */
    @Override
    public void onInit(int status) {
        System.out.print("tts 回调");
        if (status == TextToSpeech.SUCCESS){
            System.out.println("成功");
        }
    }

    /**
     * Stops any previous recorder before making a new one, so the microphone is not opened twice
     * when permission arrives after recording has already started.
     */
    private void startVoiceRecorder() {
        if (voiceRecorder != null) {
            voiceRecorder.stop();
        }
        voiceRecorder = new VoiceRecorder(recorderCallback);
        voiceRecorder.start();
    }

    private void stopVoiceRecorder() {
        if(voiceRecorder != null) {
            voiceRecorder.stop();
            voiceRecorder = null;
        }
    }

    /**
     * Sets the ringer to silent; from API 24 this needs the notification-policy access the button
     * handler checks first.
     */
    private void muteRinger() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            Log.d("Silent:", "RINGING 已被静音");
        }
    }

    private void unmuteRinger() {
        AudioManager  audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            Log.d("SilentListenerService", "RINGING 取消静音");
        }
    }

    /**
     * The first back press is swallowed and timed. A second press within 2000 ms stops
     * recognition, sends the hang-up and finishes. Example: presses at 0 and 1500 ms end the call;
     * a press at 2500 ms counts as a new first press. The very first press always passes the check
     * because lastBackPressTime starts at 0.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastBackPressTime > 2000) {
                lastBackPressTime = currentTime;
                return  true ;
            } else {
                if (MyApplication.getApp().getLocationHelper().useBaiduSpeech()){
                    if (audioTranslator != null){
                        audioTranslator.stop();
                        audioTranslator = null;
                    }
                }else {
                    stopVoiceRecorder();
                }
                hangUpCall();
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Switches to MODE_IN_CALL and saves the voice-call volume. It turns the speakerphone on at
     * maximum volume only if it was off. Exceptions are printed, and TTS volume is raised to 1.0
     * either way.
     */
    public void enableSpeaker() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            if(!audioManager.isSpeakerphoneOn()){
                audioManager.setSpeakerphoneOn(true);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(
                        AudioManager.STREAM_VOICE_CALL), AudioManager.STREAM_VOICE_CALL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (MyApplication.getApp().getLocationHelper().useBaiduSpeech()){
            initSpeechSynthesizer(1.0f);
        }else{
            volumeParams.put("volume", "1.0");
        }
    }

    /**
     * Returns to MODE_NORMAL and restores savedVolume, but only if the speakerphone was on. TTS
     * volume then drops back to 0.1 on whichever engine is active.
     */
    public void disableSpeaker() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if(audioManager != null){
                audioManager.setMode(AudioManager.MODE_NORMAL);
                if(audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, AudioManager.STREAM_VOICE_CALL);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        if (MyApplication.getApp().getLocationHelper().useBaiduSpeech()){
            initSpeechSynthesizer(0.1f);
        }else{
            volumeParams.put("volume", "0.1");
        }
    }

    /**
     * On the Baidu path this starts the first recognition session, because restartTranslator
     * creates a translator when none exists.
     */
    @Override
    public void onAudioPermissionSuccess(int requestCode) {
            restartTranslator();
    }

    private void requestAudioPermission(){
    }
}
