/*
 * Runs a two-way translated voice call screen: the local user's speech is recorded, uploaded for
 * translation, and sent to the friend as a chat message, while the friend's incoming messages are
 * downloaded and played in order. Recordings reach the activity as EventBus events; the upload
 * runs on a background executor, and its reply comes back through the main-thread handler.
 * Incoming messages loop through a broadcast to this activity's own receiver, which starts a
 * download whose listener fills a position-keyed playback queue. While a clip plays, recording is
 * paused through "player" events and resumed when it ends. Handler message codes also drive the
 * blinking speak icon and the playback queue, and a one-second task counts the call duration.
 */
package com.britevio.eccalc.ichat.ui.translate;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.alibaba.fastjson.JSON;
import com.baidu.tts.client.TtsMode;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.TranslateAudioBean;
import com.britevio.eccalc.ichat.bean.TranslateUploadBean;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.broadcast.MessageBroadcasts;
import com.britevio.eccalc.ichat.callback.MessageAlert;
import com.britevio.eccalc.ichat.callback.VoiceRecordService;
import com.britevio.eccalc.ichat.call.IntValueHolder;
import com.britevio.eccalc.ichat.call.TaggedValue;
import com.britevio.eccalc.ichat.config.IntentKeys;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.imageloader.FailReason;
import com.britevio.eccalc.ichat.imageloader.ImageLoader;
import com.britevio.eccalc.ichat.imageloader.LoadListener;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.MultipartUploader;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.BackgroundExecutor;
import com.britevio.eccalc.ichat.util.DesCryptoUtils;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.ChatContentView;
import com.britevio.eccalc.ichat.view.MessageDialog;
import com.britevio.eccalc.ichat.view.MyWaveView;
import com.britevio.eccalc.ichat.xmpp.CoreService;
import com.britevio.eccalc.ichat.xmpp.XmppManager;
import com.britevio.eccalc.ichat.xmpp.listener.ChatMessageListener;
import com.britevio.eccalc.im.audio.AudioPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 语音通话
 * 界面
 */

