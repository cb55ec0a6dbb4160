/*
 * Runs one side of a one-to-one WebRTC audio or video call. It builds the call screen, opens a
 * WebSocket signalling connection, sets up the peer connection and local media, and exchanges
 * offers, answers and ICE candidates as JSON SignalMessage and SignalPayload pairs. The peer
 * connection, factory, tracks, renderers, EGL context and socket are kept in the CallManager
 * singleton, and most methods read them back from there, so the floating window started by
 * minimizeCall can hold the call after this activity finishes, and a later instance opened with
 * come_big can attach to it again. Control runs from initData to connectSignaling: the server's
 * _peer event builds the peer connection on the UI thread, _new_peer makes this side send an
 * offer, and an incoming offer is answered. Socket callbacks run off the UI thread and hand view
 * work to uiHandler, and hangUp posts a CallCancelEvent with the outcome and duration before
 * finishing.
 */
package com.britevio.eccalc.ichat.ui.audiocall;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.google.gson.Gson;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.call.CallCancelEvent;
import com.britevio.eccalc.ichat.call.IntValueHolder;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ScreenUtils;
import com.britevio.eccalc.ichat.view.CircleImageView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class BaseWebRtcActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "Call+++++";
    /**
     * Message codes for uiHandler. They are nonzero, so the removeMessages(0) in stopRingtone
     * leaves them queued.
     */
    private static final int CREATE_PEER_CONNECTION = 256;
    private static final int HANDLE_PEER = 512;
    private static final int SWITCH_TO_AUDIO = 768;
    @BindView(R.id.rootLayout)
    LinearLayout rootLayout;
    /**
     * Read from the is_send extra. Only the caller plays the dial tone and runs the timeout, and
     * this flag sets the order of the two ids in roomId.
     */
    public boolean isSender;
    /**
     * Chooses the audio or video layout and whether camera media is set up; it becomes true when
     * the call drops to audio and nothing here sets it back.
     */
    public boolean isOnlyAudio;
    public WebSocketClient webSocketClient;
    public DataChannel dataChannel;
    public SdpLogObserver sdpObserver;

    public String roomId;
    public String friendUserId;
    public Friend friend;

    private FrameLayout contentLayout;
    private LinearLayout waitLayout;
    public MySurfaceViewRenderer localRenderer;
    public MySurfaceViewRenderer remoteRenderer;

    private CircleImageView videoHeadView;
    private TextView videoWaitNameView;
    private TextView videoWaitInfoView;

    private ImageView shrinkView;
    private Chronometer timeView;

    private TextView changeToAudioView;
    private TextView hangUpView;
    private TextView swapCameraView;


    private CircleImageView audioHeadView;
    private TextView audioWaitNameView;
    private TextView audioWaitInfoView;
    private TextView muteView;
    private TextView speakerView;

    private MediaPlayer dialPlayer;

    /**
     * Chronometer base in SystemClock.elapsedRealtime milliseconds. Zero means the timer has not
     * run yet, so startChronometer starts from now; otherwise it is the base carried in the "time"
     * extra or saved before the view is rebuilt for audio.
     */
    private long chronoBase;

    private BaseWebRtcActivity.ElapsedTimer timerTask;
    /**
     * Counts runs of ElapsedTimer, one per second, for the unanswered-call timeout.
     */
    private int elapsedSeconds;
    /**
     * Set when a session description arrives, or when attaching to a call that was already
     * answered. It picks the answered or cancelled event in hangUp and stops onError from hanging
     * up.
     */
    public boolean isAnswered;
    /**
     * From the come_big extra; when true, initData attaches to the call held in CallManager
     * instead of dialling and connecting again.
     */
    private boolean isComeBig;

    private View audioView;
    private View videoView;

    MediaStream localVideoStream;
    MediaStream localAudioStream;
    /**
     * Last mirror flag received in a change_camera message.
     */
    private boolean mirrorEnabled;
    /**
     * Wall-clock millisecond mark that hangUp subtracts from the current time to get the reported
     * duration in seconds.
     */
    public long startTime;
    /**
     * Chronometer text captured by the hang-up button, which hangUp puts into the end-of-call
     * message.
     */
    public String durationText;

    /* Runs on UI thread. */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                switch (msg.what) {
                    /**
                     * 创建peerConnection连接
                     */
                    case CREATE_PEER_CONNECTION:
                        // The trigger arrives on the socket thread; building here keeps the peer
                        // connection, media and renderer setup on the UI thread.
                        initPeerConnection();
                        break;
                    case HANDLE_PEER:
                        // A session description has arrived. The button turns from cancel to hang
                        // up, the tone and the timeout stop, and startTime restarts so the
                        // reported seconds count from this point.
                        hangUpView.setText(InternationalizationHelper.getString("JXMeeting_Hangup"));
                        stopRingtone();
                        startTime = System.currentTimeMillis();
                        showCallControls();
                        break;
                    case SWITCH_TO_AUDIO:
                        // The peer switched to audio. chronoBase is read before switchToAudioCall
                        // replaces timeView, so the new chronometer continues from the same base.
                        // No change_to_audio is sent back on this path.
                        showToast(InternationalizationHelper.getString("switch_to_audio_call"));
                        chronoBase = timeView.getBase();
                        releaseLocalMedia();
                        switchToAudioCall();
                        break;
                }
            }
        }
    };
    /**
     * Also stored in CallManager; the rest of this class reads the CallManager copy.
     */
    public PeerConnection peerConnection;
    public PeerConnectionFactory peerConnectionFactory;
    public VideoTrack videoTrack;
    public AudioTrack audioTrack;
    public CameraVideoCapturer cameraCapturer;
    /**
     * Created empty in initPeerConnection and stored as CallManager's user ids, which are then
     * passed as the stream id list to addTrack.
     */
    public List<String> pendingCandidates;
    boolean isSpeakerOn;
    boolean isMuted;
    VideoSource videoSource;
    public EglBase eglBase;

    @Override
    public void configView(Bundle savedInstanceState) {

    }

    @Override
    public void initData() {
        EventBus.getDefault().register(this);
        MyApplication.getApp().putActivity(this, BaseWebRtcActivity.class.getSimpleName());
        // Extras are read before initCallView, which needs isOnlyAudio, friend and friendUserId.
        readIntentExtras();
        registerCloseReceiver();
        initCallView();

        if (isComeBig) {
            // The call was answered before it was minimised.
            isAnswered = true;
            // The line below moves startTime back by the time the chronometer has already run:
            // with a carried base 120,000 ms before elapsedRealtime, startTime moves back 120 s,
            // so hanging up 10 s later reports 130 s.
            hangUpView.setText(InternationalizationHelper.getString("JXMeeting_Hangup"));
            // The seconds sent at the end count from the timer's start, carried as "time".
            startTime -= SystemClock.elapsedRealtime() - chronoBase;
            //  开始计时
            showCallControls();
            // The renderers in CallManager are the new ones made by createVideoView, so they are
            // initialised again and the stored local and remote video tracks are attached to them;
            // the peer connection is reused as it stands.
            if (!isOnlyAudio) {
                setupRenderer(CallManager.getInstance().getLocalRenderer());
                setupRenderer(CallManager.getInstance().getRemoteRenderer());
                // initLocalVideo reuses the VideoSource still held in CallManager and adds nothing
                // to the peer connection.
                initLocalVideo();
                if (CallManager.getInstance().getRemoteVideoTrack() != null)
                    CallManager.getInstance().getRemoteVideoTrack().addSink(CallManager.getInstance().getRemoteRenderer());
                /**
                 * 设置声音
                 */
                if (CallManager.getInstance().getRemoteAudioTrack() != null) {
                    CallManager.getInstance().getRemoteAudioTrack().setVolume(5);
                }
                // Restores the remote mirror from the flag last stored by switchCamera or by a
                // change_camera message.
                CallManager.getInstance().getRemoteRenderer().setMirror(CallManager.getInstance().inCall);
                // Flips the camera that initLocalVideo just opened and sends the resulting mirror
                // flag to the peer through change_camera.
                switchCamera();
            }
        } else {
            // Only the caller rings and starts the timeout; both sides then connect to the
            // signalling server.
            startOutgoingCall();
            connectSignaling();
        }
    }



    /**
     * 播放拨号音
     */
    private void playDialTone() {
        try {
            // The asset descriptor covers a region inside the APK, so its start offset and length
            // are passed along with it; the descriptor is closed once setDataSource has taken it.
            AssetFileDescriptor assetFileDescritor = this.getAssets().openFd("dial.mp3");
            dialPlayer = new MediaPlayer();
            dialPlayer.setDataSource(assetFileDescritor.getFileDescriptor(), assetFileDescritor.getStartOffset(), assetFileDescritor.getLength());
            assetFileDescritor.close();
            // prepare runs synchronously, so start follows on a ready player.
            dialPlayer.prepare();
            dialPlayer.start();
            // The first play runs once; when it completes the player restarts and loops from then
            // on.
            dialPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    dialPlayer.start();
                    dialPlayer.setLooping(true);
                }
            });
        } catch (IOException e) {
            // An unreadable asset is only logged, and the call goes on without a dial tone.
            e.printStackTrace();
        }
    }


    /**
     * Called when the call is answered, ends or is minimised, and from the socket's close and
     * error callbacks; after the first call the player is null, so repeats only clear the handler
     * queue.
     */
    public void stopRingtone() {
        // also removes the pending timeout runnable, which is posted with what == 0
        uiHandler.removeMessages(0);
        if (dialPlayer != null) {
            dialPlayer.stop();
            dialPlayer.release();
            dialPlayer = null;
        }
    }

    private void initCallView() {
        // Only one layout is in rootLayout at a time; switchToAudioCall clears it before adding
        // the audio layout.
        if (isOnlyAudio) {
            audioView = createAudioView();
            rootLayout.addView(audioView);
        } else {
            videoView = createVideoView();
            rootLayout.addView(videoView);
        }
    }

    /**
     * 开始拨号
     */
    private void startOutgoingCall() {
        if (isSender) {
            playDialTone();

            // Hang up automatically if nobody answers within 90 seconds.
            startTimeoutTimer();
        }
    }

    /**
     * 全屏、小屏切换
     */
    private void swapRenderers(MySurfaceViewRenderer fromRenderer, MySurfaceViewRenderer toRenderer) {
        // The two renderers are removed only when child 0 is already a renderer, so a first call
        // removes nothing. Index 0 is removed twice because removing the first child shifts the
        // second into index 0.
        View childView = contentLayout.getChildAt(0);
        if (childView instanceof MySurfaceViewRenderer) {
            contentLayout.removeViewAt(0);
            contentLayout.removeViewAt(0);
        }

        // For a 1080 by 1920 screen the small renderer is 270 by 480 pixels, placed at the top end
        // corner with 20-pixel side and bottom margins and a top margin of the status bar height.
        int mHeight = ScreenUtils.getScreenHeight(this);
        int mWidth = ScreenUtils.getScreenWidth(this);
        /**
         * toRenderer 为要全屏的控件
         */
        FrameLayout.LayoutParams toLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        toRenderer.setLayoutParams(toLp);

        FrameLayout.LayoutParams fromLp = new FrameLayout.LayoutParams(mWidth / 4, mHeight / 4);
        fromLp.gravity = Gravity.END;
        fromLp.setMargins(20, ScreenUtils.getStatusBarHeight(this), 20, 20);

        fromRenderer.setLayoutParams(fromLp);
        // Index 0 is drawn first, so the full-screen renderer sits under the small one at index 1.
        contentLayout.addView(toRenderer, 0);
        contentLayout.addView(fromRenderer, 1);
    }


    private View createVideoView() {
        // Makes fresh renderers and stores them in CallManager, replacing any from an earlier
        // instance; later code reaches them only through CallManager.
        videoView = LayoutInflater.from(this).inflate(R.layout.webrtc_video_layout, rootLayout, false);
        localRenderer = new MySurfaceViewRenderer(this);
        remoteRenderer = new MySurfaceViewRenderer(this);
        CallManager.getInstance().setLocalRenderer(localRenderer);
        CallManager.getInstance().setRemoteRenderer(remoteRenderer);


        waitLayout = (LinearLayout) videoView.findViewById(R.id.wait_layout);

        videoHeadView = (CircleImageView) videoView.findViewById(R.id.video_head_view);

        videoWaitNameView = (TextView) videoView.findViewById(R.id.video_wait_name_view);
        videoWaitInfoView = (TextView) videoView.findViewById(R.id.video_wait_info_view);

        shrinkView = (ImageView) videoView.findViewById(R.id.shrink_view);

        timeView = (Chronometer) videoView.findViewById(R.id.timeView);

        changeToAudioView = (TextView) videoView.findViewById(R.id.change_to_audio_view);
        hangUpView = (TextView) videoView.findViewById(R.id.hung_up_view);
        swapCameraView = (TextView) videoView.findViewById(R.id.swap_camera_view);

        contentLayout = (FrameLayout) videoView.findViewById(R.id.frameContentLayout);
        // 本地全屏（可切换）
        swapRenderers(CallManager.getInstance().getRemoteRenderer(), CallManager.getInstance().getLocalRenderer());

        ImageLoader.getInstance().displayAvatarDefault(friendUserId, videoHeadView);
        videoWaitNameView.setText(friend.getNickName());
        videoWaitInfoView.setText(InternationalizationHelper.getString("AskCallVC_Wait"));

        changeToAudioView.setText(InternationalizationHelper.getString("JXMeeting_TransAudio"));
        swapCameraView.setText(InternationalizationHelper.getString("JXMeeting_SwitchCamera"));

        // Both renderers send their clicks to onClick, where their ids decide which one goes full
        // screen.
        shrinkView.setOnClickListener(this);
        /**
         * 切换全屏
         */
        CallManager.getInstance().getLocalRenderer().setOnClickListener(this);
        CallManager.getInstance().getRemoteRenderer().setOnClickListener(this);

        // 挂断电话
        hangUpView.setOnClickListener(this);
        // 切换摄像头
        swapCameraView.setOnClickListener(this);
        // 切换成音频
        changeToAudioView.setOnClickListener(this);
        return videoView;
    }

    private View createAudioView() {
        // Binds shrinkView, timeView and hangUpView to the audio layout's views, so after a switch
        // to audio these fields no longer point into the video layout.
        audioView = LayoutInflater.from(this).inflate(R.layout.webrtc_audio_layout, rootLayout, false);

        shrinkView = (ImageView) audioView.findViewById(R.id.shrink_view);

        timeView = (Chronometer) audioView.findViewById(R.id.timeView);

        muteView = (TextView) audioView.findViewById(R.id.mute_view);
        hangUpView = (TextView) audioView.findViewById(R.id.hung_up_view);
        speakerView = (TextView) audioView.findViewById(R.id.speaker_view);

        audioHeadView = (CircleImageView) audioView.findViewById(R.id.audio_head_view);
        audioWaitNameView = (TextView) audioView.findViewById(R.id.audio_wait_name_view);
        audioWaitInfoView = (TextView) audioView.findViewById(R.id.audio_wait_info_view);

        ImageLoader.getInstance().displayAvatarDefault(friendUserId, audioHeadView);
        audioWaitNameView.setText(friend.getNickName());
        audioWaitInfoView.setText(InternationalizationHelper.getString("AskCallVC_Wait"));

        muteView.setText(InternationalizationHelper.getString("JXMeeting_Mute"));
        speakerView.setText(InternationalizationHelper.getString("JXMeeting_Speaker"));
        // Until the call is answered the button reads as cancel; HANDLE_PEER relabels it.
        hangUpView.setText(InternationalizationHelper.getString("JX_Cancle"));

        shrinkView.setOnClickListener(this);
        // 静音
        muteView.setOnClickListener(this);
        // 挂断电话
        hangUpView.setOnClickListener(this);
        // 扬声器
        speakerView.setOnClickListener(this);
        return audioView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shrink_view:
                // 小窗口
                minimizeCall();
                break;
            case R.id.local_surface_view:
                /**
                 * 本地视频切换
                 */
                if (CallManager.getInstance().getLocalRenderer().isFullScreen()) {
                    return;
                }
                CallManager.getInstance().getLocalRenderer().setFullScreen(true);
                CallManager.getInstance().getRemoteRenderer().setFullScreen(false);
                swapRenderers(CallManager.getInstance().getRemoteRenderer(), CallManager.getInstance().getLocalRenderer());
                break;
            case R.id.remote_surface_view:
                /**
                 * 对方视频、本地视频切换
                 */
                if (CallManager.getInstance().getRemoteRenderer().isFullScreen()) {
                    return;
                }
                CallManager.getInstance().getLocalRenderer().setFullScreen(false);
                CallManager.getInstance().getRemoteRenderer().setFullScreen(true);
                swapRenderers(CallManager.getInstance().getLocalRenderer(), CallManager.getInstance().getRemoteRenderer());
                break;
            case R.id.mute_view:
                //  是否静音
                if (isMuted) {
                    isMuted = false;
                    unmuteAudio();
                    muteView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.mute_image), null, null);
                } else {
                    isMuted = true;
                    muteAudio();
                    muteView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.mute_on_image), null, null);
                }
                break;
            case R.id.change_to_audio_view:
                //  切换为纯音频模式
                releaseLocalMedia();
                chronoBase = timeView.getBase();
                switchToAudioCall();
                sendAudioSwitch();
                break;
            case R.id.swap_camera_view:
                //  切换摄像头
                switchCamera();
                break;
            case R.id.speaker_view:
                // The speaker button only changes the remote audio track's volume, to 30 when on
                // and 5 when off; 5 is also the value set when the track first arrives. Without a
                // remote audio track only the icon changes.
                if (isSpeakerOn) {
                    isSpeakerOn = false;
                    if (CallManager.getInstance().getRemoteAudioTrack() != null)
                        CallManager.getInstance().getRemoteAudioTrack().setVolume(5);
                    speakerView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.speaker_image), null, null);
                } else {
                    isSpeakerOn = true;
                    if (CallManager.getInstance().getRemoteAudioTrack() != null)
                        CallManager.getInstance().getRemoteAudioTrack().setVolume(30);
                    speakerView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.speaker_on_image), null, null);
                }
                break;
            case R.id.hung_up_view:
                // durationText is filled only here; other paths into hangUp keep its earlier
                // value.
                durationText = (String) timeView.getText();
                //  退出通话
                hangUp();
                break;
        }
    }


    private void switchToAudioCall() {
        // The audio track started by startLocalAudio keeps running, so only the view changes;
        // showCallControls starts the new chronometer from chronoBase and shows the mute and
        // speaker buttons.
        isOnlyAudio = true;
        rootLayout.removeAllViews();
        audioView = createAudioView();
        // 开始计时
        showCallControls();
        ImageLoader.getInstance().displayAvatarDefault(friendUserId, audioHeadView);
        audioWaitNameView.setText(friend.getNickName());
        rootLayout.addView(audioView);
    }

    private void showCallControls() {
        // Expects the views of the current mode to exist: the wait text, mute and speaker for
        // audio, the wait layout and the two video buttons for video.
        startChronometer();
        if (isOnlyAudio) {
            audioWaitInfoView.setVisibility(View.GONE);
            muteView.setVisibility(View.VISIBLE);
            speakerView.setVisibility(View.VISIBLE);
        } else {
            waitLayout.setVisibility(View.GONE);
            changeToAudioView.setVisibility(View.VISIBLE);
            swapCameraView.setVisibility(View.VISIBLE);
        }
    }

    private void connectSignaling() {
        try {
            Map<String, String> headerMap = new HashMap<>();
            // The origin header and the socket URL both come from the app's message helper.
            headerMap.put("origin", MyApplication.getApp().getMessageHelper().socketOrigin);
            // Draft_6455 is the standard RFC 6455 WebSocket protocol.
            webSocketClient = new WebSocketClient(URI.create(MyApplication.getApp().getMessageHelper().socketUrl), new Draft_6455(), headerMap) {
                @Override
                public void onOpen(ServerHandshake handshakeData) {
                    //连接成功，设置webSocketClient
                    CallManager.getInstance().setSocketClient(webSocketClient);
                    // From here the send methods, which all reach the socket through CallManager,
                    // can use this client, including the register message just below.
                    Log.e(TAG, "webSocketClient: webSocketClient连接成功");
                    Log.e(TAG, "onOpen == Status == " + handshakeData.getHttpStatus() + " StatusMessage == " + handshakeData.getHttpStatusMessage());
                    //连接成功后进行第一次socket交互
                    SignalMessage message = new SignalMessage("register", roomId, getCurrentUserId());
                    SignalPayload payload = new SignalPayload();
                    payload.setRemoteId("register");
                    message.setToId(payload.toString());
                    CallManager.getInstance().getSocketClient().send(message.toString());
                }


                @Override
                public void onMessage(String msg) {
                    // Runs on the socket thread. A message with a non-empty fromId is a server
                    // event; otherwise toId holds a JSON SignalPayload whose remoteId names the
                    // peer's event.
                    if (!TextUtils.isEmpty(msg)) {
                        SignalMessage signalMessage = new Gson().fromJson(msg, SignalMessage.class);
                        if (signalMessage == null) {
                            return;
                        }
                        String eventName = signalMessage.getFromId();
                        /**
                         * 判断是否是peer,如果是peer就执行createPeerConnection
                         */
                        if (!TextUtils.isEmpty(eventName)) {
                            Log.e(TAG, "onMessage: ：从model中获取的eventName为：" + eventName);
                            //如果接收到_peer，代表已经连接到服务器
                            if ("_peer".equals(eventName)) {
                                /**
                                 * 启动peerConnection并回调
                                 */
                                uiHandler.sendEmptyMessage(CREATE_PEER_CONNECTION);
                                Log.e(TAG, "onMessage: 拨打方连接成功");

                            }
                            //如果接收到_new_peer，代表另一端（视频接收方）已经连接到服务器
                            else if ("_new_peer".equals(eventName)) {
                                Log.e(TAG, "onMessage: 得知接收方连接成功，开始创建SessionDescription");
                                //作为offer方，开始createOffer
                                createOffer();
                            }
                        } else {
                            String tomodel = signalMessage.getToId();
                            //先将String解析成WebMessage
                            SignalPayload webMessage = new Gson().fromJson(tomodel, SignalPayload.class);
                            if (webMessage == null) {
                                Log.e(TAG, "onMessage: webMessage为空");
                                return;
                            }
                            String webEventName = webMessage.getRemoteId();
                            Log.e(TAG, "onMessage: WebMessage中的eventName是：" + webEventName);
                            // Event names not listed below are ignored.
                            switch (webEventName) {
                                //根据WebMessage中的eventName，进行相关操作
                                case "__ice_candidate":
                                    /**
                                     * 收到SessionDescription
                                     */
                                    Log.e(TAG, "onMessage: 收到关于SessionDescription的消息");
                                    /**
                                     * showCallControls
                                     * 显示视频通话界面
                                     */
                                    uiHandler.sendEmptyMessage(HANDLE_PEER);
                                    // HANDLE_PEER above is queued for the UI thread, while the
                                    // flag and the remote description are set here on the socket
                                    // thread.
                                    isAnswered = true;
                                    // Offers and answers both arrive under this name. Only an
                                    // offer is answered; an answer completes the exchange started
                                    // by createOffer.
                                    SessionDescription sdp = webMessage.getSessionDescription();
                                    CallManager.getInstance().getPeerConnection().setRemoteDescription(CallManager.getInstance().getSdpObserver(), sdp);
                                    //收到SessionDescription后做出响应，继续创建SessionDescription
                                    if (sdp.type == SessionDescription.Type.OFFER) {
                                        createAnswer();
                                    }
                                    break;
                                case "candidate":
                                    /**
                                     * 收到CANDIDATE，将其添加到peerConnection中
                                     */
                                    Log.e(TAG, "onMessage: 收到CallConstant.CANDIDATE消息+++++");
                                    // A payload without a candidate is skipped.
                                    IceCandidate candidate = webMessage.getIceCandidate();
                                    if (candidate != null) {
                                        CallManager.getInstance().getPeerConnection().addIceCandidate(candidate);
                                    }
                                    break;
                                case "change_camera":
                                    Log.e(TAG, "onMessage: 收到Constant.CHANGE_CAMERA消息+++++");
                                    // 切换是否镜像成功的值
                                    mirrorEnabled = webMessage.isReady();
                                    // The flag is the one the peer's switchCamera got from
                                    // onCameraSwitchDone; it is stored as CallManager's inCall and
                                    // mirrors the remote renderer to match.
                                    CallManager.getInstance().setInCall(mirrorEnabled);
                                    CallManager.getInstance().getRemoteRenderer().setMirror(webMessage.isReady());
                                    break;
                                case "change_to_audio":
                                    // View changes for the switch are handed to the UI thread
                                    // through SWITCH_TO_AUDIO.
                                    Log.e(TAG, "onMessage: 收到Constant.CHANGE_CAMERA消息+++++");
                                    // 转换为音频
                                    uiHandler.sendEmptyMessage(SWITCH_TO_AUDIO);
                                    break;
                                case "max_to_full":
                                    // Reattaches the remote video track to the remote renderer,
                                    // removing it first so it is not attached twice, and resets
                                    // the remote volume to 5.
                                    if (CallManager.getInstance().getRemoteVideoTrack() != null) {
                                        CallManager.getInstance().getRemoteVideoTrack().removeSink(CallManager.getInstance().getRemoteRenderer());
                                        CallManager.getInstance().getRemoteVideoTrack().addSink(CallManager.getInstance().getRemoteRenderer());
                                    }
                                    if (CallManager.getInstance().getRemoteAudioTrack() != null) {
                                        CallManager.getInstance().getRemoteAudioTrack().setVolume(5);
                                    }
                                    break;
                            }
                        }
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // A closed socket only stops the tone; the call screen stays open.
                    Log.e(TAG, "onClose == code " + code + " reason == " + reason + " remote == " + remote);
                    stopRingtone();

                }

                @Override
                public void onError(Exception ex) {
                    // hangUp touches views and finishes the activity, so it is posted to the UI
                    // thread; once the call is answered, a socket error leaves it open.
                    Log.e(TAG, "onError== " + ex.getMessage());
                    stopRingtone();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAnswered && !isFinishing()) {
                                hangUp();
                            }
                        }
                    });
                }


            };
            //连接server
            webSocketClient.connect();
        } catch (Exception e) {
            // Setup errors, such as a malformed socket URL, stop the dial tone and end the call. No
            // retry is made.
            e.printStackTrace();
            stopRingtone();
            Log.d(TAG, "socket Exception : " + e.getMessage());
            hangUp();
        }
    }

    public void initRenderers() {
        // Local audio is started in both modes, so a video call that drops to audio keeps its
        // audio track.
        startLocalAudio();
        if (isOnlyAudio) return;
        setupRenderer(CallManager.getInstance().getLocalRenderer());
        setupRenderer(CallManager.getInstance().getRemoteRenderer());
    }


    public void setupRenderer(SurfaceViewRenderer renderer) {
        // Needs the EGL context that initPeerConnection, or an earlier instance, stored in
        // CallManager; each renderer draws with that shared context.
        renderer.init(CallManager.getInstance().getEglBase().getEglBaseContext(), null);
        // Mirroring starts on; switchCamera and change_camera messages change it later.
        renderer.setMirror(true);
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        renderer.setKeepScreenOn(true);
        /**
         * 否允许在渲染器表面上绘制的图形的z顺序位于窗口正后方的另一个窗口中
         */
        renderer.setZOrderMediaOverlay(true);
        //不使用硬件缩放
        renderer.setEnableHardwareScaler(false);
    }


    public void switchCamera() {
        // Needs a capturer in CallManager, so it only works in video calls. The handler's boolean
        // tells whether the camera now in use is front-facing: the local view is mirrored only
        // then, the flag is saved as CallManager's inCall, and the peer gets the same flag to
        // mirror its remote view.
        CallManager.getInstance().getCameraCapturer().switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean b) {
                Log.e(TAG, "onCameraSwitchDone: " + b);
                if (b) {
                    CallManager.getInstance().getLocalRenderer().setMirror(true);
                    CallManager.getInstance().setInCall(true);
                    sendCameraChange(true);
                } else {
                    CallManager.getInstance().getLocalRenderer().setMirror(false);
                    CallManager.getInstance().setInCall(false);
                    sendCameraChange(false);
                }
            }

            @Override
            public void onCameraSwitchError(String s) {
                // On a failed switch the error is only logged and the mirror settings stay as they
                // were.
                Log.e(TAG, "onCameraSwitchError: " + s);
            }
        });
    }

    //通知对方摄像头已切换
    private void sendCameraChange(boolean isReady) {
        // The flag travels in a change_camera payload serialised into the message's toId, the
        // shape onMessage reads on the other side.
        SignalMessage signalMessage = new SignalMessage("send", roomId, getCurrentUserId());
        SignalPayload payload = new SignalPayload();
        payload.setRemoteId("change_camera");
        payload.setReady(isReady);
        signalMessage.setToId(payload.toString());
        String stringJSON = signalMessage.toString();
        CallManager.getInstance().getSocketClient().send(stringJSON);
        Log.e(TAG, "offer() 发送SessionDescription成功");
    }

    private void initLocalVideo() {
        // The capture helper is named after the current thread and shares the call's EGL context.
        SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create(Thread.currentThread().getName(), CallManager.getInstance().getEglBase().getEglBaseContext());
        cameraCapturer = CameraUtil.createDefaultCapturer();
        CallManager.getInstance().setCameraCapturer(cameraCapturer);
        // The capturer feeds the VideoSource already stored in CallManager, so startLocalVideo
        // must have run earlier for this call.
        CallManager.getInstance().getCameraCapturer().initialize(surfaceTextureHelper, this, CallManager.getInstance().getVideoSource().getCapturerObserver());
        // Captures at 320 by 240 pixels and asks for 60 frames per second.
        CallManager.getInstance().getCameraCapturer().startCapture(320, 240, 60);
        videoTrack = CallManager.getInstance().getPeerConnectionFactory().createVideoTrack("videtrack", CallManager.getInstance().getVideoSource());
        CallManager.getInstance().setLocalVideoTrack(videoTrack);
        CallManager.getInstance().getLocalVideoTrack().addSink(CallManager.getInstance().getLocalRenderer());
    }

    //初始化本地视频
    private void startLocalVideo(SurfaceViewRenderer localView) {
        // Builds the whole local video path: source, capturer, a track shown in localView, and a
        // local stream holding the track, with the track and the stream both added to the peer
        // connection; initPeerConnection calls it once per connection.
        videoSource = CallManager.getInstance().getPeerConnectionFactory().createVideoSource(true);
        CallManager.getInstance().setVideoSource(videoSource);

        SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create(Thread.currentThread().getName(), CallManager.getInstance().getEglBase().getEglBaseContext());
        // create VideoCapturer
        cameraCapturer = CameraUtil.createDefaultCapturer();
        CallManager.getInstance().setCameraCapturer(cameraCapturer);

        CallManager.getInstance().getCameraCapturer().initialize(surfaceTextureHelper, this, CallManager.getInstance().getVideoSource().getCapturerObserver());
        CallManager.getInstance().getCameraCapturer().startCapture(320, 240, 60);

        videoTrack = CallManager.getInstance().getPeerConnectionFactory().createVideoTrack("videtrack", CallManager.getInstance().getVideoSource());
        CallManager.getInstance().setLocalVideoTrack(videoTrack);

        CallManager.getInstance().getLocalVideoTrack().addSink(localView);
        localVideoStream = CallManager.getInstance().getPeerConnectionFactory().createLocalMediaStream("localVideoStream");

        // The stream stored here is the one releaseLocalMedia later removes from the peer
        // connection.
        CallManager.getInstance().setLocalStream(localVideoStream);
        CallManager.getInstance().getLocalStream().addTrack(CallManager.getInstance().getLocalVideoTrack());

        CallManager.getInstance().getPeerConnection().addTrack(CallManager.getInstance().getLocalVideoTrack(), CallManager.getInstance().getUserIds());
        CallManager.getInstance().getPeerConnection().addStream(CallManager.getInstance().getLocalStream());
    }

    private void releaseLocalMedia() {
        // Used when the call drops to audio. It removes the local video stream, releases both
        // renderers and, when a capturer exists, disables the video track, stops capture, disposes
        // the source and clears source and capturer in CallManager; the audio stream stays on the
        // connection.
        CallManager.getInstance().getPeerConnection().removeStream(CallManager.getInstance().getLocalStream());
        if (CallManager.getInstance().getLocalRenderer() != null) CallManager.getInstance().getLocalRenderer().release();
        if (CallManager.getInstance().getRemoteRenderer() != null)
            CallManager.getInstance().getRemoteRenderer().release();


        if (CallManager.getInstance().getCameraCapturer() != null) {
            CallManager.getInstance().getLocalVideoTrack().setEnabled(false);

            try {
                // stopCapture can throw InterruptedException, which is only logged before the
                // source is disposed.
                CallManager.getInstance().getCameraCapturer().stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            CallManager.getInstance().getVideoSource().dispose();
            CallManager.getInstance().setVideoSource(null);

            CallManager.getInstance().setCameraCapturer((CameraVideoCapturer) null);
        }

    }

    //静音
    private void muteAudio() {
        // The stream stored with setRemoteStream is the local audio stream from startLocalAudio.
        // Muting disables the local audio track and takes the stream off the peer connection, and
        // unmuteAudio enables the track and adds the same stream back.
        CallManager.getInstance().getLocalAudioTrack().setEnabled(false);
        CallManager.getInstance().getPeerConnection().removeStream(CallManager.getInstance().getRemoteStream());
    }

    //取消静音
    private void unmuteAudio() {
        CallManager.getInstance().getLocalAudioTrack().setEnabled(true);
        CallManager.getInstance().getPeerConnection().addStream(CallManager.getInstance().getRemoteStream());
    }

    private void sendAudioSwitch() {
        // Tells the peer to run its own SWITCH_TO_AUDIO path; it is sent after the local switch.
        SignalMessage signalMessage = new SignalMessage("send", roomId, getCurrentUserId());
        SignalPayload payload = new SignalPayload();
        payload.setRemoteId("change_to_audio");
        signalMessage.setToId(payload.toString());
        String stringJSON = signalMessage.toString();
        CallManager.getInstance().getSocketClient().send(stringJSON);
        Log.e(TAG, "offer() 发送SessionDescription成功");
    }

    public void startLocalAudio() {
        MediaConstraints localAudioConstraints = new MediaConstraints();
        // The audio source is built with echo cancellation, automatic gain control, a high-pass
        // filter and noise suppression.
        localAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        localAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        localAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        localAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        AudioSource audioSource = CallManager.getInstance().getPeerConnectionFactory().createAudioSource(localAudioConstraints);
        audioTrack = CallManager.getInstance().getPeerConnectionFactory().createAudioTrack("audiotrack", audioSource);
        CallManager.getInstance().setLocalAudioTrack(audioTrack);

        localAudioStream = CallManager.getInstance().getPeerConnectionFactory().createLocalMediaStream("localAudioStream");
        CallManager.getInstance().setRemoteStream(localAudioStream);
        CallManager.getInstance().getRemoteStream().addTrack(CallManager.getInstance().getLocalAudioTrack());
        // The local track gets volume 5, the same level the remote track gets on arrival.
        CallManager.getInstance().getLocalAudioTrack().setVolume(5);


        CallManager.getInstance().getPeerConnection().addTrack(CallManager.getInstance().getLocalAudioTrack(), CallManager.getInstance().getUserIds());
        CallManager.getInstance().getPeerConnection().addStream(CallManager.getInstance().getRemoteStream());
    }

    /**
     * Runs on the UI thread through CREATE_PEER_CONNECTION. The factory is initialised first; the
     * EGL context is stored next because the codec factories and setupRenderer read it from
     * CallManager; the peer connection is stored before local audio and video add tracks to it.
     */
    public void initPeerConnection() {
        //初始化PeerConnectionFactory
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.
                        builder(this).
                        setEnableInternalTracer(true).
                        setFieldTrials("WebRTC-H264HighProfile/Enabled/").
                        createInitializationOptions());

        eglBase = EglBase.create();
        CallManager.getInstance().setEglBase(eglBase);
        // Create peer connection factory.
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // The factory does not watch for network changes.
        options.disableNetworkMonitor = true;

        peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(CallManager.getInstance().getEglBase().getEglBaseContext()))
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(CallManager.getInstance().getEglBase().getEglBaseContext(), true, true))
                .setOptions(options)
                .createPeerConnectionFactory();
        CallManager.getInstance().setPeerConnectionFactory(peerConnectionFactory);
        // Create peer connection.
        List<PeerConnection.IceServer> iceServerList = new ArrayList<>();
        // A single ICE server is used, its URL taken from the message helper.
        PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(MyApplication.getApp().getMessageHelper().iceServerUrl);
        iceServerList.add(builder.createIceServer());
        pendingCandidates = new ArrayList<>();
        CallManager.getInstance().setUserIds(pendingCandidates);
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServerList);
        //创建PeerConnection里必须的PeerConnectionObserver参数
        PeerCallback observer = createPeerObserver();
        peerConnection = CallManager.getInstance().getPeerConnectionFactory().createPeerConnection(configuration, observer);
        CallManager.getInstance().setPeerConnection(peerConnection);
        DataChannel.Init dataChannelInit = new DataChannel.Init();
        if (CallManager.getInstance().getPeerConnection() != null) {
            // A data channel named "channel" with default settings is made only when the peer
            // connection exists.
            dataChannel = CallManager.getInstance().getPeerConnection().createDataChannel("channel", dataChannelInit);
        }

        observer.setDataChannelObserver(new DataChannelObserver());
        initRenderers();
        //视频内容渲染到本地控件上
        if (!isOnlyAudio)
            startLocalVideo(CallManager.getInstance().getLocalRenderer());
        // createOffer and createAnswer pass this observer, so they must not run before this
        // point.
        initSdpObserver();
    }


    /**
     * 1、初始化sdpObserver
     * 2、通过回调发送OFFER或ANSWER
     */

    public void initSdpObserver() {
        sdpObserver = new SdpLogObserver() {
            @Override
            public void onCreateSuccess(final SessionDescription sessionDescription) {
                // The new description becomes the local one before it is sent; its type is then
                // read back from the peer connection to choose between offer and answer.
                CallManager.getInstance().getPeerConnection().setLocalDescription(this, sessionDescription);
                SessionDescription.Type type = CallManager.getInstance().getPeerConnection().getLocalDescription().type;
                Log.e(TAG, "onCreateSuccess  SessionDescription创建成功，type为：" + type);
                if (type == SessionDescription.Type.OFFER) {
                    sendOffer(sessionDescription);
                } else if (type == SessionDescription.Type.ANSWER) {
                    sendAnswer(sessionDescription);
                } else if (type == SessionDescription.Type.PRANSWER) {
                }

            }
        };
        CallManager.getInstance().setSdpObserver(sdpObserver);
    }

    //拨打方(视频发送方)创建SessionDescription
    public void createOffer() {
        // Called on the socket thread when _new_peer arrives, which makes this side the offerer.
        // The constraint asks to receive video in audio calls too.
        Log.e(TAG, "createOffer: 拨打方开始创建SessionDescription");
        MediaConstraints sdpMediaConstraints = new MediaConstraints();//视频约束
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        CallManager.getInstance().getPeerConnection().createOffer(CallManager.getInstance().getSdpObserver(), sdpMediaConstraints);
    }


    /**
     * 1、回传信令
     * 2、回调时，传入payload
     * 将SessionDescription发送给接收方
     */
    public void sendOffer(SessionDescription sessionDescription) {
        // The description travels in a payload named __ice_candidate, the name onMessage treats as
        // a session description; sendAnswer uses the same name, and the receiver tells the two
        // apart by the description's type.
        Log.e(TAG, "offer: SessionDescription：拨打方开始发送SessionDescription");
        SignalMessage signalMessage = new SignalMessage("send", roomId, getCurrentUserId());
        SignalPayload payload = new SignalPayload();
        payload.setRemoteId("__ice_candidate");
        payload.setSessionDescription(sessionDescription);
        signalMessage.setToId(payload.toString());
        String stringJSON = signalMessage.toString();
        CallManager.getInstance().getSocketClient().send(stringJSON);
        Log.e(TAG, "offer() 发送SessionDescription成功");
    }


    //视频接收方创建sessionDescription
    public void createAnswer() {
        // Called only when the received description is an offer; the answer goes out through the
        // SDP observer's onCreateSuccess.
        Log.e(TAG, "createAnswer: 收到SessionDescription后做出响应继续创建SessionDescription");

        MediaConstraints sdpMediaConstraints = new MediaConstraints();//视频约束
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        CallManager.getInstance().getPeerConnection().createAnswer(CallManager.getInstance().getSdpObserver(), sdpMediaConstraints);
    }

    //将接收方创建的sessionDescription发送给拨打方
    public void sendAnswer(SessionDescription sessionDescription) {
        Log.e(TAG, "answer: SessionDescription：接收方收到对方发来的SessionDescription开始做出响应");
        SignalMessage signalMessage = new SignalMessage("send", roomId, getCurrentUserId());
        SignalPayload payload = new SignalPayload();
        payload.setRemoteId("__ice_candidate");
        payload.setSessionDescription(sessionDescription);
        signalMessage.setToId(payload.toString());
        String stringJSON = signalMessage.toString();
        CallManager.getInstance().getSocketClient().send(stringJSON);
    }

    //发送iceCandidate
    public void sendIceCandidate(IceCandidate candidate) {
        // Each local candidate is sent as soon as the peer connection reports it, in a payload
        // named candidate.
        Log.e(TAG, "setIceCandidate: 发送了CallConstant.CANDIDATE消息");
        SignalMessage signalMessage = new SignalMessage("send", roomId, getCurrentUserId());
        SignalPayload payload = new SignalPayload();
        payload.setRemoteId("candidate");
        payload.setIceCandidate(candidate);
        signalMessage.setToId(payload.toString());
        CallManager.getInstance().getSocketClient().send(signalMessage.toString());
    }


    public PeerCallback createPeerObserver() {
        return new PeerCallback() {
            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                // Every candidate the peer connection gathers is forwarded to the peer at once.
                super.onIceCandidate(iceCandidate);
                Log.e(TAG, "onIceCandidate回调成功，并开始调用setIceCandidate()");
                sendIceCandidate(iceCandidate);
            }


            @Override
            public void onAddStream(MediaStream mediaStream) {
                super.onAddStream(mediaStream);

                Log.d(TAG, "onAddStream : " + mediaStream.toString());
                // Only the first video track and the first audio track of a remote stream are
                // kept, each replacing the one stored in CallManager.
                List<VideoTrack> videoTrackList = mediaStream.videoTracks;
                if (videoTrackList != null && videoTrackList.size() > 0) {
                    VideoTrack remoteStream = videoTrackList.get(0);
                    CallManager.getInstance().setRemoteVideoTrack(remoteStream);
                    if (CallManager.getInstance().getRemoteVideoTrack() != null)
                        CallManager.getInstance().getRemoteVideoTrack().addSink(CallManager.getInstance().getRemoteRenderer());
                }
                /**
                 * 设置声音
                 */
                List<AudioTrack> audioTracks = mediaStream.audioTracks;
                if (audioTracks != null && audioTracks.size() > 0) {
                    AudioTrack remoteAudio = audioTracks.get(0);
                    CallManager.getInstance().setRemoteAudioTrack(remoteAudio);
                    if (CallManager.getInstance().getRemoteAudioTrack() != null) {
                        // Remote audio starts at volume 5, the speaker-off level.
                        CallManager.getInstance().getRemoteAudioTrack().setVolume(5);
                    }
                }
            }

        };
    }

    public void hangUp() {
        // Stops the tone, calls CallManager's release, then posts one CallCancelEvent and
        // finishes. Answered calls post 104 for audio or 114 for video with the elapsed seconds;
        // unanswered ones post 103 or 113 with 0 seconds.
        stopRingtone();
        releaseCallService();
        MyApplication.getApp().setLogoutFlag(false);
        if (isAnswered) {
            if (isOnlyAudio) {
                // The cast applies to the millisecond difference before the division, so 65,400 ms
                // gives 65 seconds.
                EventBus.getDefault().post(new CallCancelEvent(104,  //对方接听了，结束
                        (int) (System.currentTimeMillis() - startTime) / 1000,
                        friendUserId,
                        InternationalizationHelper.getString("JXSip_finished") + " " + InternationalizationHelper.getString(
                                "JX_VoiceChat") + "," + InternationalizationHelper.getString("JXSip_timeLenth") + ":"
                                + durationText));
            } else {
                EventBus.getDefault().post(new CallCancelEvent(114,  //对方接听了，结束
                        (int) (System.currentTimeMillis() - startTime) / 1000,
                        friendUserId,
                        durationText));
            }
        } else {
            if (isOnlyAudio) {
                EventBus.getDefault().post(new CallCancelEvent(103,  //取消
                        0,
                        friendUserId,
                        InternationalizationHelper.getString("JXSip_Canceled") + " " + InternationalizationHelper.getString("JX_VoiceChat")));
            } else {
                EventBus.getDefault().post(new CallCancelEvent(113,  //取消
                        0,
                        friendUserId,
                        InternationalizationHelper.getString("JXSip_Canceled") + " " + InternationalizationHelper.getString("JX_VideoChat")));
            }
        }
        finish();
    }

    private void minimizeCall() {
        // The floating window opens only with overlay permission; without it the system permission
        // screen opens and the call stays on screen.
        if (hasOverlayPermission(this)) {
            if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this)) {
                startFloatingWindow();
            }
        } else {
            requestOverlayPermission();
        }
    }

    private boolean hasOverlayPermission(Context context) {
        // Calls Settings.canDrawOverlays by reflection on API 23 and later; below 23, or when the
        // reflective call throws, the result stays true.
        boolean isGranted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                Method method = Settings.class.getDeclaredMethod("canDrawOverlays", new Class[]{Context.class});
                isGranted = (Boolean) method.invoke((Object) null, new Object[]{context});
            } catch (Exception exception) {
                Log.e(TAG, Log.getStackTraceString(exception));
            }
        }
        return isGranted;
    }

    private void requestOverlayPermission() {
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
        intent.setData(Uri.parse("package:" + this.getPackageName()));
        // The settings screen is opened with request code 2.
        this.startActivityForResult(intent, 2);
    }

    private void startFloatingWindow() {
        // The extras use the same keys readIntentExtras reads; "time" carries the chronometer base
        // so the timer can continue.
        Intent intent = new Intent(this, FloatingWindowService.class);
        //  计时时间
        intent.putExtra("time", timeView.getBase());
        //  好友ID
        intent.putExtra("friend_user_id", friendUserId);
        //  是否是纯音频模式
        intent.putExtra("is_only_audio", isOnlyAudio);
        //  是否是呼叫方
        intent.putExtra("is_send", isSender);
        this.startService(intent);
        stopRingtone();
        // Finishing here does not call release, so the call state in CallManager stays in place
        // for the service.
        finish();
    }

    /**
     * 挂断电话，释放资源
     */
    private void releaseCallService() {
        // Used by hangUp and by the IntValueHolder handler.
        CallManager.getInstance().release();
    }

    public void readIntentExtras() {
        // 计时时间
        chronoBase = getIntent().getLongExtra("time", 0);
        //  好友ID
        friendUserId = getIntent().getStringExtra("friend_user_id");
        //  是否是纯音频模式
        isOnlyAudio = getIntent().getBooleanExtra("is_only_audio", true);
        //  是否是呼叫方
        isSender = getIntent().getBooleanExtra("is_send", false);
        friend = FriendDao.getInstance().getFriend(getCurrentUserId(), friendUserId);
        isComeBig = getIntent().getBooleanExtra("come_big", false);
        // Taken again when the other side answers (HANDLE_PEER), so the seconds hangUp reports
        // leave the ringing out. A return from the floating window moves it back to the timer's start.
        startTime = System.currentTimeMillis();
        if (isSender) {
            // Both sides build the same room id with the caller's id first: caller 100 calling 200
            // gets "100200", and the callee, whose friendUserId is 100, also gets "100200".
            roomId = getCurrentUserId() + friendUserId;
        } else {
            roomId = friendUserId + getCurrentUserId();
        }
    }

    public void startChronometer() {
        // A base carried from an earlier screen keeps the count going; format "%s" shows just the
        // elapsed time.
        timeView.setVisibility(View.VISIBLE);
        shrinkView.setVisibility(View.VISIBLE);
        // 已经计时过，继续计时
        if (chronoBase != 0) {
            timeView.setBase(chronoBase);
        } else {
            timeView.setBase(SystemClock.elapsedRealtime());
        }
        timeView.setFormat("%s");
        timeView.start();
    }

    private void startTimeoutTimer() {
        // The first run is posted with no delay.
        timerTask = new ElapsedTimer();
        uiHandler.postDelayed(timerTask, 0);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(IntValueHolder holderObj) {
        // Value 666 ends the call without posting a CallCancelEvent, unlike hangUp.
        if (holderObj.value == 666) {
            // The tone stops first: closing the call's socket stops it again from the socket's thread.
            stopRingtone();
            releaseCallService();
            finish();
            MyApplication.getApp().setLogoutFlag(false);
        }
    }

    private BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        // ACTION_CLOSE_SYSTEM_DIALOGS arrives, for example, when the home key is pressed, and the
        // call then moves to the floating window.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 若是home，就进入小窗口
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                minimizeCall();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregisters what initData registered; the receiver field is nulled after it is
        // unregistered.
        super.onDestroy();
        MyApplication.getApp().finishActivity(BaseWebRtcActivity.class.getSimpleName());
        unregisterReceiver(closeDialogReceiver);
        closeDialogReceiver = null;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void registerCloseReceiver() {
        IntentFilter closeFilter = new IntentFilter();
        closeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(closeDialogReceiver, closeFilter);
    }

    @Override
    public int getLayoutId() {
        return R.layout.webrtc_test_layout;
    }

    /**
     * Each run adds one; the first run happens at once and counts 1, so the count reaches 90 on
     * the run about 89 seconds after startTimeoutTimer. Until then it reposts itself every second,
     * and stopRingtone removes it once the call is answered.
     */
    private class ElapsedTimer implements Runnable {
        @Override
        public void run() {
            elapsedSeconds++;
            if (elapsedSeconds >= 90) {
                uiHandler.removeMessages(0);
                hangUp();
            } else {
                uiHandler.postDelayed(this, 1000);
            }
        }
    }

    /**
     * 打电话时手机返回键点击无效
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

}
