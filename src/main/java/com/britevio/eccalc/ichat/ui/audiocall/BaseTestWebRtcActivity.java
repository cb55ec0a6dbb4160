/*
 * Runs a one-to-one WebRTC audio or video call screen, with a WebSocket for signaling and EventBus
 * for reporting how the call ended. configView reads the call parameters, builds the audio or
 * video layout and, for a fresh call, rings and connects the socket. The socket first registers. A
 * "_peer" event then builds the peer connection and local media on the main thread, and a
 * "_new_peer" event makes this side send an offer. Session descriptions and ICE candidates travel
 * as SignalMessage JSON whose toId field holds a SignalPayload, and the first remote description
 * switches the screen to its connected state. The flags remoteDescriptionReceived, isOnlyAudio,
 * released and toFloatingWindow decide what hangUp reports and what releaseResources and onDestroy
 * free.
 */
package com.britevio.eccalc.ichat.ui.audiocall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import com.britevio.eccalc.ichat.call.IntValueHolder;
import com.britevio.eccalc.ichat.call.CallCancelEvent;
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

public class BaseTestWebRtcActivity extends BaseActivity implements View.OnClickListener {
    public MySurfaceViewRenderer localRenderer, remoteRenderer;
    /**
     * Set when the "__ice_candidate" payload carrying a session description arrives. hangUp uses
     * it to choose between an ended-call event and a canceled-call event, and onError hangs up
     * only while it is still false.
     */
    public boolean   remoteDescriptionReceived;
    public boolean   isOnlyAudio;
    private View      audioLayout;
    private View      videoLayout;
    public String    friendUserId;
    public String    callDuration;
    public CameraVideoCapturer cameraCapturer;
    private TextView                      hungUpView;
    private TextView                      changeToAudioView;
    private TextView                      swapCameraView;
    private TextView                      videoWaitNameView;
    private TextView                      videoWaitInfoView;
    private TextView                      muteView;
    private TextView                      speakerView;
    private TextView                      audioWaitNameView;
    private TextView                      audioWaitInfoView;
    private CircleImageView videoHeadView;
    private CircleImageView audioHeadView;
    private LinearLayout    waitLayout;
    private FrameLayout     frameContentLayout;
    private ImageView       shrinkView;
    private Chronometer timeView;
    /**
     * Chronometer base in the elapsedRealtime clock. Zero means start counting from now. Any other
     * value continues an existing count, read from the "time" extra or saved just before a switch
     * to audio.
     */
    private long        baseTime;
    /**
     * Counts runs of CallTimeoutTask. It is never reset, so the 90-run limit spans the whole life
     * of the activity.
     */
    private int  elapsedSeconds;
    private MediaPlayer dialPlayer;
    /**
     * From the "come_big" extra. When true, configView shows the connected view at once and skips
     * the dial tone, the timeout and the signaling connection.
     */
    private boolean     comeBig;
    /** Set when the call goes on in the floating window, which keeps its media. */
    private boolean     toFloatingWindow;
    /** Set by the first releaseResources, so that a second one releases nothing twice. */
    private boolean     released;
    /**
     * Wall-clock start of the reported duration. It is set in readIntentExtras and set again when
     * the remote description arrives, so hangUp measures from the answer.
     */
    public long callStartMillis;
    public EglBase eglBase;
    public PeerConnectionFactory peerConnectionFactory;
    VideoSource     videoSource;
    SurfaceTextureHelper surfaceTextureHelper;
    public VideoTrack localVideoTrack;
    public AudioTrack localAudioTrack;
    AudioTrack remoteAudioTrack;
    public PeerConnection       peerConnection;
    /**
     * Created empty in initPeerConnection and passed to every addTrack call, so tracks are added
     * with no stream ids.
     */
    public List<String>         streamIds;
    public WebSocketClient  signalingClient;
    public DataChannel      dataChannel;
    @BindView(R.id.root_layout)
    LinearLayout rootLayout;
    public SdpLogObserver sdpObserver;
    /**
     * Room id shared by both sides, always the caller's user id followed by the callee's, built in
     * readIntentExtras.
     */
    public String           callId;
    public Friend           friend;
    MediaStream     localVideoStream;
    MediaStream     localAudioStream;
    boolean         muted;
    /**
     * Tracks the speaker button. Toggling it changes only the remote track's gain between 5 and
     * 30, not the audio route.
     */
    boolean         speakerOn;
    public boolean          isSender;
    private CallTimeoutTask timeoutTask;
    @SuppressLint("HandlerLeak")
    private Handler         messageHandler   = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                switch (msg.what) {
                    // registered at the signaling server
                    case 256:
                        // Runs on the main thread, so the renderers and the EGL context are set up
                        // on it.
                        initPeerConnection();
                        break;
                    // remote session description received
                    case 512:
                        // Restarts the duration clock so that ringing time before the answer is
                        // left out of the reported length.
                        callStartMillis = System.currentTimeMillis();
                        stopDialTone();
                        showConnectedView();
                        break;
                    // the other side switched to an audio-only call
                    case 768:
                        showToast("对方选择切换到语音通话");
                        // The base is read before switchToAudio replaces timeView with the audio
                        // layout's chronometer. startTimer then sets the new chronometer to this
                        // base, so the count goes on.
                        baseTime = timeView.getBase();
                        releaseVideo();
                        switchToAudio();
                        break;
                }
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.webrtc_test_layout;
    }

    @Override
    public void initData() {

    }

    @Override
    public void configView(Bundle savedInstanceState) {
        // Pairs with the unregister in onDestroy. helloEventBus receives IntValueHolder events
        // only while the activity is registered.
        EventBus.getDefault().register(this);
        // Filed under the BaseWebRtcActivity name, the same key that onDestroy passes to
        // finishActivity.
        MyApplication.getApp().putActivity(this, BaseWebRtcActivity.class.getSimpleName());
        // Must run first: the layouts read friend, friendUserId and isOnlyAudio, and
        // connectSignaling uses callId.
        readIntentExtras();
        inflateCallView();
        if (comeBig) {
            showConnectedView();
        } else {
            startOutgoingCall();
            connectSignaling();
        }
    }

    /**
     * Plays the dial.mp3 asset. The first pass is started directly, then the completion listener
     * restarts it and turns on looping, so later rounds repeat without further callbacks. An
     * IOException is only logged, and the call then proceeds silently.
     */
    private void playDialTone() {
        try {
            AssetFileDescriptor afd = this.getAssets().openFd("dial.mp3");
            dialPlayer = new MediaPlayer();
            dialPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource has taken its offset and length.
            afd.close();
            dialPlayer.prepare();
            dialPlayer.start();
            dialPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    dialPlayer.start();
                    dialPlayer.setLooping(true);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized because the WebSocket callbacks call it as well as the UI thread. Nulling
     * dialPlayer makes later calls skip the player.
     */
    public synchronized void stopDialTone() {
        messageHandler.removeMessages(0);
        if (dialPlayer != null) {
            dialPlayer.stop();
            dialPlayer.release();
            dialPlayer = null;
        }
    }

    /**
     * Only one layout is built at start. The other layout's view fields stay null until
     * switchToAudio builds the audio one.
     */
    private void inflateCallView() {
        if (isOnlyAudio) {
            audioLayout = createAudioView();
            rootLayout.addView(audioLayout);
        } else {
            videoLayout = createVideoView();
            rootLayout.addView(videoLayout);
        }
    }

    /**
     * Only the calling side rings and arms the timeout. The receiving side waits silently for
     * signaling.
     */
    private void startOutgoingCall() {
        if (isSender) {
            playDialTone();
            scheduleCallTimeout();
        }
    }

    /**
     * Places two renderers in frameContentLayout: bigRenderer at index 0 fills the frame, and
     * smallRenderer at index 1 is drawn above it at the end edge. When the first child is already
     * a renderer, the first two children, the pair added by an earlier call, are removed before
     * the new order is added.
     */
    private void swapRenderers(MySurfaceViewRenderer smallRenderer, MySurfaceViewRenderer bigRenderer) {
        if (frameContentLayout.getChildAt(0) instanceof MySurfaceViewRenderer) {
            frameContentLayout.removeViewAt(0);
            frameContentLayout.removeViewAt(0);
        }
        int screenHeight = ScreenUtils.getScreenHeight(this);
        int     screenWidth  = ScreenUtils.getScreenWidth(this);
        FrameLayout.LayoutParams params   = new FrameLayout.LayoutParams(-1, -1);
        bigRenderer.setLayoutParams(params);
        // The inset takes a quarter of the screen in each dimension, for example 270 by 585 pixels
        // on a 1080 by 2340 screen.
        FrameLayout.LayoutParams smallParams = new FrameLayout.LayoutParams(screenWidth / 4, screenHeight / 4);
        smallParams.gravity = Gravity.END;
        int leftMargin = 20;
        int topMargin  = 20;
        int rightMargin = 20;
        int bottomMargin = ScreenUtils.getStatusBarHeight(this);
        // setMargins takes left, top, right and bottom, so the status bar height goes to the top
        // margin and 20 pixels go to the bottom.
        smallParams.setMargins(leftMargin, bottomMargin, rightMargin, topMargin);
        smallRenderer.setLayoutParams(smallParams);
        frameContentLayout.addView(bigRenderer, 0);
        frameContentLayout.addView(smallRenderer, 1);
    }

    /**
     * Builds the video screen with two new renderers, the local preview full size and the remote
     * one as the inset. The renderers get their EGL context only later, in initRenderer, called
     * from initPeerConnection.
     */
    private View createVideoView() {
        videoLayout = LayoutInflater.from(this).inflate(R.layout.webrtc_video_layout, rootLayout, false);
        localRenderer = new MySurfaceViewRenderer(this);
        remoteRenderer = new MySurfaceViewRenderer(this);
        // The ids let onClick tell which renderer was tapped.
        localRenderer.setId(R.id.local_surface_view);
        remoteRenderer.setId(R.id.remote_surface_view);
        waitLayout = (LinearLayout) videoLayout.findViewById(R.id.wait_layout);
        videoHeadView = (CircleImageView) videoLayout.findViewById(R.id.video_head_view);
        videoWaitNameView = (TextView) videoLayout.findViewById(R.id.video_wait_name_view);
        videoWaitInfoView = (TextView) videoLayout.findViewById(R.id.video_wait_info_view);
        shrinkView = (ImageView) videoLayout.findViewById(R.id.shrink_view);
        timeView = (Chronometer) videoLayout.findViewById(R.id.timeView);
        changeToAudioView = (TextView) videoLayout.findViewById(R.id.change_to_audio_view);
        hungUpView = (TextView) videoLayout.findViewById(R.id.hung_up_view);
        swapCameraView = (TextView) videoLayout.findViewById(R.id.swap_camera_view);
        frameContentLayout = (FrameLayout) videoLayout.findViewById(R.id.frameContentLayout);
        swapRenderers(remoteRenderer, localRenderer);
        ImageLoader.getInstance().displayAvatarDefault(friendUserId, videoHeadView);
        videoWaitNameView.setText(friend.getNickName());
        videoWaitInfoView.setText("正在等待对方接受邀请");
        shrinkView.setOnClickListener(this);
        localRenderer.setOnClickListener(this);
        remoteRenderer.setOnClickListener(this);
        hungUpView.setOnClickListener(this);
        swapCameraView.setOnClickListener(this);
        changeToAudioView.setOnClickListener(this);
        return videoLayout;
    }

    /**
     * Builds the audio screen and its button listeners. showConnectedView later hides the waiting
     * text and shows the mute and speaker buttons.
     */
    private View createAudioView() {
        audioLayout = LayoutInflater.from(this).inflate(R.layout.webrtc_audio_layout, rootLayout, false);
        shrinkView = (ImageView) audioLayout.findViewById(R.id.shrink_view);
        timeView = (Chronometer) audioLayout.findViewById(R.id.timeView);
        muteView = (TextView) audioLayout.findViewById(R.id.mute_view);
        hungUpView = (TextView) audioLayout.findViewById(R.id.hung_up_view);
        speakerView = (TextView) audioLayout.findViewById(R.id.speaker_view);
        audioHeadView = (CircleImageView) audioLayout.findViewById(R.id.audio_head_view);
        audioWaitNameView = (TextView) audioLayout.findViewById(R.id.audio_wait_name_view);
        audioWaitInfoView = (TextView) audioLayout.findViewById(R.id.audio_wait_info_view);
        ImageLoader.getInstance().displayAvatarDefault(friendUserId, audioHeadView);
        audioWaitNameView.setText(friend.getNickName());
        audioWaitInfoView.setText("正在等待对方接受邀请");
        shrinkView.setOnClickListener(this);
        muteView.setOnClickListener(this);
        hungUpView.setOnClickListener(this);
        speakerView.setOnClickListener(this);
        return audioLayout;
    }

    /**
     * Dispatches on view id. Tapping the inset renderer swaps it into the big slot, while tapping
     * the renderer already marked full screen does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.local_surface_view:
                if (localRenderer.isFullScreen()) {
                    return;
                }
                localRenderer.setFullScreen(true);
                remoteRenderer.setFullScreen(false);
                swapRenderers(remoteRenderer, localRenderer);
                break;
            case R.id.remote_surface_view:
                if (remoteRenderer.isFullScreen()) {
                    return;
                }
                localRenderer.setFullScreen(false);
                remoteRenderer.setFullScreen(true);
                swapRenderers(localRenderer, remoteRenderer);
                break;
            case R.id.swap_camera_view:
                switchCamera();
                break;
            case R.id.change_to_audio_view:
                // Local video is released and the chronometer base saved before the screen is
                // rebuilt. The peer is told only after this side has switched.
                releaseVideo();
                baseTime = timeView.getBase();
                switchToAudio();
                sendChangeToAudio();
                break;
            case R.id.speaker_view:
                if (speakerOn) {
                    speakerOn = false;
                    if (remoteAudioTrack != null) {
                        // Before any remote audio track has arrived, only the flag and the icon
                        // change.
                        remoteAudioTrack.setVolume(5);
                    }
                    speakerView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.speaker_image), null, null);
                } else {
                    speakerOn = true;
                    if (remoteAudioTrack != null) {
                        remoteAudioTrack.setVolume(30);
                    }
                    speakerView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.speaker_on_image), null, null);
                }
                break;
            case R.id.mute_view:
                if (muted) {
                    muted = false;
                    unmuteAudio();
                    muteView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.mute_image), null, null);
                } else {
                    muted = true;
                    muteAudio();
                    muteView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.mute_on_image), null, null);
                }
                break;
            case R.id.shrink_view:
                onShrinkClicked();
                break;
            case R.id.hung_up_view:
                // The chronometer text is kept for the message in hangUp's event. Other hang-up
                // paths leave callDuration as it was.
                callDuration = (String) timeView.getText();
                hangUp();
                break;
        }
    }

    /**
     * Rebuilds the screen as audio-only. isOnlyAudio is set first, so showConnectedView takes the
     * audio branch and a later hangUp reports an audio call.
     */
    private void switchToAudio() {
        isOnlyAudio = true;
        rootLayout.removeAllViews();
        audioLayout = createAudioView();
        // Starts the new chronometer from the saved baseTime, so the elapsed time carries over
        // from the video screen.
        showConnectedView();
        ImageLoader.getInstance().displayAvatarDefault(friendUserId, audioHeadView);
        audioWaitNameView.setText(friend.getNickName());
        rootLayout.addView(audioLayout);
    }

    /**
     * Starts the chronometer and swaps the waiting views for the in-call buttons of whichever
     * layout is showing.
     */
    private void showConnectedView() {
        startTimer();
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

    /**
     * Opens the WebSocket to the configured URL with an origin header. Each frame is a
     * SignalMessage JSON. When its fromId is empty, the toId holds a SignalPayload JSON that names
     * the event in remoteId. Java-WebSocket runs these callbacks on its own thread, so view work
     * goes through messageHandler or runOnUiThread.
     */
    private void connectSignaling() {
        try {
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("origin", MyApplication.getApp().getMessageHelper().webSocketOrigin);
            this.signalingClient = new WebSocketClient(URI.create(MyApplication.getApp().getMessageHelper().webSocketUrl), new Draft_6455(), headerMap) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    Log.e("Call+++++","webSocketClient: webSocketClient连接成功");
                    Log.e("Call+++++", "onOpen == Status == " + handshakedata.getHttpStatus()  + " StatusMessage == " + handshakedata.getHttpStatusMessage());
                    // Registration frame: type "register" with the room id and the user id, and a
                    // payload whose remoteId is also "register".
                    SignalMessage message = new SignalMessage("register", callId, getCurrentUserId());
                    SignalPayload payload = new SignalPayload();
                    payload.setRemoteId("register");
                    message.setToId(payload.toString());
                    signalingClient.send(message.toString());
                }

                @Override
                public void onMessage(String message) {
                    if (TextUtils.isEmpty(message)) {
                        return;
                    }
                    SignalMessage signalMessage = new Gson().fromJson(message, SignalMessage.class);
                    if (signalMessage == null) {
                        return;
                    }
                    // A non-empty fromId is a server event about the peer. An empty one marks a
                    // message relayed from the other side.
                    String eventName = signalMessage.getFromId();
                    if (TextUtils.isEmpty(eventName)) {
                        SignalPayload webMessage   = new Gson().fromJson(signalMessage.getToId(), SignalPayload.class);
                        if (webMessage == null) {
                            Log.e("Call+++++","onMessage: webMessage为空");
                            return;
                        }
                        String     webEventName = webMessage.getRemoteId();
                        Log.e("Call+++++","onMessage: WebMessage中的eventName是：" + webEventName);
                        switch (webEventName) {
                            case "__ice_candidate" : {
                                Log.e("Call+++++","onMessage: 收到关于SessionDescription的消息");
                                // The connected view is queued for the main thread, while the
                                // description is applied right here on the socket thread.
                                messageHandler.sendEmptyMessage(512);
                                remoteDescriptionReceived = true;
                                SessionDescription des = webMessage.getSessionDescription();
                                // Relies on initPeerConnection having run, because peerConnection
                                // and sdpObserver are created there.
                                peerConnection.setRemoteDescription(sdpObserver, des);
                                // An incoming offer makes this side the answerer. An answer to
                                // this side's own offer needs no further step.
                                if (des.type == SessionDescription.Type.OFFER) {
                                    createAnswer();
                                }
                            }
                            break;
                            case "candidate" : {
                                Log.e("Call+++++","onMessage: 收到CallConstant.CANDIDATE消息+++++");
                                IceCandidate candidate = webMessage.getIceCandidate();
                                if (candidate != null) {
                                    peerConnection.addIceCandidate(candidate);
                                }
                            }
                            break;
                            case "change_camera" : {
                                Log.e("Call+++++","onMessage: 收到Constant.CHANGE_CAMERA消息+++++");
                                // The peer reports whether it now uses its front camera, and its
                                // video is mirrored to match.
                                remoteRenderer.setMirror(webMessage.isReady());
                            }
                            break;
                            case "change_to_audio" : {
                                Log.e("Call+++++","onMessage: 收到Constant.CHANGE_CAMERA消息+++++");
                                messageHandler.sendEmptyMessage(768);
                            }
                            break;
                            default:
                                break;
                        }
                    } else {
                        Log.e("Call+++++","onMessage: ：从model中获取的eventName为：" + eventName);
                        if ("_peer".equals(eventName)) {
                            // "_peer" starts peer-connection setup on the main thread. "_new_peer"
                            // means the other side has joined, and this side then creates and
                            // sends the offer.
                            messageHandler.sendEmptyMessage(256);
                            Log.e("Call+++++","onMessage: 拨打方连接成功");
                        } else if ("_new_peer".equals(eventName)) {
                            Log.e("Call+++++","onMessage: 得知接收方连接成功，开始创建SessionDescription");
                            createOffer();
                        }
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.e("Call+++++", "onClose == code " + code + " reason == " + reason + " remote == " + remote);
                    // Closing the socket only stops the tone. The screen stays open until another
                    // path ends the call.
                    stopDialTone();
                }

                @Override
                public void onError(Exception ex) {
                    Log.e("Call+++++", "onError== " + ex.getMessage());
                    stopDialTone();
                    // hangUp touches views and finishes the activity, so it runs on the UI thread.
                    // Once a remote description has arrived, a socket error no longer ends the
                    // call.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!remoteDescriptionReceived && !isFinishing()) {
                                hangUp();
                            }
                        }
                    });
                }
            };
            // connect returns at once. The handshake completes on the client's thread, and onOpen
            // runs after it.
            signalingClient.connect();
        } catch (Exception e) {
            // Any failure while building the client, such as a malformed URL, stops the tone and
            // ends the call at once.
            e.printStackTrace();
            stopDialTone();
            Log.d("Call+++++", "socket Exception : " + e.getMessage());
            hangUp();
        }
    }

    /**
     * Local audio is always created, while renderers, the camera and the video track are created
     * only for a video call. Needs eglBase, peerConnectionFactory and peerConnection from
     * initPeerConnection.
     */
    public void initMedia() {
        initLocalAudio();
        if (isOnlyAudio) {
            return;
        }
        initRenderer(localRenderer);
        initRenderer(remoteRenderer);
        startLocalVideo(localRenderer);
    }

    public void initRenderer(SurfaceViewRenderer localRenderer) {
        // A renderer must be bound to the shared EGL context before a track is added to it as a
        // sink. Mirroring starts on, and switchCamera and "change_camera" messages update it.
        localRenderer.init(eglBase.getEglBaseContext(), null);
        localRenderer.setMirror(true);
        localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        localRenderer.setKeepScreenOn(true);
        localRenderer.setZOrderMediaOverlay(true);
        localRenderer.setEnableHardwareScaler(false);
    }

    /**
     * Switches between cameras. The done callback mirrors the local preview only for the front
     * camera and sends the same flag to the peer so its remote view matches.
     */
    public void switchCamera() {
        cameraCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                Log.e("Call+++++","onCameraSwitchDone: " + isFrontCamera);
                if (isFrontCamera) {
                    localRenderer.setMirror(true);
                    notifyCameraChanged(true);
                } else {
                    localRenderer.setMirror(false);
                    notifyCameraChanged(false);
                }
            }
            @Override
            public void onCameraSwitchError(String s) {
                Log.e("Call+++++","onCameraSwitchError: " + s);
            }
        });
    }

    /**
     * Sends a "change_camera" payload with the front-camera flag in its ready field. The receiving
     * side passes that flag to setMirror.
     */
    private void notifyCameraChanged(boolean isFrontCamera) {
        SignalMessage message    = new SignalMessage("send", callId, getCurrentUserId());
        SignalPayload payload    = new SignalPayload();
        payload.setRemoteId("change_camera");
        payload.setReady(isFrontCamera);
        message.setToId(payload.toString());
        String offerPayload = message.toString();
        signalingClient.send(offerPayload);
        Log.e("Call+++++","offer() 发送SessionDescription成功");
    }

    /**
     * Builds the capture chain: camera frames pass through the texture helper into videoSource,
     * and the track made from that source feeds the given renderer. The track is added to the peer
     * connection both directly and inside localVideoStream. Capture is requested at 320 by 240 and
     * 60 frames per second.
     */
    private void startLocalVideo(SurfaceViewRenderer render) {
        videoSource = peerConnectionFactory.createVideoSource(true);
        surfaceTextureHelper = SurfaceTextureHelper.create(Thread.currentThread().getName(), eglBase.getEglBaseContext());
        cameraCapturer = CameraUtil.createDefaultCapturer();
        cameraCapturer.initialize(surfaceTextureHelper, this, videoSource.getCapturerObserver());
        cameraCapturer.startCapture(320, 240, 60);
        localVideoTrack = peerConnectionFactory.createVideoTrack("videtrack", videoSource);
        localVideoTrack.addSink(render);
        localVideoStream = peerConnectionFactory.createLocalMediaStream("localVideoStream");
        localVideoStream.addTrack(localVideoTrack);
        peerConnection.addTrack(localVideoTrack, streamIds);
        peerConnection.addStream(localVideoStream);
    }

    /**
     * Drops local video in the middle of a call. The stream leaves the peer connection, both
     * renderers are released, the track is disabled, and the camera and source are disposed.
     * Nulling cameraCapturer keeps releaseResources from stopping it again, and the texture helper
     * is left for releaseResources.
     */
    private void releaseVideo() {
        peerConnection.removeStream(localVideoStream);
        if (localRenderer != null) {
            localRenderer.release();
        }
        if (remoteRenderer != null) {
            remoteRenderer.release();
        }
        if (cameraCapturer != null) {
            localVideoTrack.setEnabled(false);
            try {
                cameraCapturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            cameraCapturer.dispose();
            videoSource.dispose();
            cameraCapturer = null;
        }
    }

    /**
     * Muting disables the local audio track and unmuting enables it again, so the stream stays in
     * the peer connection.
     */
    private void muteAudio() {
        localAudioTrack.setEnabled(false);
    }

    private void unmuteAudio() {
        localAudioTrack.setEnabled(true);
    }

    /**
     * The peer receives this as event 768 and runs the same releaseVideo and switchToAudio steps.
     */
    private void sendChangeToAudio() {
        SignalMessage message    = new SignalMessage("send", callId, getCurrentUserId());
        SignalPayload payload    = new SignalPayload();
        payload.setRemoteId("change_to_audio");
        message.setToId(payload.toString());
        String offerPayload = message.toString();
        signalingClient.send(offerPayload);
        Log.e("Call+++++","offer() 发送SessionDescription成功");
    }

    /**
     * Creates the microphone track with echo cancellation, gain control, high-pass filtering and
     * noise suppression, then adds it to the connection both directly and inside localAudioStream.
     * The mute button enables and disables this same track.
     */
    public void initLocalAudio() {
        MediaConstraints audioConstraints = new MediaConstraints();
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        AudioSource audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        localAudioTrack = peerConnectionFactory.createAudioTrack("audiotrack", audioSource);
        localAudioStream = peerConnectionFactory.createLocalMediaStream("localAudioStream");
        localAudioStream.addTrack(localAudioTrack);
        localAudioTrack.setVolume(5);
        peerConnection.addTrack(localAudioTrack, streamIds);
        peerConnection.addStream(localAudioStream);
    }

    /**
     * Sets up WebRTC once signaling reports the peer. It initializes the library and creates the
     * EGL context, then the factory with codec factories bound to that context. Next come one ICE
     * server from the app config, the connection with its observer and a data channel, the local
     * media, and last the SDP observer. initMedia needs the factory and the connection, and offers
     * and answers need sdpObserver.
     */
    public void initPeerConnection() {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this)
                .setEnableInternalTracer(true)
                .setFieldTrials("WebRTC-H264HighProfile/Enabled/")
                .createInitializationOptions());
        eglBase = EglBase.create();

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        options.disableNetworkMonitor = true;

        peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                .setOptions(options)
                .createPeerConnectionFactory();
        // 创建IceServer，ICE是包含STUN和TURN的框架服务器，TURN是STUN的补充
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(MyApplication.getApp().getMessageHelper().iceServerUrl);
        builder.setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE);
        PeerConnection.IceServer iceServer = builder.createIceServer();
        iceServers.add(iceServer);
        streamIds = new ArrayList<>();
        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);
        PeerCallback callback = createPeerObserver();
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfiguration, callback);
        DataChannel.Init dataChannelInit = new DataChannel.Init();
        // The data channel is created only when the factory returned a connection.
        if (peerConnection != null) {
            dataChannel = peerConnection.createDataChannel("channel", dataChannelInit);
        }
        callback.setDataChannelObserver(new DataChannelObserver());
        initMedia();
        createSdpObserver();
    }

    /**
     * One observer serves both offers and answers. On success it sets the local description, reads
     * back its type and sends the description over signaling. The same observer is passed to
     * setRemoteDescription.
     */
    public void createSdpObserver() {
        sdpObserver = new SdpLogObserver() {
            @Override
            public void onCreateSuccess(final SessionDescription sessionDescription) {
                peerConnection.setLocalDescription(this, sessionDescription);
                // The type is read back from the description just set. A PRANSWER is set locally
                // but not sent.
                SessionDescription.Type type = peerConnection.getLocalDescription().type;
                Log.e("Call+++++","onCreateSuccess  SessionDescription创建成功，type为：" + type);
                if (type == SessionDescription.Type.OFFER) {
                    sendOffer(sessionDescription);
                } else if (type == SessionDescription.Type.ANSWER) {
                    sendAnswer(sessionDescription);
                } else if (type == SessionDescription.Type.PRANSWER) {

                }
            }
        };
    }

    /**
     * Caller side. Receiving video is requested even in audio calls, and the result reaches
     * sdpObserver.onCreateSuccess, which sends it.
     */
    public void createOffer() {
        Log.e("Call+++++","createOffer: 拨打方开始创建SessionDescription");
        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        peerConnection.createOffer(sdpObserver, mediaConstraints);
    }

    /**
     * Offers and answers both go out under the "__ice_candidate" event name. The receiver tells
     * them apart by the description's type.
     */
    public void sendOffer(SessionDescription des) {
        Log.e("Call+++++","offer: SessionDescription：拨打方开始发送SessionDescription");
        SignalMessage message    = new SignalMessage("send", callId, getCurrentUserId());
        SignalPayload payload    = new SignalPayload();
        payload.setRemoteId("__ice_candidate");
        payload.setSessionDescription(des);
        message.setToId(payload.toString());
        String offerPayload = message.toString();
        signalingClient.send(offerPayload);
        Log.e("Call+++++","offer() 发送SessionDescription成功");
    }

    /**
     * Answering side, called right after a remote offer has been set.
     */
    public void createAnswer() {
        Log.e("Call+++++","createAnswer: 收到SessionDescription后做出响应继续创建SessionDescription");
        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        peerConnection.createAnswer(sdpObserver, mediaConstraints);
    }

    public void sendAnswer(SessionDescription des) {
        Log.e("Call+++++","answer: SessionDescription：接收方收到对方发来的SessionDescription开始做出响应");
        SignalMessage message = new SignalMessage("send", callId, getCurrentUserId());
        SignalPayload payload = new SignalPayload();
        payload.setRemoteId("__ice_candidate");
        payload.setSessionDescription(des);
        message.setToId(payload.toString());
        String offerPayload = message.toString();
        signalingClient.send(offerPayload);
    }

    /**
     * Each local candidate goes out as its own "candidate" message. The receiver adds it only when
     * it parses to a non-null candidate.
     */
    public void sendIceCandidate(IceCandidate iceCandidate) {
        Log.e("Call+++++","setIceCandidate: 发送了CallConstant.CANDIDATE消息");
        SignalMessage message   = new SignalMessage("send", callId, getCurrentUserId());
        SignalPayload payload   = new SignalPayload();
        payload.setRemoteId("candidate");
        payload.setIceCandidate(iceCandidate);
        message.setToId(payload.toString());
        signalingClient.send(message.toString());
    }

    /**
     * Observer for the connection. Local ICE candidates are forwarded as they are gathered. From a
     * remote stream, the first video track is drawn on remoteRenderer and the first audio track is
     * kept at gain 5 for the speaker button.
     */
    public PeerCallback createPeerObserver() {
        return new PeerCallback() {
            @Override
            public void onIceCandidate(final IceCandidate iceCandidate) {
                super.onIceCandidate(iceCandidate);
                Log.e("Call+++++","onIceCandidate回调成功，并开始调用setIceCandidate()");
                sendIceCandidate(iceCandidate);

            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                super.onAddStream(mediaStream);
                Log.d("Call+++++", "onAddStream : " + mediaStream.toString());
                List<VideoTrack> videoTracks = mediaStream.videoTracks;
                if (videoTracks != null && videoTracks.size() > 0) {
                    VideoTrack videoTrack = videoTracks.get(0);
                    if (videoTrack != null) {
                        videoTrack.addSink(remoteRenderer);
                    }
                }
                List<AudioTrack> audioTracks = mediaStream.audioTracks;
                if (audioTracks != null && audioTracks.size() > 0) {
                    remoteAudioTrack = audioTracks.get(0);
                    if (remoteAudioTrack != null) {
                        remoteAudioTrack.setVolume(5);
                    }
                }
            }
        };
    }

    /**
     * Ends the call: it releases media and signaling, stops the tone, posts a CallCancelEvent and
     * finishes the activity. After a remote description the code is 104 for audio or 114 for
     * video, with the duration in whole seconds. Otherwise it is 103 or 113, with zero seconds and
     * a canceled message.
     */
    public void hangUp() {
        releaseResources();
        stopDialTone();
        MyApplication.getApp().setLogoutFlag(false);
        if (remoteDescriptionReceived) {
            if (isOnlyAudio) {
                // The cast applies to the millisecond difference before the division, so 65,400 ms
                // becomes 65 seconds. callStartMillis is reset when the remote session description
                // arrives, so ringing time is not counted.
                EventBus.getDefault().post(new CallCancelEvent(104, (int) (System.currentTimeMillis() - callStartMillis) / 1000, friendUserId, InternationalizationHelper.getString("JXSip_finished") + " " + InternationalizationHelper.getString("JX_VoiceChat") + "," + InternationalizationHelper.getString("JXSip_timeLenth") + ":" + callDuration));
            } else {
                // Same seconds formula as the audio branch, with the chronometer text alone as the
                // message.
                EventBus.getDefault().post(new CallCancelEvent(114, (int) (System.currentTimeMillis() - callStartMillis) / 1000, friendUserId, callDuration));
            }
        } else {
            if (isOnlyAudio) {
                EventBus.getDefault().post(new CallCancelEvent(103, 0, friendUserId, InternationalizationHelper.getString("JXSip_Canceled") + " " + InternationalizationHelper.getString("JX_VoiceChat")));
            } else {
                EventBus.getDefault().post(new CallCancelEvent(113, 0, friendUserId, InternationalizationHelper.getString("JXSip_Canceled") + " " + InternationalizationHelper.getString("JX_VideoChat")));
            }
        }
        finish();
    }

    /**
     * The reflective check returns true below Android 6 or when the lookup fails. canDrawOverlays
     * is therefore checked again directly, and if it is false nothing happens. Without permission,
     * the system overlay settings page opens instead.
     */
    private void onShrinkClicked() {
        if (hasOverlayPermission(this)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
                startFloatingWindow();
            }
        } else {
            requestOverlayPermission();
        }
    }

    /**
     * Calls Settings.canDrawOverlays through reflection on Android 6 and later. Any exception is
     * logged and leaves the result true.
     */
    private boolean hasOverlayPermission(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Class c = Settings.class;
                Method m = c.getDeclaredMethod("canDrawOverlays", Context.class);
                result = (Boolean) m.invoke(null, context);
            } catch (Exception e) {
                Log.e("Call+++++", Log.getStackTraceString(e));
            }
        }
        return result;
    }

    private void requestOverlayPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The package URI opens this app's own overlay setting rather than the full list.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 2);
    }

    /**
     * Hands the running call to FloatingWindowService with the chronometer base and the call
     * flags. toFloatingWindow makes onDestroy skip releaseResources, so the peer connection, the
     * socket and the media stay alive after finish.
     */
    private void startFloatingWindow() {
        Intent intent = new Intent(this, FloatingWindowService.class);
        intent.putExtra("time", timeView.getBase());
        intent.putExtra("friend_user_id", friendUserId);
        intent.putExtra("is_only_audio", isOnlyAudio);
        intent.putExtra("is_send", isSender);
        startService(intent);
        toFloatingWindow = true;
        finish();
    }

    /**
     * Closes the peer connection and the signaling socket, then releases the renderers, the
     * camera, the texture helper, the factory and the EGL context. Every step is guarded for
     * objects that were never created, such as the video parts
     * of an audio call.
     */
    private void releaseResources() {
        // Reset even on repeat calls, because it comes before the released check.
        MyApplication.getApp().setLogoutFlag(false);
        if (released) {
            return;
        }
        released = true;
        // The connection and the socket are closed first, which stops media and signaling before
        // the objects they use are released.
        if (peerConnection != null) {
            peerConnection.close();
        }
        if (signalingClient != null) {
            signalingClient.close();
        }
        if (localRenderer != null) {
            localRenderer.release();
        }
        if (remoteRenderer != null) {
            remoteRenderer.release();
        }
        // If releaseVideo already ran, cameraCapturer is null and this step is skipped.
        if (cameraCapturer != null) {
            try {
                cameraCapturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        // The factory is disposed after the connection is closed, and the EGL context is released
        // last because the renderers and the codec factories were built on it.
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }

    /**
     * Reads the call parameters. isOnlyAudio defaults to true when its extra is missing, and
     * isSender defaults to false.
     */
    public void readIntentExtras() {
        baseTime = getIntent().getLongExtra("time", 0);
        friendUserId = getIntent().getStringExtra("friend_user_id");
        isOnlyAudio = getIntent().getBooleanExtra("is_only_audio", true);
        isSender = getIntent().getBooleanExtra("is_send", false);
        friend = FriendDao.getInstance().getFriend(getCurrentUserId(), friendUserId);
        comeBig = getIntent().getBooleanExtra("come_big", false);
        callStartMillis = System.currentTimeMillis();
        if (isSender) {
            // Example: user A calls B. A builds "A" followed by "B". On B's side friendUserId is
            // A, so B builds the same "AB", and both register with one id.
            callId = getCurrentUserId() + friendUserId;
        } else {
            callId = friendUserId + getCurrentUserId();
        }
    }

    /**
     * Shows the chronometer and the shrink button and starts counting. The "%s" format shows only
     * the elapsed time, for example 01:05.
     */
    public void startTimer() {
        timeView.setVisibility(View.VISIBLE);
        shrinkView.setVisibility(View.VISIBLE);
        // A zero base means a fresh count from now. Otherwise counting resumes from the stored
        // base, taken from the "time" extra or saved before a switch to audio.
        if (baseTime == 0) {
            timeView.setBase(SystemClock.elapsedRealtime());
        } else {
            timeView.setBase(baseTime);
        }
        timeView.setFormat("%s");
        timeView.start();
    }

    /**
     * The first run is posted with no delay, so elapsedSeconds becomes 1 at once, and each later
     * run comes one second after the previous one.
     */
    private void scheduleCallTimeout() {
        timeoutTask = new CallTimeoutTask();
        messageHandler.postDelayed(timeoutTask, 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(IntValueHolder message) {
        if (message.value == 666) {
            releaseResources();
            stopDialTone();
            finish();
            MyApplication.getApp().setLogoutFlag(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getApp().finishActivity(BaseWebRtcActivity.class.getSimpleName());
        // A screen closed otherwise than into the floating window, as by the back key, releases
        // the call's media and signaling, unless a hang-up did so already.
        if (!toFloatingWindow) {
            // The released flag keeps this from freeing anything a second time after hangUp.
            releaseResources();
        }
        // The check avoids unregistering twice if the activity was never registered or was already
        // unregistered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    // Hangs up an outgoing call that has not been answered within 90 seconds.
    private class CallTimeoutTask implements Runnable {
        @Override
        public void run() {
            // Trace: runs at 0, 1, 2 seconds and so on raise the count to 1, 2, 3. The 90th run,
            // about 89 seconds after scheduling, calls hangUp instead of posting itself again.
            elapsedSeconds++;
            if (elapsedSeconds >= 90) {
                messageHandler.removeMessages(0);
                hangUp();
            } else {
                messageHandler.postDelayed(this, 1000);
            }
        }
    }
}