public class NewAudioTranslateDetailActivity extends BaseActivity implements TextToSpeech.OnInitListener,
        ChatContentView.MessageEventListener, ChatMessageListener {
    /**
     * Voice-call stream volume read just before the speaker is forced on; disableSpeaker writes it
     * back. It is static, so it is shared by all instances of this screen.
     */
    private static int savedVolume;
    @BindView(R.id.can_speak_image)
    ImageView canSpeakView;
    private List<ChatMessage> messages;
    /**
     * Created only in onAudioPermissionSuccess, so it stays null until the microphone is allowed;
     * onDestroy relies on that to know whether setup ran.
     */
    private VoiceRecordService audioController;
    private String audioFileName;
    private AudioPlayer audioPlayer;
    /**
     * Set to each incoming message from the current friend in onNewMessage.
     */
    private ChatMessage lastMessage;
    private boolean speakerOn;
    /**
     * Time of the last back press that was consumed; a second press within 2000 ms ends the call.
     */
    private long lastBackPressTime;
    private ChatContentView chatContentView;
    private TextView timeText;
    private ImageView silenceButton;
    private TextView silenceText;
    private LinearLayout silenceLayout;
    private ImageView callOffButton;
    @BindView(R.id.ll_wavelayout)
    LinearLayout lineView;
    private TextView callOffText;
    private LinearLayout callOffLayout;
    private ImageView noPickButton;
    private TextView noPickText;
    private LinearLayout noPickLayout;
    /**
     * Locale tag that setLanguageCode derives from localLanguage, attached to every translated
     * message sent. It stays null if the code has no mapping.
     */
    private String languageType;

    private boolean isVoiceCall;
    private String toUserId;
    private String userName;
    private Friend friend;
    @BindView(R.id.wave_view)
    MyWaveView waveView;
    private CoreService coreService;
    /**
     * Language codes from the launching intent, converted by InternationalizationHelper.yuZhong
     * into the upload's origin and destination codes. remoteLanguage is also put into the
     * translate broadcast.
     */
    private String localLanguage;
    private String remoteLanguage;

    // ===========百度语音合成=================
    // 设置APPID/AK/SK
    protected String appId = "YOUR_APP_ID";
    protected String apiKey = "YOUR_API_KEY";
    protected String secretKey = "YOUR_SECRET_KEY";

    // TtsMode.MIX; 离在线融合，在线优先； TtsMode.ONLINE 纯在线； 没有纯离线
    private TtsMode ttsMode = TtsMode.ONLINE;

    private String logTag = "HAHHAHAH++++++";
    /**
     * The handler is created on the main thread when the activity is built, so everything routed
     * through dispatchMessage (upload results, icon blinking, queue playback) runs on the UI
     * thread.
     */
    @SuppressLint("HandlerLeak")//lint规则不禁止编译成功
    private Handler handler = new Handler() {
        // Forwards every message to dispatchMessage, which switches on msg.what.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NewAudioTranslateDetailActivity.this.dispatchMessage(msg);
        }
    };

    /**
     * Holds the bound CoreService. coreService is null before binding completes and after a
     * disconnect, and every send path checks for that.
     */
    private ServiceConnection coreConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            coreService = null;
            Log.e("*********", "服务中断了");
        }

        // Clears any notification for the friend in this call once the service is reachable;
        // friend must already be set from the intent extras.
        public void onServiceConnected(ComponentName cn, IBinder ib) {

            coreService = ((CoreService.LocalBinder) ib).getService();

            coreService.cancelNotification(friend.getUserId());
        }
    };
    /**
     * Elapsed call time in milliseconds, grown only by timerTask; sendCallEndMessage reports it in
     * seconds.
     */
    private long callDurationMs = 0;
    /**
     * Adds one second and reschedules itself every 1000 ms, so after 65 ticks the label shows the
     * formatting of 65000 ms. It keeps running until onDestroy clears the handler.
     */
    Runnable timerTask = new Runnable() {

        @Override
        public void run() {
            callDurationMs += 1000;
            timeText.setText(TimeUtil.formatDuration(callDurationMs));
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Playback queue of downloaded clips, keyed by the 1-based message position and holding the
     * local file path. Only one clip plays at a time, and the smallest key plays first.
     */
    private Map<Integer, String> pendingAudioPaths = new HashMap<>();

    /**
     * Registered in registerTranslateReceiver and unregistered in onDestroy.
     */
    RefreshBroadcastReceiver refreshReceiver = new RefreshBroadcastReceiver();

    @Override
    public int getLayoutId() {
        return R.layout.activity_audiotranslatedetail;
    }

    /**
     * Keeps the screen on for the call and reads the extras before building the views, because
     * initViews uses the friend data through the service binding. Recording starts only after
     * microphone permission: directly if no runtime request is needed, otherwise through the
     * permission callback.
     */
    @Override
    public void configView(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        readIntentExtras();
        initViews();
        // onAudioPermissionSuccess runs here for older platforms and from the permission result
        // for newer ones, so call setup must live only in that method.
        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
            getPermissionManagerUtil().requestAudioPermission(0);
        } else {
            onAudioPermissionSuccess(0);
        }

    }

    /**
     * Returns the smallest queued position, or 999999 when the queue is empty. For example, with
     * keys {3, 5} it returns 3, which keeps clips playing in arrival order.
     */
    private int minPendingPosition() {
        int ret = 999999;
        Log.e("queryMinPosition", "queryMinPosition: 在走查询方法");
        for (int q : pendingAudioPaths.keySet()) {
            if (q < ret) {
                ret = q;
            }
        }
        return ret;
    }

    /**
     * 初始化view
     */
    private void initViews() {
        // Sets up the wave animation and the chat list, which is backed by the same messages list
        // that incoming and outgoing translations are added to. It then binds the buttons and
        // starts binding CoreService.
        waveView.setWaveSpeed(20);
        waveView.setWaveHeight(30);
        messages = new ArrayList<>();
        chatContentView = (ChatContentView) findViewById(R.id.chat_content_view);
        // The list only shows messages from this call, so pull-to-refresh is turned off.
        chatContentView.setRefreshEnabled(false);
        chatContentView.setData(messages);
        chatContentView.setMessageEventListener(this);
        chatContentView.set_is_group(false);

        timeText = (TextView) findviewById(R.id.calltime);
        silenceButton = (ImageView) findviewById(R.id.sliencebtn);
        silenceLayout = (LinearLayout) findviewById(R.id.sliencelayout);
        silenceText = (TextView) findviewById(R.id.sliencetext);
        callOffButton = (ImageView) findviewById(R.id.calloffbtn);
        callOffLayout = (LinearLayout) findviewById(R.id.callofflayout);
        callOffText = (TextView) findviewById(R.id.callofftext);
        noPickButton = (ImageView) findviewById(R.id.nopickbtn);
        noPickLayout = (LinearLayout) findviewById(R.id.nopicklayout);
        noPickText = (TextView) findviewById(R.id.nopicktext);

        silenceText.setText(InternationalizationHelper.getString("JXMeeting_Mute"));
        noPickText.setText(InternationalizationHelper.getString("JXMeeting_Speaker"));
        callOffText.setText(InternationalizationHelper.getString("JXMeeting_Hangup"));
        silenceButton.setOnClickListener(clickListener);
        callOffButton.setOnClickListener(clickListener);
        noPickButton.setOnClickListener(clickListener);

        // Binding completes asynchronously; coreService stays null until onServiceConnected runs.
        bindService(CoreService.getComponentIntent(), coreConnection, Context.BIND_AUTO_CREATE);
        audioFileName = MyApplication.getInstance().getUserId();
        // Downloaded audio is cached under the music folder in a subfolder named by the user id,
        // which is where AudioDownloadListener receives its save paths.
        ImageLoader.getInstance().setCacheDir(MyApplication.getInstance().rootDir + File.separator + Environment.DIRECTORY_MUSIC
                + File.separator + audioFileName);
    }

    /**
     * Ends the screen when an IntValueHolder carrying 777 is posted on the bus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(IntValueHolder message) {
        if (message.value == 777){
            finish();
        }
    }

    /**
     * Handles the events posted by the recorder and by playback: a finished recording file, a
     * pause or resume request for the recorder, an error, and the current sound level.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(TaggedValue message) {
        if ("recorder".equals(message.getTag())) {
            String fileName = (String) message.getValue();
            if (!TextUtils.isEmpty(fileName)) {
                long l = new File(fileName).length();
                Log.e(logTag, "录音文件的名称是:" + fileName + "_____录音文件的长度是:" + l);
                //录音文件长度小于1000就不上传
                if (l < 1000) {
                    return;
                }
                translateAudio(fileName);
            }
        } else if ("player".equals(message.getTag())) {
            String actionString = (String) message.getValue();
            // "close" is posted when a clip is queued and "open" when a clip finishes, so the
            // recorder is stopped for the length of each playback.
            if ("close".equals(actionString)) {
                audioController.stopRecording();
            } else if ("open".equals(actionString)) {
                audioController.startRecording();
            }
        } else if ("error".equals(message.getTag())) {
            sendCallEndMessage(133);
            finish();
        } else if ("dbValue".equals(message.getTag())) {
            //录音动画
            if ((Double) message.getValue() < 70){
                lineView.setVisibility(View.VISIBLE);
                waveView.setVisibility(View.GONE);
            }else{
                lineView.setVisibility(View.GONE);
                waveView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uploads one recording as a multipart form, with the access token and the two converted
     * language codes. The request runs on the background executor, and its raw response is handed
     * to the main thread as message 1 << 8 (256).
     */
    private void translateAudio(String fileName) { // 翻译
        List<String> files = new ArrayList<>();
        files.add(fileName);
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(this).getAccessToken(MyApplication.getInstance().cacheKey));
        params.put("origLanguageCode", InternationalizationHelper.yuZhong(localLanguage));
        params.put("destLanguageCode", InternationalizationHelper.yuZhong(remoteLanguage));
        // The upload blocks, so it runs off the UI thread; params and files are captured by the
        // runnable.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String res = new MultipartUploader().postMultipartForm(MyApplication.getInstance().getConfig().translateAudioUrl,
                        params, files);
                Message message = Message.obtain();
                message.obj = res;
                // A null or empty response is still posted, and dispatchMessage ignores it.
                message.what = 1 << 8;
                handler.sendMessage(message);
            }
        });
    }

    // 发送通知消息
    private void sendCallEndMessage(int type) {
        // The end-of-call message is sent only while the service is connected and authenticated;
        // otherwise the offline dialog is shown and nothing is sent or saved.
        if (coreService != null && coreService.isAuthenticated()) {
            User loginUser = MyApplication.getInstance().getLoginUser();
            String user_id = loginUser.getUserId();
            String user_name = loginUser.getNickName();
            // The cast applies before the division, so a duration of 65000 ms gives a length of
            // 65.
            int timeLen = (int) callDurationMs / 1000;

            ChatMessage message = new ChatMessage();
            message.setType(type);
            message.setMySend(true);
            message.setFromUserName(user_name);
            message.setFromUserId(user_id);
            message.setTimeSend(TimeUtil.getCurrentTime());
            // Packet id is a random UUID with its dashes removed, 32 hex characters.
            message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
            message.setTimeLen(timeLen);
            System.out.println("XmppMessage.TYPE_NO_CONNECT_TEXT ================= " + 2);

            // After sending, the message is also stored locally and the friend's last-message line
            // is updated, then two broadcasts tell other screens to refresh.
            if (coreService != null) {
                coreService.sendChatMessage(friend.getUserId(), message);
                // 保存一份live 消息数据
                ChatMessageDao.getInstance().saveNewSingleChatMessage(user_id, friend.getUserId(), message);
                // 更新到联系人列表
                FriendDao.getInstance().updateFriendContent(
                        user_id,
                        friend.getUserId(),
                        InternationalizationHelper.getString("JXSip_Canceled") + " "
                                + InternationalizationHelper.getString("JX_translateaudio"), type,
                        TimeUtil.getCurrentTime());
                MessageBroadcasts.sendChatUpdate(coreService);
                MessageBroadcasts.sendMessageUiUpdate(coreService);
            }
        } else {
            showOfflineDialog();
        }
    }

    /**
     * Offers a reconnect that calls login on the connection manager with the stored password. The
     * progress dialog is dismissed right after the call returns, or at once when there is no
     * service or connection manager.
     */
    public void showOfflineDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
                this);
        builder.setTitle(InternationalizationHelper.getString("JX_Tip"))
                .setMessage(InternationalizationHelper.getString("you_are_offline"))
                .setPositiveButton(InternationalizationHelper.getString("RECONNECT"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtils.showProgressDefaultCancelable(NewAudioTranslateDetailActivity.this, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                DialogUtils.dismissProgress();
                            }
                        });
                        // Both coreService and its connection manager can be null here, and each
                        // case ends by dismissing the progress dialog.
                        if (coreService != null && coreService.getConnectionManager() != null) {
                            User loginUser = MyApplication.getInstance().getLoginUser();
                            String user_id = loginUser.getUserId();
                            String user_name = loginUser.getNickName();
                            coreService.getConnectionManager().login(user_id, MyApplication.getInstance().getPassword(), true);
                            DialogUtils.dismissProgress();
                        } else {
                            DialogUtils.dismissProgress();
                        }
                    }
                }).setNegativeButton(InternationalizationHelper.getString("NO"), null).show();
    }

    @Override
    public void onTouched() {

    }


    @Override
    public void onMessageOpened(int position, ChatMessage message) {

    }

    /**
     * Stores the new send state on the message and redraws the list without scrolling.
     */
    @Override
    public void onMessageSendStateChange(int messageState, ChatMessage message) {
        message.setMessageState(messageState);
        chatContentView.notifyDataSetChanged(false);

    }

    @Override
    public void onAvatarClick(View view, String userId) {

    }

    @Override
    public void onMessageDelete(ChatMessage message) {

    }

    @Override
    public void onMenuAction(ChatMessage message, int menuId) {

    }

    @Override
    public void onUserNameClick(String userId) {

    }

    @Override
    public void onMultiSelectStart() {

    }

    @Override
    public void onMessageResend(ChatMessage Message) {

    }

    @Override
    public void onRelay() {

    }

    @Override
    public void onShare(ChatMessage message) {

    }

    @Override
    public void onLongPress(ChatMessage message) {

    }


    @Override
    public void onMyAvatarClick(View view) {

    }

    /**
     * Stops the message alert for the call partner, then takes only one-to-one messages from that
     * friend, comparing user ids without regard to case. Returning true tells the listener that
     * this screen handled the message; group messages and other senders return false.
     */
    @Override
    public boolean onNewMessage(String userId, ChatMessage message, boolean isGroupMessage) {
        if (friend.getUserId().equals(userId)) {
            MessageAlert.getInstance().stopAlert();
        }
        if (isGroupMessage)
            return false;

        // The message is appended, and its new 1-based position is broadcast so the receiver can
        // fetch it. For example, a third message is sent as position 3 and read back at index 2.
        if (friend.getUserId().compareToIgnoreCase(userId) == 0) {

            this.lastMessage = message;
            message.setFromUserId(userId);
            messages.add(message);
            Intent intent = new Intent("chat_message_lang_translate");
            // The list is never empty after the add above, so the broadcast is always sent.
            if (messages.size() > 0) {
                intent.putExtra(IntentKeys.removeMessagePositionKey, messages.size());
                intent.putExtra("translatetype", message.getType());
                intent.putExtra("value", remoteLanguage);
                sendBroadcast(intent);
            }
            return true;
        }
        return false;
    }

    //注册广播
    private void registerTranslateReceiver() {
        // Listens for the action that onNewMessage sends, so incoming messages reach the download
        // step through this receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("chat_message_lang_translate");
        registerReceiver(refreshReceiver, filter);// 注册
    }

    /**
     * Turns a broadcast position back into a message and starts downloading its content URL as
     * audio. Only type 30 messages are fetched, and a missing type extra also counts as 30.
     */
    public class RefreshBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {// 接受广播的回调方法
            if (intent.getAction().equals("chat_message_lang_translate")) {
                if (chatContentView == null)
                    return;
                // A missing position gives 10000, which would index past the list, so the sender
                // must always include it.
                int removeMessagePostion = intent.getIntExtra(IntentKeys.removeMessagePositionKey, 10000);
                int value = intent.getIntExtra("translatetype", 30);
                String languageCode = intent.getStringExtra("value");
                // Type 30 is the same type sendTranslatedAudio gives to outgoing translated audio.
                if (value == 30) {
                    ChatMessage received = messages.get(removeMessagePostion - 1);
                    ImageLoader.getInstance().displayImage(received.getContent(), new AudioDownloadListener(removeMessagePostion, received));
                    chatContentView.notifyDataSetChanged(true);
                }
            }
        }
    }

    /**
     * Receives the download result for one incoming message and queues its file for playback under
     * the message's position.
     */
    private class AudioDownloadListener implements LoadListener {

        private ChatMessage message;
        private int position;

        public AudioDownloadListener(int position, ChatMessage chatbubbleModel) {
            message = chatbubbleModel;
            this.position = position;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        /**
         * Hides the target view if one is given; the failed clip is not queued.
         */
        @Override
        public void onLoadingFailed(String imageUri, FailReason failReason, View view) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        /**
         * Saves the local path on the message. A fresh download (localFile false) is queued and
         * pauses recording; a file already in the local cache is not queued, so it is not played.
         */
        @SuppressLint("NewApi")
        @Override
        public void onLoadingComplete(String imageUri, String savePath, boolean localFile, View view) {
            message.setFilePath(savePath);

            if (!localFile) {
                // A size of 1 after the put means nothing was queued or playing, so playback is
                // started now. Otherwise the completion callback of the playing clip picks this
                // one up later.
                pendingAudioPaths.put(position, savePath);
                EventBus.getDefault().post(new TaggedValue("close", "player"));

                // 队列中只有这一条时开始播放
                if (pendingAudioPaths.keySet().size() == 1) {
                    handler.sendEmptyMessageDelayed(1 << 9, 0);
                }
            }

        }


        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    }

    /**
     * 播放完语音之后播放下一条语音
     * <p>
     * 同一时间只能播放一条语音
     */
    private synchronized void playNextPending() {
        // 找到最小的一条语音
        int position = minPendingPosition();
        // Takes the smallest position first, and builds a new player for each clip. With an empty
        // queue it only restarts the blinking speak icon; otherwise it stops the blinking, shows
        // the cannot-speak image and plays the clip.
        audioPlayer = null;
        audioPlayer = new AudioPlayer();
        // Reached after the last clip finishes; the 999999 from minPendingPosition is never used
        // on this path.
        if (1 > pendingAudioPaths.keySet().size()) {
            scheduleSpeakIcon();
            return;
        }
        // Removes both blink messages so the hide step cannot overwrite the cannot-speak image
        // during playback.
        cancelSpeakIcon();
        // 说话ioc显示
        canSpeakView.setVisibility(View.VISIBLE);
        canSpeakView.setImageResource(R.drawable.cannot_speak_image);
        audioPlayer.play(pendingAudioPaths.get(position));
        // On completion, recording resumes, the finished entry is removed by its position, and
        // message 1 << 9 (512) calls this method again for the next clip or the empty case.
        audioPlayer.setPlayCompleteListener(new AudioPlayer.PlayCompleteListener() {

            @Override
            public void onPlayComplete() {
                // 播放完成之后移除数据并且开始下一条
                Log.e("ChatContentView", "onFinishPlay: 播放结束");
                EventBus.getDefault().post(new TaggedValue("open", "player"));

                // Removing by the captured position keeps the queue key and the played clip
                // matched even if newer entries arrived meanwhile.
                pendingAudioPaths.remove(position);
                handler.sendEmptyMessageDelayed(1 << 9, 0);
            }
        });

    }

    /**
     * Puts the device ringer into silent mode; on API 24 and later this needs notification policy
     * access, which the mute button checks first.
     */
    private void silenceRinger() {
        AudioManager audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioMgr != null) {
            audioMgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);

            int currRingVolume = audioMgr.getStreamVolume(AudioManager.STREAM_RING);
            Log.d("Silent:", "RINGING 已被静音");

        }
    }

    /**
     * Sets the ringer back to normal, not to whatever mode was active before muting.
     */
    private void restoreRinger() {
        AudioManager audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioMgr != null) {
            audioMgr.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            int currRingVolume = audioMgr.getStreamVolume(AudioManager.STREAM_RING);


            Log.d("SilentListenerService", "RINGING 取消静音");
        }
    }


    /**
     * Starts the blink cycle: 3 << 8 (768) shows the speak icon, and showSpeakIcon schedules the
     * hide.
     */
    private void scheduleSpeakIcon() {
        handler.sendEmptyMessage(3 << 8);
    }

    /**
     * Clears both pending steps of the blink cycle, which stops it until scheduleSpeakIcon is
     * called again.
     */
    private void cancelSpeakIcon() {
        handler.removeMessages(3 << 8);
        handler.removeMessages(1 << 10);
    }

    /**
     * Shows the can-speak image; together with hideSpeakIcon this gives a show/hide cycle of 500
     * ms each while nothing is playing.
     */
    private void showSpeakIcon() {
        canSpeakView.setVisibility(View.VISIBLE);
        canSpeakView.setImageResource(R.drawable.cann_speak_image);
        //delay 500ms to hide
        handler.sendEmptyMessageDelayed(1 << 10, 500);
    }

    /**
     * Hides the icon and schedules the next show after 500 ms, closing the loop with
     * showSpeakIcon.
     */
    private void hideSpeakIcon() {
        canSpeakView.setVisibility(View.GONE);
        handler.sendEmptyMessageDelayed(3 << 8, 500);
    }


    /**
     * 打开扬声器
     */
    public void enableSpeaker() {
        // Switches audio to in-call mode and records the current voice-call volume before turning
        // the speaker on at maximum volume. Any failure is only printed.
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            // The volume is saved on every call, even when the speaker is already on and nothing
            // else changes.
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                        0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the speaker off and writes savedVolume back, but only if the speaker was on.
     */
    public void disableSpeaker() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                            savedVolume,
                            0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Tracks whether the ringer was muted from this screen, so onDestroy can restore it.
     */
    private boolean silenced = false;

    /**
     * Handles the title back button, mute, speaker and hang-up buttons.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                // Confirms before leaving; on confirm, sends the end message with type 133 and
                // closes the screen.
                case R.id.iv_title_left:
                    MessageDialog messageDialog = new MessageDialog(NewAudioTranslateDetailActivity.this);
                    messageDialog.setContent(InternationalizationHelper.getString("JX_onmore_exit"));
                    messageDialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            messageDialog.dismiss();
                            sendCallEndMessage(133);
                            finish();
                        }
                    });
                    messageDialog.show();
                    break;
                // On API 24 and later, without notification policy access, the button opens the
                // settings page instead of toggling. The flag flips only when the toggle actually
                // ran.
                case R.id.sliencebtn:

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT >= 24 && !notificationManager.isNotificationPolicyAccessGranted()) {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        startActivity(intent);
                    } else {
                        if (silenced) {
                            silenceText.setText(InternationalizationHelper.getString("JXMeeting_Mute"));
                            restoreRinger();
                            silenceButton.setBackgroundResource(R.mipmap.audio_silence_normal);
                        } else {
                            silenceText.setText(InternationalizationHelper.getString("JXMeeting_MuteCancel"));
                            silenceRinger();
                            silenceButton.setBackgroundResource(R.mipmap.audio_silence_press);
                        }
                        silenced = !silenced;
                    }

                    break;

                // Same access check as mute, after which it toggles the speaker and its label and
                // icon.
                case R.id.nopickbtn:


                    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT >= 24 && !notificationManager.isNotificationPolicyAccessGranted()) {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        startActivity(intent);
                    } else {
                        if (speakerOn) {
                            disableSpeaker();
                            noPickText.setText(InternationalizationHelper.getString("JXMeeting_Speaker"));
                            noPickButton.setImageResource(R.mipmap.audio_nopick_normal);
                        } else {
                            enableSpeaker();
                            noPickText.setText(InternationalizationHelper.getString("JXMeeting_SpeakerClose"));
                            noPickButton.setImageResource(R.mipmap.audio_nopick_press);
                        }
                        speakerOn = !speakerOn;
                    }
                    break;

                // Hang-up sends type 134, unlike the exit paths that send 133.
                case R.id.calloffbtn:
                    sendCallEndMessage(134);
                    finish();
                    break;
            }
        }

    };

    private final ServiceConnection emptyConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

    }


    /**
     * Logs the text-to-speech init result; status 0 is TextToSpeech.SUCCESS.
     */
    @Override
    public void onInit(int status) {
        System.out.print("tts 回调");
        if (status == 0) {
            System.out.println("成功");
        }
    }

    /**
     * Runs on the main thread through the handler. 256 carries an upload reply, 768 and 1024 blink
     * the speak icon, and 512 plays the next queued clip.
     */
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            // An empty reply is dropped silently; a reply that fails to parse shows a
            // translation-failed toast.
            case 1 << 8:
                String res = (String) msg.obj;
                if (TextUtils.isEmpty(res)) return;
                TranslateUploadBean bean = null;
                try {
                    bean = JSON.parseObject(res, TranslateUploadBean.class);// json
                } catch (Exception e) {
                    ToastUtils.showToast(this, InternationalizationHelper.getString("Translation_failed"));
                    return;
                }
                // Only a reply with result code 1, the success flag set and a data object is sent
                // on; others are dropped silently.
                if (bean.getResultCode() != 1 || !bean.getSuccess() || bean.getData() == null) {
                    return;
                }
                sendTranslatedAudio(bean.getData());
                break;
            // Show and hide steps of the speak icon cycle.
            case 3 << 8:
                showSpeakIcon();
                break;
            case 1 << 10:
                hideSpeakIcon();
                break;
            case 7 << 8:
                String path = (String) msg.obj;
                if (TextUtils.isEmpty(path))
                    return;
                int imageIndex = Integer.parseInt(path) % 14;
                break;
            // Posted by the download listener and by playback completion to advance the queue.
            case 1 << 9:
                playNextPending();
                break;

        }
    }


    /**
     * Both original and translated text must be non-empty, otherwise nothing is shown or sent. The
     * message is a type 30 entry whose content is the translated audio URL; it is added to the
     * local list before sending, so it appears even if the send path later fails.
     */
    private void sendTranslatedAudio(TranslateAudioBean bean) {
        if (TextUtils.isEmpty(bean.getOrigText()) || TextUtils.isEmpty(bean.getDestText()))
            return;
        if (coreService != null && coreService.isAuthenticated()) {
            User loginUser = MyApplication.getInstance().getLoginUser();
            String user_id = loginUser.getUserId();
            String user_name = loginUser.getNickName();
            ChatMessage message = new ChatMessage();
            message.setLanguageType(languageType);//ja,ko,jp
            message.setType(30);
            message.setMySend(true);
            message.setContent(bean.getAudioUrl());
            message.setOriginalText(bean.getOrigText());
            message.setTargetText(bean.getDestText());
            message.setFromUserName(user_name);
            message.setFromUserId(user_id);
            message.setTimeSend(TimeUtil.getCurrentTime());
            // Outgoing messages are not broadcast like incoming ones, so the user's own
            // translations are never queued for playback.
            messages.add(message);
            chatContentView.notifyDataSetChanged(true);
            sendChatMessage(message);

        } else {
            showOfflineDialog();
        }
    }

    /**
     * Completes an outgoing message and hands it to CoreService for the friend. The encryption
     * flag comes from the "isEncrypt" preference: missing gives 0, "true" gives 1, "false" gives
     * 0, and any other value leaves the flag unchanged.
     */
    private void sendChatMessage(ChatMessage message) {
        String loginUserId = MyApplication.getInstance().getUserId();
        String isEncrypt = SharedPrefsUtils.getStringOrNull(this, "isEncrypt");
        if (isEncrypt == null) {
            message.setIsEncrypt(0);
        } else {
            if (isEncrypt.equals("true")) {
                message.setIsEncrypt(1);
            } else if (isEncrypt.equals("false")) {
                message.setIsEncrypt(0);
            }
        }
        // The sender id is set from the application's user id, replacing the one set earlier from
        // the login user.
        message.setFromUserId(loginUserId);
        // The resend count depends only on the message type.
        int fillReCount = ChatMessageDao.fillReCount(message.getType());
        message.setReSendCount(fillReCount);
        message.setPacketId(newPacketId());
        encryptContent(message);
        coreService.sendChatMessage(friend.getUserId(), message);

    }

    /**
     * Same 32-character dashless UUID form as the end-of-call packet id.
     */
    private synchronized String newPacketId() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * DES-encrypts the content with the shared message key when the flag is 1; if encryption
     * throws, the content is sent unchanged.
     */
    private void encryptContent(ChatMessage message) {
        if (message.getIsEncrypt() == 1) {
            try {
                String content = message.getContent();
                String deString = DesCryptoUtils.encryptDes(content, DesCryptoUtils.MESSAGE_KEY);
                message.setContent(deString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Maps the short language codes to locale tags, for example "jp" to "ja-JP" and "yue" to
     * "zh-hk". An unmapped code or null leaves languageType as it was.
     */
    private void setLanguageCode(String languageCode) {
        if ("zh".equals(languageCode)) {
            languageType = "zh-CN";
        } else if ("en".equals(languageCode)) {
            languageType = "en-US";
        } else if ("yue".equals(languageCode)) {
            languageType = "zh-hk";
        } else if ("wyw".equals(languageCode)) {
            languageType = "cmn-Hans-CN";
        } else if ("jp".equals(languageCode)) {
            languageType = "ja-JP";
        } else if ("kor".equals(languageCode)) {
            languageType = "ko-KR";
        } else if ("fra".equals(languageCode)) {
            languageType = "fr-FR";
        } else if ("spa".equals(languageCode)) {
            languageType = "es-ES";
        } else if ("th".equals(languageCode)) {
            languageType = "th-TH";
        } else if ("ara".equals(languageCode)) {
            languageType = "ar-EG";
        } else if ("ru".equals(languageCode)) {
            languageType = "ru-RU";
        } else if ("pt".equals(languageCode)) {
            languageType = "pt-PT";
        } else if ("de".equals(languageCode)) {
            languageType = "de-DE";
        } else if ("it".equals(languageCode)) {
            languageType = "it-IT";
        } else if ("el".equals(languageCode)) {
            languageType = "el-GR";
        } else if ("nl".equals(languageCode)) {
            languageType = "nl-NL";
        } else if ("pl".equals(languageCode)) {
            languageType = "pl-PL";
        } else if ("bul".equals(languageCode)) {
            languageType = "bg-BG";
        } else if ("est".equals(languageCode)) {
            languageType = "et-EE";
        } else if ("dan".equals(languageCode)) {
            languageType = "da-DK";
        } else if ("fin".equals(languageCode)) {
            languageType = "fi-FI";
        } else if ("cs".equals(languageCode)) {
            languageType = "cs-CZ";
        } else if ("rom".equals(languageCode)) {
            languageType = "ro-RO";
        } else if ("slo".equals(languageCode)) {
            languageType = "sl-SL";
        } else if ("swe".equals(languageCode)) {
            languageType = "sv-SE";
        } else if ("hu".equals(languageCode)) {
            languageType = "hu-HU";
        } else if ("cht".equals(languageCode)) {
            languageType = "cmn-Hant-TW";
        } else if ("vie".equals(languageCode)) {
            languageType = "vi-VN";
        }
    }

    /**
     * Stops any clip that is playing when the screen is no longer visible; the queue itself is
     * kept.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    /**
     * Releases everything that onAudioPermissionSuccess and initViews set up: bus subscription,
     * recorder, handler tasks (the timer, icon blinking and queued playback), the chat listener,
     * the ringer mode and the service binding.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (audioController != null) {
            audioController.stopRecording();
            audioController.releaseRecorder();
        }
        // Passing null removes every pending message and runnable, including timerTask.
        handler.removeCallbacksAndMessages(null);
        XmppManager.getInstance().removeChatMessageListener(this);
        if (silenced) {
            restoreRinger();
        }
        unbindService(coreConnection);
        // The receiver was registered in the same method that created audioController, so a
        // non-null controller means the receiver is registered.
        if (audioController != null) {
            unregisterReceiver(refreshReceiver);
        }
    }


    /**
     * The first back press is consumed and only records the time. A second press within 2000 ms
     * sends the type 133 end message, finishes, and then falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            long currentTimeMillis = System.currentTimeMillis();
            // A gap of more than 2000 ms restarts the count, so two presses 2.5 s apart both count
            // as first presses.
            if (currentTimeMillis - lastBackPressTime > 2000) {
                lastBackPressTime = currentTimeMillis;
                return true;
            } else {
                // finish current activity
                sendCallEndMessage(133);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Styles the title bar and wires its back button, then reads the call setup from the intent.
     */
    private void readIntentExtras() {
        ThemeUtil.applyIconTint((ImageView) findViewById(R.id.iv_title_left));
        findViewById(R.id.iv_title_left).setOnClickListener(clickListener);
        TextView titleTextView = ((TextView) findViewById(R.id.tv_title_center));
        titleTextView.setTextColor(ThemeUtil.getTitleTextColor());

        isVoiceCall = getIntent().getBooleanExtra("isvoice", false);
        toUserId = getIntent().getStringExtra("touserid");
        userName = getIntent().getStringExtra("username");
        // friend is read without a null check, yet the service callback and every send path call
        // methods on it.
        friend = (Friend) getIntent().getSerializableExtra("dial_friend");
        localLanguage = getIntent().getStringExtra("locallanguage");
        remoteLanguage = getIntent().getStringExtra("remotelanguage");
        titleTextView.setText(userName);
    }

    @Override
    public void initData() {

    }

    /**
     * Starts the call once audio is allowed: the duration timer after 50 ms, incoming-message
     * delivery, bus events, the translate receiver and the local locale tag. It then starts
     * recording and the speak icon blinking. onDestroy undoes each of these.
     */
    @Override
    public void onAudioPermissionSuccess(int sourceCode) {
        // With the microphone allowed (asked for or not needed), the call starts listening.
        handler.postDelayed(timerTask, 50);
        XmppManager.getInstance().addChatMessageListener(this);
        EventBus.getDefault().register(this);
        registerTranslateReceiver();
        setLanguageCode(localLanguage);
        audioController = new VoiceRecordService(this);
        audioController.startRecording();
        scheduleSpeakIcon();
    }
}
