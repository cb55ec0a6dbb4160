/*
 * Runs the screen for a single SIP audio or video call, driven by the NgnAVSession whose id
 * arrives in the launching intent. Invite and media-plugin broadcasts reach handleInviteEvent and
 * handleMediaPluginEvent, which read the session state and swap one of several views (trying,
 * in-call audio, in-call video, proximity, terminated) into contentLayout; currentView records
 * which one is shown so repeated loads can be skipped. A duration task refreshes the elapsed time
 * each second, and a blank-packet task sends a few packets after the call connects. Hang-up paths
 * post EventBus events carrying a code and the call length in seconds, while subscriber methods
 * keep the member-id lists used to invite people into a multi-person video call. Static fields
 * such as inCallActive, currentObjId, tryingVisible and lastDurationText carry call state beyond
 * this instance.
 */
package com.britevio.eccalc.ichat.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.MucRoom;
import com.britevio.eccalc.ichat.bean.message.MucRoomMember;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.permission.PermissionRequester;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.util.RingerModeManager;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.GroupMemberPopup;
import com.britevio.eccalc.ichat.view.LoadingAlertDialog;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.events.NgnMediaPluginEventArgs;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.model.NgnContact;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnGraphicsUtils;
import org.doubango.ngn.utils.NgnStringUtils;
import org.doubango.ngn.utils.NgnTimer;
import org.doubango.ngn.utils.NgnUriUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/* 视频 语音 聊天界面 */
public class AVActivityForPersonal extends Activity implements View.OnClickListener, PermissionRequester.PermissionCallback {
    /**
     * Elapsed milliseconds are wrapped in a Date and printed as minutes and seconds; the UTC zone
     * keeps the local offset out of the result, so 65000 ms shows as 01:05. Because the pattern
     * has no hour field, 3725000 ms shows as 02:05.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    static {
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Delay in milliseconds between runs of blankPacketTask once the call connects.
     */
    private static final int BLANK_PACKET_INTERVAL = 250;
    /**
     * blankPacketTask pushes at most this many packets and cancels itself on the next run.
     */
    private static final int MAX_RESENT_COUNT = 3;
    /**
     * Static, so every instance shares it; onCreate resets it to 0, and so do
     * cancelBlankPacketTimer and blankPacketTask when it cancels.
     */
    private static int resendCount = 0;
    /**
     * onCreate sets it to -1, so the first compensated rotation always differs from it and is
     * applied by setCamRotation.
     */
    private static int camRotation;
    /**
     * Chooses between the localized terminate title and null when the TERMINATED state is handled;
     * showTerminated turns null into the same localized string.
     */
    private static boolean useDefaultTerminateTitle = true;// 是否使用默认标题
    /**
     * Set true only when an outgoing audio call reaches its third INCALL-state event; cleared in
     * onDestroy and by hangUpCall when no session exists.
     */
    public static boolean inCallActive = false;
    /**
     * Copied from the "objid" extra in onCreate and sent out in UserIdEvent and ResultEvent from
     * the video view.
     */
    public static String currentObjId = null;
    /**
     * Set true whenever loadTryingView runs and reset to false in onDestroy.
     */
    public static boolean tryingVisible = false;// 刚呼叫或来电时控制是否可见
    private ProximitySensorListener proxListener;
    private PowerManager.WakeLock wakeLock;
    private OrientationEventListener orientationListener;
    /**
     * Voice-call stream volume captured by enableSpeaker and written back by disableSpeaker.
     */
    private static int savedStreamVolume = 0;
    private AlertDialog transferDialog;
    /**
     * Taken from NgnEngine in the constructor; used here only for its sound service to start and
     * stop ring and ringback tones.
     */
    private final NgnEngine engine;
    private boolean sendDeviceInfo;
    /**
     * Last Configuration orientation reported through a device-info message; -1 makes the first
     * portrait or landscape reading always differ and be sent.
     */
    private int lastOrientation;
    private String number, objId;
    private boolean speakerOn;
    private String roomId;
    private boolean isVideoCall, isAudioConference;
    private BroadcastReceiver callReceiver;
    private String remoteName, sessionId;
    private Bitmap remotePhoto;
    /**
     * transferSession holds the session announced by a REMOTE_TRANSFER_INPROGESS event for another
     * session id; REMOTE_TRANSFER_COMPLETED makes it the active session.
     */
    private NgnAVSession session, transferSession;
    private int counter = 0;
    private FrameLayout localVideoLayout, remoteVideoLayout;
    private LayoutInflater inflater;
    private RelativeLayout contentLayout;
    // Views
    private View termWaitView;// hangup waiting
    private View tryingView;
    private View inCallAudioView; // 语音通话界面
    private View inCallVideoView; // 视频
    private View proxSensorView;
    private TextView infoText;
    private TextView durationText;
    public static String lastDurationText = null;
    /**
     * durationTimer runs durationTask every 1000 ms, ringTimer is only cancelled in onDestroy, and
     * blankPacketTimer runs blankPacketTask every BLANK_PACKET_INTERVAL ms.
     */
    private NgnTimer durationTimer = null;
    private NgnTimer ringTimer = null;
    private NgnTimer blankPacketTimer = null;
    private Timer timer = new Timer();
    private String hashTag = Integer.toHexString(hashCode()) + "@";
    private Friend friend;

    /**
     * Read from the "ismuchatvideo" extra; when true the video view shows the invite button,
     * hang-up posts ResultEvent rather than CallCancelEvent, and the local preview is not placed
     * on top.
     */
    private Boolean isMuchatVideo = false;// 是否是多人视频，默认为假
    private ImageView muteIcon;
    ImageView turnToBigIcon;
    private TextView muteLabel;
    /**
     * When true, loadInCallAudioView hides both calling layouts and toggleSpeakerOrOverlay does
     * nothing.
     */
    private boolean overlayShown;
    /**
     * Stamped when the session reaches INCALL; endMillis is stamped when it terminates.
     */
    private long ringStartMillis;
    private long endMillis;
    private LinearLayout pickHangLayout;
    /**
     * Found in the audio in-call view; the INCALL branch shows or hides them depending on
     * direction and audioCallCount.
     */
    private RelativeLayout hujiaoLayout1,hujiaoLayout2;
    private RingerModeManager voiceController;
    private Boolean isConference = false;
    /**
     * Read from the "big" extra; the value "comebig" makes onCreate open the audio in-call view
     * directly instead of choosing a view from the session state.
     */
    public String bigFlag = null;
    View remoteView;

    /**
     * Set to the current time on a STOP_XUANRAN media event and zeroed when the call terminates.
     */
    private long lastStopTime;
    /**
     * Starts true; handleMediaState sets it false when it sees the session in INCOMING, which
     * changes how the INCALL branch treats audio calls.
     */
    private boolean isOutgoing = true;
    /**
     * Copied from the session start time by durationTask and passed as the "time" extra by
     * startFloatingWindowService.
     */
    private long startTime;

    private ViewState currentView;

    /**
     * Names the view now in contentLayout; the load methods compare against it to avoid rebuilding
     * the view already shown.
     */
    private enum ViewState{
        ViewNone,ViewTrying, ViewInCall, ViewProxSensor,ViewTermwait;
    }

    /**
     * Timers and the engine are created here, before onCreate, so every lifecycle method can
     * cancel the timers without null checks; ViewNone lets the first load of any view go through.
     */
    public AVActivityForPersonal(){
        Log.e("AVCall", "AVActivityForPersonal");
        currentView = ViewState.ViewNone;
        durationTimer = new NgnTimer();
        ringTimer = new NgnTimer();
        blankPacketTimer = new NgnTimer();
        engine = NgnEngine.getInstance();
    }

    /**
     * Order matters: EventBus registration and the intent extras come first, then the session is
     * looked up and the activity finishes at once if it is missing, and only then are the name,
     * media type, receiver, orientation listener and first view set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_av);
        // Registered before any early finish, so the unregister in onDestroy always has a matching
        // registration.
        EventBus.getDefault().register(this);

        voiceController = new RingerModeManager(this);
        // muted starts false, so the mute controls begin in agreement with the unmuted session.
        muted = false;

        // Must run before currentObjId is copied and before isConference is tested below, since
        // both come from these extras.
        loadIntentExtras();

        currentObjId = objId;
        progressDialog = new LoadingAlertDialog(this);
        permissionManager = new PermissionRequester(this, this);
        // The runtime permission request uses request code 0; all its callbacks below are empty,
        // so the call flow goes on whether or not permission is granted.
        if (permissionManager.isRuntimePermissionRequired()) {
            permissionManager.requestVideoChatPermission(0);
        }
        // A conference reads its audio flag and session id from the extras bundle and has no
        // Friend, so the views fall back to BackSipActivity's remote name and id.
        if (isConference) {
            Bundle bundle = this.getIntent().getExtras();
            isAudioConference = bundle.getBoolean("is_audio_conference");
            sessionId = bundle.getString("id");
            Log.e("AVCall", "进入了语音会议");
            friend = null;
        } else {
            Log.e("AVCall", "进入了语音/视频聊天");
            sessionId = this.getIntent().getStringExtra("id");
            friend = (Friend) this.getIntent().getSerializableExtra("user_object");
        }
        // With no id the activity finishes before touching a session; onDestroy then skips decRef
        // because session is still null.
        if (NgnStringUtils.isNullOrEmpty(sessionId)) {
            Log.e("AVCall", "Invalid audio/video session");
            finish();
            return;
        }
        // An id that does not parse becomes -1; whenever getSession finds no session the activity
        // finishes.
        final long sessId = NgnStringUtils.parseLong(sessionId, -1);
        session = NgnAVSession.getSession(sessId);
        if (session == null) {
            finish();
            return;
        }
        // incRef pairs with the decRef in onDestroy; setContext hands the session this activity.
        session.incRef();
        session.setContext(this);

        // Ui
        final NgnContact remoteContact = CallEngine.getSharedEngine().getContactService().getContactByUri(session.getRemotePartyUri());
        if (remoteContact != null) {
            remoteName = remoteContact.getDisplayName();
            remotePhoto = remoteContact.getPhoto();
            if (remotePhoto != null) {
                // The contact photo is scaled to 128 by 128 in device-independent size, converted
                // to pixels.
                remotePhoto = NgnGraphicsUtils.getResizedBitmap(remotePhoto, NgnGraphicsUtils.getSizeInPixel(128), NgnGraphicsUtils.getSizeInPixel(128));
            }
        } else {
            remoteName = NgnUriUtils.getDisplayName(session.getRemotePartyUri());
        }
        // Falls back to "Unknown" when neither the contact nor the URI yields a name.
        if (NgnStringUtils.isNullOrEmpty(remoteName)) {
            remoteName = "Unknown";
        }
        // remoteName always ends as the logged-in user's nickname, whatever the lookup above
        // found.
        remoteName=MyApplication.getApp().getLoginUser().getNickName();
        Log.e("AVCall", "type00:" + session.getMediaType());
        // Any media type other than Audio counts as video here; STARTED_OK and MEDIA_UPDATED later
        // recompute it from an explicit check for AudioVideo or Video.
        isVideoCall = (session.getMediaType() == NgnMediaType.Audio) ? false : true;
        // Device-info messages are only sent when this configuration entry is true; it defaults to
        // false.
        sendDeviceInfo = CallEngine.getSharedEngine().getConfigurationService().getBoolean(NgnConfigurationEntry.GENERAL_SEND_DEVICE_INFO, false);
        // Static state is reset on each creation so a previous call's retry count and rotation do
        // not carry over.
        resendCount = 0;
        camRotation = -1;
        lastOrientation = -1;
        inflater = LayoutInflater.from(this);
        // The receiver stays registered until onDestroy, so invite and media events can change the
        // view for as long as the activity exists.
        registerCallReceiver();

        // Create orientation listener
        if (isVideoCall) {
            // Built only for video calls; onResume enables it and onPause disables it, each only
            // if the device can detect orientation.
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Only readings within 15 degrees of 0, 90, 180 or 270 re-rotate the camera.
                    // For example, 80 passes and 60 is ignored. ORIENTATION_UNKNOWN (-1) also
                    // satisfies orientation < 15.
                    if (orientation > 345 || orientation < 15 || (orientation > 75 && orientation < 105) || (orientation > 165 && orientation < 195) || (orientation > 255 && orientation < 285)) {
                        try {
                            // compensCamRotation gives the rotation the camera needs; it is
                            // applied only when it changes, so steady readings do not repeat
                            // setRotation.
                            int newRotation = session.compensCamRotation(true);
                            if (newRotation != camRotation) {
                                setCamRotation(newRotation);

                                // A device-info SIP INFO is sent only when the configuration
                                // orientation changes, e.g. portrait to landscape; the language
                                // line is a fixed string.
                                if (sendDeviceInfo && session != null) {
                                    Configuration conf = getResources().getConfiguration();
                                    if (conf.orientation != lastOrientation) {
                                        lastOrientation = conf.orientation;
                                        switch (lastOrientation) {
                                            case Configuration.ORIENTATION_PORTRAIT:
                                                session.sendInfo("orientation:portrait\r\n" + "lang:fr-FR\r\n", "doubango/device-info");
                                                break;
                                            case Configuration.ORIENTATION_LANDSCAPE:
                                                session.sendInfo("orientation:landscape\r\n" + "lang:fr-FR\r\n", "doubango/device-info");
                                                break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            orientationListener.canDetectOrientation();
        }
        contentLayout = (RelativeLayout) findViewById(R.id.screen_av_relativeLayout);
        // Only the value "comebig" loads a view here; any other non-null value leaves
        // contentLayout empty until an event arrives.
        if(bigFlag!=null){
            if(bigFlag.equals("comebig")) {
                Log.e("juju", "loadincallvoice888");
                loadInCallAudioView();
            }
        }else{
            // Picks the first view from the session's current state.
            handleMediaState();
        }

        // Volume keys now change the voice-call stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * Reads every extra this screen uses apart from the session id and Friend, which onCreate
     * reads depending on isConference.
     */
    private void loadIntentExtras() {
        Intent kirinIntent = getIntent();
        isConference = kirinIntent.getBooleanExtra("is_audio_conference", false);
        roomId = kirinIntent.getStringExtra("roomid");
        number = kirinIntent.getStringExtra("number");
        objId = kirinIntent.getStringExtra("objid");
        bigFlag=kirinIntent.getStringExtra("big");
        isMuchatVideo=kirinIntent.getBooleanExtra("ismuchatvideo",false);
    }

    /**
     * Routes the two SDK broadcast actions to their handlers; the filter lists only these two, so
     * onReceive sees no other action.
     */
    private void registerCallReceiver() {
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("iction", intent.getAction() + "");
                final String action = intent.getAction();
                if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {// 正在拨打电话
                    handleInviteEvent(intent);
                } else if (NgnMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT.equals(action)) {// 通话中
                    handleMediaPluginEvent(intent);
                }
            }
        };
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intentFilter.addAction(NgnMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT);
        registerReceiver(callReceiver, intentFilter);
    }

    /**
     * Handles the three audio-view widgets that loadInCallAudioView registers with this activity
     * as their listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.jingyongshengyin:
                toggleMute(muteLabel, muteIcon);
                break;
            case R.id.turn_to_big:
                toggleSpeakerOrOverlay();
                break;

            case R.id.view_call_incall_audio_imageButton_hang:// 语音通话界面的挂断图标
                hangUpAndReport();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key still goes to super afterwards, so volume keys keep their normal effect on the
        // stream chosen in onCreate.
        if (KeyEvent.KEYCODE_VOLUME_DOWN != keyCode && KeyEvent.KEYCODE_VOLUME_UP != keyCode) {
            // Any key other than volume up/down hangs up the call
            hangUpCall();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The wake lock is created and acquired only while wakeLock is null; its flags keep the screen
     * bright, turn the screen on when acquired and keep it lit briefly after release.
     */
    @Override
    protected void onStart() {
        super.onStart();
        final PowerManager pMgr = ImsApplication.getPowerManager();
        if (pMgr != null && wakeLock == null) {
            wakeLock = pMgr.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "AVActivityForPersonal");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
        // A proximity listener is built only for audio calls and only when ImsApplication does not
        // report a faulty sensor; onResume starts it.
        if (!isVideoCall && proxListener == null) {
            if (!ImsApplication.isBuggyProximitySensor()) {
                proxListener = new ProximitySensorListener(this);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Stops the proximity sensor, releases the wake lock if held and stops orientation tracking
     * while the screen is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (proxListener != null) {
            proxListener.stopProximityListening();
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.disable();
        }
    }

    /**
     * Resumes proximity and orientation tracking and, for a call already connected, restarts the
     * once-a-second duration updates.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (proxListener != null) {
            proxListener.startProximityListening();
        }
        if (session != null && session.getState() == NgnInviteSession.InviteState.INCALL) {
            Log.e("timer", "123456789");
            durationTimer.schedule(durationTask, 0, 1000);
        }
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    /**
     * The receiver is unregistered first so no later broadcast reaches handlers after the timers
     * are cancelled; decRef balances the incRef taken in onCreate.
     */
    @Override
    protected void onDestroy() {
        tryingVisible = false;
        if(callReceiver != null) {
            unregisterReceiver(callReceiver);
            callReceiver = null;
        }
        EventBus.getDefault().unregister(this);
        inCallActive = false;
        durationTimer.cancel();
        durationTimer = null;
        timer.cancel();
        ringTimer.cancel();
        blankPacketTimer.cancel();
        if (session != null) {
            session.decRef();
        }
        super.onDestroy();
    }

    /**
     * Looks up the file path stored in the media DATA column for the given URI; any failure, such
     * as a null cursor or no row, is caught and null is returned.
     */
    protected String getFilePathFromUri(Uri uri) {
        String picturePath = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            picturePath = cursor.getString(column_index);
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return picturePath;
    }

    /**
     * Request 2 is handled whatever the result code, since the outcome is read from
     * Settings.canDrawOverlays; request 1 is handled only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK || requestCode == 2) {
            switch (requestCode) {
                case 1:
                    if (session != null) {
                        // The picked file's path is sent to the remote party of the current
                        // session.
                        String path = getFilePathFromUri(data.getData());
                        ScreenFileTransferView.sendFile(session.getRemotePartyUri(), path);
                    }
                    break;
                case 2://判断是否同意显示在前端
                    if (Settings.canDrawOverlays(this)) {
                        startFloatingWindowService();//开启这个服务类
                    }
                    break;
            }
        }
    }

    /**
     * The static camRotation is updated only when a session exists, so without one it keeps the
     * old value and a later reading retries.
     */
    private void setCamRotation(int newRot) {
        if (session != null) {
            camRotation = newRot;
            session.setRotation(newRot);
        }
    }

    /**
     * Returns the session's own hang-up result; inCallActive is cleared here only when there is no
     * session.
     */
    private boolean hangUpCall() {
        if (session != null) {
            return session.hangUpCall();
        }
        inCallActive = false;
        return false;
    }

    private boolean acceptCall() {
        if (session != null) {
            return session.acceptCall();
        }
        return false;
    }

    /**
     * STARTED_OK recomputes isVideoCall from the session and re-chooses the view; STOP_XUANRAN
     * only records the time; other event types are ignored.
     */
    private void handleMediaPluginEvent(Intent intent) {
        final String action = intent.getAction();
        if (NgnMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT.equals(action)) {
            final NgnMediaPluginEventArgs args = intent.getParcelableExtra(NgnMediaPluginEventArgs.EXTRA_EMBEDDED);
            if (args == null) {
                return;
            }
            switch (args.getEventType()) {
                case STARTED_OK:
                    Log.e("media", "STARTED_OK");
                    isVideoCall = (session.getMediaType() == NgnMediaType.AudioVideo || session.getMediaType() == NgnMediaType.Video) ? true : false;
                    handleMediaState();
                    break;

                case STOP_XUANRAN:
                    lastStopTime = System.currentTimeMillis();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Chooses what to do from the session's state, not the event type; the event type matters only
     * inside the EARLY_MEDIA and INCALL branch.
     */
    private void handleInviteEvent(Intent intent) {
        // check session
        if (session == null) {
            return;
        }
        final String action = intent.getAction();
        if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
            final NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
            if (args == null) {
                return;
            }
            // Events for other session ids are ignored, except that REMOTE_TRANSFER_INPROGESS
            // remembers that session so a later REMOTE_TRANSFER_COMPLETED can switch to it.
            if (args.getSessionId() != session.getId()) {
                if (args.getEventType() == NgnInviteEventTypes.REMOTE_TRANSFER_INPROGESS) {
                    transferSession = NgnAVSession.getSession(args.getSessionId());
                }
                return;
            }
            NgnInviteSession.InviteState callState = session.getState();
            switch (callState) {
                // INCOMING falls through INPROGRESS and REMOTE_RINGING, so all three end in
                // loadTryingView.
                case INCOMING:
                    Log.e("incall", "INCOMING");
                    engine.getSoundService().startRingTone();
                case INPROGRESS:
                    Log.e("incall", "INPROGRESS");
                case REMOTE_RINGING:
                    Log.e("incall", "REMOTE_RINGING");
                    // An incoming call rings locally; outgoing states play the ringback tone
                    // instead.
                    if (callState != NgnInviteSession.InviteState.INCOMING) {
                        engine.getSoundService().startRingBackTone();
                    }
                    loadTryingView();
                    break;
                // EARLY_MEDIA has no break, so it runs the same in-call handling as INCALL.
                case EARLY_MEDIA:
                    Log.e("incall", "EARLY_MEDIA");

                case INCALL:
                    Log.e("incall", "INCALL");
                    inCallReached = true;
                    ringStartMillis = System.currentTimeMillis();
                    engine.getSoundService().stopRingTone();
                    engine.getSoundService().stopRingBackTone();
                    // Each INCALL-state event turns the session speakerphone off and reloads the
                    // in-call view only if another view is showing.
                    session.setSpeakerphoneOn(false);
                    refreshInCallView();
                    if (session != null) {
                        setCamRotation(session.compensCamRotation(true));
                        // Blank packets start at once and repeat every 250 ms; blankPacketTask
                        // stops after three sends, or setLocalVideo stops it when the local camera
                        // starts.
                        blankPacketTimer.schedule(blankPacketTask, 0, BLANK_PACKET_INTERVAL);
                        if (!isVideoCall) {
                            // For outgoing audio, audioCallCount grows with each INCALL-state
                            // event: events 1 and 2 keep the calling title and hide both layouts,
                            // while event 3 and later show the in-call title, mark the call active
                            // and start the duration timer. Incoming audio does this at once.
                            if (isOutgoing) {
                                audioCallCount++;// 语音计数
                                Log.e("incall", "isaudiocall11111");
                                if (audioCallCount <= 2) {
                                    infoText.setText(InternationalizationHelper.getString("JXMeeting_AudioCall_title"));
                                    hujiaoLayout1.setVisibility(View.GONE);
                                    hujiaoLayout2.setVisibility(View.GONE);
                                } else {
                                    inCallActive = true;
                                    hujiaoLayout1.setVisibility(View.VISIBLE);
                                    hujiaoLayout2.setVisibility(View.VISIBLE);
                                    infoText.setText(InternationalizationHelper.getString("JXMeeting_InCallAudioCall_title"));
                                    durationTimer.schedule(durationTask, 0, 1000);
                                }

                            } else {
                                hujiaoLayout1.setVisibility(View.VISIBLE);
                                hujiaoLayout2.setVisibility(View.VISIBLE);
                                infoText.setText(InternationalizationHelper.getString("JXMeeting_InCallAudioCall_title"));
                                durationTimer.schedule(durationTask, 0, 1000);
                            }
                        }
                    }
                    // Audio calls release the screen wake lock once connected; video calls keep
                    // it.
                    if (!isVideoCall) {
                        if (wakeLock != null && wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    }
                    switch (args.getEventType()) {
                        case REMOTE_DEVICE_INFO_CHANGED:
                            Log.d("AVCall", String.format("Remote device info changed: orientation: %s", session.getRemoteDeviceInfo().getOrientation()));
                            break;
                        case MEDIA_UPDATED:
                            // A media renegotiation can change the call type, so the view is
                            // rebuilt to match the new media.
                            isVideoCall = (session.getMediaType() == NgnMediaType.AudioVideo || session.getMediaType() == NgnMediaType.Video) ? true : false;
                            if (isVideoCall) {
                                loadInCallVideoView();
                            } else {
                                loadInCallAudioView();
                            }
                            break;
                        case LOCAL_TRANSFER_TRYING:
                            if (infoText != null) {
                                infoText.setText("Call Transfer: Initiated");
                            }
                            break;
                        case LOCAL_TRANSFER_FAILED:
                            if (infoText != null) {
                                infoText.setText("Call Transfer: Failed");
                            }
                            break;
                        case LOCAL_TRANSFER_ACCEPTED:
                            if (infoText != null) {
                                infoText.setText("Call Transfer: Accepted");
                            }
                            break;
                        case LOCAL_TRANSFER_COMPLETED:
                            if (infoText != null) {
                                infoText.setText("Call Transfer: Completed");
                            }
                            break;
                        case LOCAL_TRANSFER_NOTIFY:
                        case REMOTE_TRANSFER_NOTIFY:
                            if (infoText != null && session != null) {
                                // The SIP code comes from the intent and defaults to 0; a code of
                                // 300 or more resumes a locally held call, so 486 resumes it and
                                // 200 does not.
                                final short sipCode = intent.getShortExtra("sipCode", (short) 0);
                                infoText.setText("Call Transfer: " + sipCode + " " + args.getPhrase());
                                if (sipCode >= 300 && session.isLocalHeld()) {
                                    session.resumeCall();
                                }
                            }
                            break;
                        // Both dialog buttons clear transferDialog before accepting or rejecting,
                        // so a later failure or completion event finds nothing to cancel.
                        case REMOTE_TRANSFER_REQUESTED:// 对方请求转移电话
                            final String SDefRefDisplayName = intent.getStringExtra("referto-uri");
                            if (!NgnStringUtils.isNullOrEmpty(SDefRefDisplayName)) {
                                String displayName = NgnUriUtils.getDisplayName(SDefRefDisplayName);
                                if (!NgnStringUtils.isNullOrEmpty(displayName)) {
                                    transferDialog = CustomDialog.createDialog(this, R.drawable.exit_48, null, "Call Transfer to " + displayName + " requested. Do you accept?", "Yes",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    dialog.cancel();
                                                    transferDialog = null;
                                                    if (session != null) {
                                                        session.acceptCallTransfer();
                                                    }
                                                }
                                            }, "No", new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    dialog.cancel();
                                                    transferDialog = null;
                                                    if (session != null) {
                                                        session.rejectCallTransfer();
                                                    }
                                                }
                                            });
                                    transferDialog.show();
                                }
                            }
                            break;
                        case REMOTE_TRANSFER_FAILED:
                            if (transferDialog != null) {
                                transferDialog.cancel();
                                transferDialog = null;
                            }
                            transferSession = null;
                            break;
                        case REMOTE_TRANSFER_COMPLETED:
                            if (transferDialog != null) {
                                transferDialog.cancel();
                                transferDialog = null;
                            }
                            // The transferred session takes over the old session's context and
                            // becomes the active one, and force rebuilds the in-call view even
                            // though ViewInCall is already shown.
                            if (transferSession != null) {
                                transferSession.setContext(session.getContext());
                                session = transferSession;
                                transferSession = null;
                                loadInCallView(true);
                            }
                            break;
                    }
                    break;

                // TERMINATING falls through to TERMINATED; CallTypeEvent(1) is posted only while
                // MainActivity reports itself visible.
                case TERMINATING:
                    Log.e("incall", "TERMINATING");
                case TERMINATED:
                    Log.e("incall", "TERMINATED");
                    if (MainActivity.isVisible) {
                        EventBus.getDefault().post(new CallTypeEvent(1));
                    }
                    endMillis = System.currentTimeMillis();
                    lastStopTime = 0;
                    try {
                        if (transferDialog != null) {
                            transferDialog.cancel();
                            transferDialog = null;
                        }
                        // Timers and tones stop before the terminated view appears; showTerminated
                        // finishes the activity one second later.
                        durationTask.cancel();
                        blankPacketTimer.cancel();
                        engine.getSoundService().stopRingTone();
                        engine.getSoundService().stopRingBackTone();
                        Log.e("GGgg", "TERMINATED");
                        showTerminated(useDefaultTerminateTitle ? InternationalizationHelper.getString("JXMeeting_VideoCall_Terminatetitle") : null);
                        if (wakeLock != null && wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    } catch (Exception e) {
                        if (transferDialog != null) {
                            transferDialog.cancel();
                            transferDialog = null;
                        }
                        durationTask.cancel();
                        blankPacketTimer.cancel();
                        Log.e("state", "TERMINATED");
                        showTerminated(useDefaultTerminateTitle ? InternationalizationHelper.getString("JXMeeting_VideoCall_Terminatetitle") : null);
                        if (wakeLock != null && wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        session.delete();
                        e.printStackTrace();
                    }
                    break;
                default:
                    Log.e("incall", "default");
                    break;
            }
        }
    }

    /**
     * Chooses a view from the session state; the proximity listener also calls it when the sensor
     * reads far, which puts the state-based view back after the proximity view.
     */
    private void handleMediaState() {
        // Shows the view matching the current call state
        switch (session.getState()) {
            // INCOMING marks the call as not outgoing and then falls through to the trying view
            // like INPROGRESS and REMOTE_RINGING.
            case INCOMING:
                Log.e("media", "INCOMING");
                isOutgoing = false;
            case INPROGRESS:
                Log.e("media", "INPROGRESS");
            case REMOTE_RINGING:
                Log.e("media", "REMOTE_RINGING");
                loadTryingView();
                break;

            case INCALL:
                Log.e("media", "INCALL");
            case EARLY_MEDIA:
                Log.e("media", "EARLY_MEDIA");
                refreshInCallView();
                break;

            // NONE, TERMINATING and TERMINATED stop tones, delete the session and fall through
            // into default; the second showTerminated call only updates the text because the view
            // is already ViewTermwait.
            case NONE:
                Log.e("media", "NONE");
            case TERMINATING:
                Log.e("media", "TERMINATING");
            case TERMINATED:
                Log.e("media", "TERMINATED");
                if (MainActivity.isVisible) {
                    EventBus.getDefault().post(new CallTypeEvent(1));
                }
                engine.getSoundService().stopRingTone();
                engine.getSoundService().stopRingBackTone();
                session.delete();
                showTerminatedView();
            default:
                Log.e("media", "default");
                showTerminatedView();
                break;
        }
    }

    // Loads the TryingView
    private void loadTryingView() {
        tryingVisible = true;
        if (currentView == ViewState.ViewTrying) {
            return;
        }
        Log.d("AVCall", "loadTryingView()");
        if (tryingView == null) {
            tryingView = inflater.inflate(R.layout.view_call_trying, contentLayout, false);
        }
        final ImageView imageViewHang, imageViewPick, imageView;
        final RelativeLayout layout;
        infoText = (TextView) tryingView.findViewById(R.id.view_call_trying_textView_info);
        TextView textViewRemote = (TextView) tryingView.findViewById(R.id.view_call_trying_textView_remote);
        imageViewPick = (ImageView) tryingView.findViewById(R.id.view_call_trying_imageButton_pick);
        TextView jie_ting = (TextView) tryingView.findViewById(R.id.jieting);
        TextView guaduan = (TextView) tryingView.findViewById(R.id.guaduan);
        imageViewHang = (ImageView) tryingView.findViewById(R.id.view_call_trying_imageButton_hang);
        imageView = (ImageView) tryingView.findViewById(R.id.view_call_trying_imageView_avatar);
        layout = (RelativeLayout)tryingView.findViewById(R.id.tryingincallhujiaohang);
        ImageButton tryinghujiaoButton=(ImageButton) tryingView.findViewById(R.id.tryingincallhujiaohang_button);
        jie_ting.setText(InternationalizationHelper.getString("JXMeeting_Accept"));
        guaduan.setText(InternationalizationHelper.getString("JXMeeting_Hangup"));
        if (isVideoCall) {
            textViewRemote.setVisibility(View.GONE);
        } else {
            textViewRemote.setVisibility(View.VISIBLE);
        }
        // The outgoing cancel button posts CallCancelEvent code 113 for video or 103 for voice
        // with 0 seconds, only for a one-to-one call with a known friend, then hangs up and
        // finishes.
        tryinghujiaoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isVideoCall) {
                    if(!isMuchatVideo&&friend!=null){
                        CallCancelEvent callCancelEvent = new CallCancelEvent(113, 0, friend.getUserId(),
                                InternationalizationHelper.getString("JXSip_Canceled") + " "+InternationalizationHelper.getString("JX_VideoChat"));
                        EventBus.getDefault().post(callCancelEvent);
                    }
                }else {
                    if(!isMuchatVideo&&friend!=null){
                        CallCancelEvent callCancelEvent = new CallCancelEvent(103, 0, friend.getUserId(),
                                InternationalizationHelper.getString("JXSip_Canceled") + " "+InternationalizationHelper.getString("JX_VoiceChat"));
                        EventBus.getDefault().post(callCancelEvent);
                    }
                }
                hangUpCall();
                finish();
            }
        });
        // Accepting only answers the session; the view changes later when the INCALL broadcast
        // arrives.
        imageViewPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptCall();
            }
        });
        imageViewHang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (viewType) {
                    case 1:
                        break;
                    case 2:
                        break;
                }
                if(isVideoCall) {
                    if(!isMuchatVideo&&friend!=null){
                        CallCancelEvent callCancelEvent = new CallCancelEvent(113, 0, friend.getUserId(),
                                InternationalizationHelper.getString("JXSip_Canceled") + " "+InternationalizationHelper.getString("JX_VideoChat"));
                        EventBus.getDefault().post(callCancelEvent);
                    }
                }else {
                    if(!isMuchatVideo&&friend!=null){
                        CallCancelEvent callCancelEvent = new CallCancelEvent(103, 0, friend.getUserId(),
                                InternationalizationHelper.getString("JXSip_Canceled") + " "+InternationalizationHelper.getString("JX_VoiceChat"));
                        EventBus.getDefault().post(callCancelEvent);
                    }
                }
                hangUpCall();
                finish();
            }
        });
        // Conferences hide the remote name and avatar; otherwise the friend's details are used, or
        // BackSipActivity's static name and id when there is no friend.
        if (isAudioConference) {
            textViewRemote.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        } else {
            if (friend != null) {
                textViewRemote.setText(friend.getNickName());
                ImageLoader.getInstance().displayAvatar(friend.getUserId(), imageView, true);
            } else {
                textViewRemote.setText(BackSipActivity.remoteNickName);
                ImageLoader.getInstance().displayAvatar(BackSipActivity.remoteUserId, imageView, true);
            }
        }

        contentLayout.removeAllViews();
        contentLayout.addView(tryingView);
        currentView = ViewState.ViewTrying;

        // INCOMING keeps the accept and hang-up buttons with the incoming title; every other state
        // falls to default, which shows the calling title, hides those buttons and their labels,
        // and shows the outgoing cancel layout.
        switch (session.getState()) {
            case INCOMING:
                infoText.setText(InternationalizationHelper.getString("JXMeeting_IncomeAudioCall_title"));
                break;
            case INPROGRESS:
            case REMOTE_RINGING:
                Log.e("ringdong", "loadTryingView");
            default:
                infoText.setText(InternationalizationHelper.getString("JXMeeting_AudioCall_title"));
                Log.e("state", session.getState() + "11111");
                imageViewPick.setVisibility(View.GONE);
                jie_ting.setVisibility(View.GONE);
                guaduan.setVisibility(View.GONE);
                imageViewHang.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Switches the audio mode to in-call and saves the current voice-call volume, then turns the
     * speaker on at maximum volume only if it was off; e.g. saved 3 of max 5 becomes 5. The saved
     * value is overwritten on every call, even when the speaker was already on.
     */
    public void enableSpeaker() {
        try {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audio.setMode(AudioManager.MODE_IN_CALL);
            savedStreamVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            if (!audio.isSpeakerphoneOn()) {
                audio.setSpeakerphoneOn(true);
                audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the speaker off and restores the volume saved by enableSpeaker, but only when the
     * speaker is currently on.
     */
    public void disableSpeaker() {
        try {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audio != null && audio.isSpeakerphoneOn()) {
                audio.setSpeakerphoneOn(false);
                audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedStreamVolume, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the audio and video mute controls, so a mute set in one view is seen by the other.
     */
    private boolean muted = false;
    private boolean inCallReached, inCallAudioShown = false;
    /**
     * 1 after the audio in-call view loads and 2 after the video view loads.
     */
    private int viewType = 0;

    /**
     * Inflated once, but the widget fields such as infoText, durationText, muteIcon and the
     * calling layouts are re-found on every load so the INCALL handling and the timers reach the
     * view on screen.
     */
    private void loadInCallAudioView() {
        inCallAudioShown = true;
        viewType = 1;
        Log.d("AVCall", "loadInCallAudioView()");
        if (inCallAudioView == null) {
            inCallAudioView = inflater.inflate(R.layout.view_call_incall_audio_02, contentLayout, false);
        }
        infoText = (TextView) inCallAudioView.findViewById(R.id.view_call_incall_audio_textView_info);
        infoText.setText(InternationalizationHelper.getString("JXMeeting_InCallAudioCall_title"));
        TextView textViewRemote = (TextView) inCallAudioView.findViewById(R.id.view_call_incall_audio_textView_remote);
        ImageView imageViewHang = (ImageView) inCallAudioView.findViewById(R.id.view_call_incall_audio_imageButton_hang);
        ImageView imageView = (ImageView) inCallAudioView.findViewById(R.id.view_call_incall_audio_imageView_avatar);
        ImageView speakerIcon = (ImageView) inCallAudioView.findViewById(R.id.call_speaker);
        muteIcon = (ImageView) inCallAudioView.findViewById(R.id.jingyongshengyin);// 关闭
        // 喇叭声音的图标
        muteLabel = (TextView) inCallAudioView.findViewById(R.id.jingyingvoice);
        turnToBigIcon = (ImageView) inCallAudioView.findViewById(R.id.turn_to_big);
        pickHangLayout = (LinearLayout) inCallAudioView.findViewById(R.id.view_call_trying_linearLayout_pick_or_hang);
        hujiaoLayout1 = (RelativeLayout) inCallAudioView.findViewById(R.id.hujiaojiemian_01);
        hujiaoLayout2 = (RelativeLayout) inCallAudioView.findViewById(R.id.hujiaojiemian_02);
        final TextView speakerLabel = (TextView) inCallAudioView.findViewById(R.id.miantivoice);
        pickHangLayout = (LinearLayout) inCallAudioView.findViewById(R.id.view_call_trying_linearLayout_pick_or_hang);
        durationText = (TextView) inCallAudioView.findViewById(R.id.view_call_incall_audio_textView_duration);

        TextView guaduan = (TextView) inCallAudioView.findViewById(R.id.gd);
        guaduan.setText(InternationalizationHelper.getString("JXMeeting_Hangup"));
        // These two buttons and muteIcon report to this activity's onClick, which dispatches on
        // their ids.
        turnToBigIcon.setOnClickListener(this);
        imageViewHang.setOnClickListener(this);
        speakerLabel.setText(InternationalizationHelper.getString("JXMeeting_Speaker"));
        if (overlayShown) {
            hujiaoLayout1.setVisibility(View.GONE);
            hujiaoLayout2.setVisibility(View.GONE);
        }
        // speakerOn is shared with the video view's speaker button, so both toggles flip the same
        // flag.
        speakerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speakerOn) {
                    disableSpeaker();
                    speakerLabel.setText(InternationalizationHelper.getString("JXMeeting_Speaker"));
                    speakerIcon.setImageResource(R.drawable.call_speaker_nor);
                } else {
                    enableSpeaker();
                    speakerLabel.setText(InternationalizationHelper.getString("JXMeeting_SpeakerClose"));
                    speakerIcon.setImageResource(R.drawable.call_speaker_pre);
                }
                speakerOn = !speakerOn;
            }
        });
        // The mute label and icon are set to the unmuted look on each load.
        muteLabel.setText(InternationalizationHelper.getString("JXMeeting_Mute"));
        muteIcon.setBackgroundResource(R.drawable.voice_on);
        muteIcon.setOnClickListener(this);

        if (isAudioConference) {
            textViewRemote.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        } else {
            if (friend != null) {
                textViewRemote.setText(friend.getNickName());
                ImageLoader.getInstance().displayAvatar(friend.getUserId(), imageView, true);
            } else {
                textViewRemote.setText(BackSipActivity.remoteNickName);
                ImageLoader.getInstance().displayAvatar(BackSipActivity.remoteUserId, imageView, true);
            }
        }

        ImageView imageViewSecure = (ImageView) inCallAudioView.findViewById(R.id.view_call_incall_audio_imageView_secure);
        // The secure icon is visible only while the session reports itself secure; INVISIBLE keeps
        // its space in the layout.
        imageViewSecure.setVisibility(session.isSecure() ? View.VISIBLE : View.INVISIBLE);
        contentLayout.removeAllViews();
        contentLayout.addView(inCallAudioView);
        currentView = ViewState.ViewInCall;
    }

    /**
     * Counts INCALL-state events for outgoing audio calls; its value decides when the in-call
     * title and timer appear.
     */
    private int audioCallCount;

    /**
     * The audio and video views both mute the session and share the muted flag.
     */
    private void toggleMute(TextView muteLabel, ImageView muteIcon) {

        {
            if (muted) {
                muteLabel.setText(InternationalizationHelper.getString("JXMeeting_Mute"));
                session.setOnMute(false);// 关闭静音
                muteIcon.setBackgroundResource(R.drawable.voice_on);
            } else {
                muteLabel.setText(InternationalizationHelper.getString("JXMeeting_MuteCancel"));// 取消静音
                session.setOnMute(true);
                muteIcon.setBackgroundResource(R.drawable.voice_off);
            }
            muted = !muted;
        }
    }

    /**
     * Before the call connects it posts code 103 with 0 seconds; once INCALL it posts code 104
     * with the elapsed seconds, e.g. 95400 ms gives 95. The int cast applies to the millisecond
     * difference before dividing by 1000.
     */
    private void hangUpAndReport(){
        if (session != null) {
            if (session.getState() != NgnInviteSession.InviteState.INCALL) {
                if(!isMuchatVideo&&friend!=null){
                    CallCancelEvent callCancelEvent = new CallCancelEvent(103, 0, friend.getUserId(),
                            InternationalizationHelper.getString("JXSip_Canceled") + " " + InternationalizationHelper.getString("JX_VoiceChat"));
                    EventBus.getDefault().post(callCancelEvent);
                }
            }else {
                if(!isMuchatVideo&&friend!=null){
                    CallCancelEvent callCancelEvent = new CallCancelEvent(104,(int)(System.currentTimeMillis()-session.getStartTime())/1000, friend.getUserId(),
                            InternationalizationHelper.getString("JXSip_finished") + " "+InternationalizationHelper.getString("JX_VoiceChat")+","+ InternationalizationHelper.getString("JXSip_timeLenth")+":" +(System.currentTimeMillis()-session.getStartTime())/1000+InternationalizationHelper.getString("JX_second"));
                    EventBus.getDefault().post(callCancelEvent);
                }
            }
        }
        hangUpCall();
        finish();
    }

    /**
     * If overlays are already allowed, the floating window service starts and the activity
     * finishes; otherwise the overlay settings screen opens and its result comes back as request
     * 2.
     */
    private void toggleSpeakerOrOverlay() {
        {
            if (!overlayShown) {
                if (canDrawOverlays(this)) {
                    if (Settings.canDrawOverlays(this)) {
                        startFloatingWindowService();//开启这个服务类
                    }
                } else {
                    requestOverlayPermission();
                }
            }
        }
    }

    /**
     * On API 23 and up, calls Settings.canDrawOverlays through reflection; below that, or if the
     * reflective call fails, the result stays true.
     */
    private boolean canDrawOverlays(Context context) {
        Boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Class clazz = Settings.class;
                Method canDrawOverlays = clazz.getDeclaredMethod("canDrawOverlays", Context.class);
                result = (Boolean) canDrawOverlays.invoke(null, context);
            } catch (Exception e) {
                Log.e("AVActivityForPersonal", Log.getStackTraceString(e));
            }
        }
        return result;
    }

    /**
     * Opens the system overlay-permission screen for this package; onActivityResult handles
     * request code 2.
     */
    private void requestOverlayPermission() {
        //若未授权则请求权限
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);//注意这个是ACTION_MANAGE_OVERLAY_PERMISSION常量
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 2);
    }

    /**
     * Passes the call start time captured by durationTask as the "time" extra, then finishes this
     * screen.
     */
    private void startFloatingWindowService(){
        Intent intent = new Intent(getApplicationContext(), ChuangKouService.class);//启动服务
        intent.putExtra("time",startTime);
        startService(intent);
        finish();
    }

    Button inviteButton;
    LoadingAlertDialog progressDialog;

    /**
     * The view and its speaker and invite listeners are built only the first time; later loads
     * only re-attach the view, restart the previews and re-bind hang-up and mute.
     */
    private void loadInCallVideoView() {
        Log.d("AVCall", "loadInCallVideoView()");
        viewType = 2;
        if (inCallVideoView == null) {
            inCallVideoView = inflater.inflate(R.layout.view_call_incall_video, contentLayout, false);
            localVideoLayout = (FrameLayout) inCallVideoView.findViewById(R.id.view_call_incall_video_FrameLayout_local_video);
            remoteVideoLayout = (FrameLayout) inCallVideoView.findViewById(R.id.view_call_incall_video_FrameLayout_remote_video);
            if (!isMuchatVideo) {

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                // For a one-to-one call the remote frame is screen-wide with a 3:4 ratio using
                // integer division, e.g. width 1080 gives 1080 / 3 * 4 = 1440 pixels high.
                int height = width / 3 * 4;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

                params.addRule(RelativeLayout.CENTER_IN_PARENT);

                remoteVideoLayout.setLayoutParams(params);
            }
            ImageView imageViewSpeaker = (ImageView) inCallVideoView.findViewById(R.id.call_speaker);

            videoMuteLabel = (TextView) inCallVideoView.findViewById(R.id.jingyingvideo);
            final TextView speakerLabel = (TextView) inCallVideoView.findViewById(R.id.miantivideo);
            TextView guaduan = (TextView) inCallVideoView.findViewById(R.id.gd);
            videoMuteIcon = (ImageView) inCallVideoView.findViewById(R.id.cb_voice_onoff);
            inviteButton = (Button) inCallVideoView.findViewById(R.id.invitevideomeet_02);
            // Multi-person video shows the invite button and announces the current object id
            // through UserIdEvent.
            if (isMuchatVideo) {
                inviteButton.setVisibility(View.VISIBLE);
                EventBus.getDefault().post(new UserIdEvent(currentObjId));
            } else {
                inviteButton.setVisibility(View.GONE);
            }
            guaduan.setText(InternationalizationHelper.getString("JXMeeting_Hangup"));
            speakerLabel.setText(InternationalizationHelper.getString("JXMeeting_Speaker"));
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inviteMembers(roomId);
                    progressDialog.showLoading();
                }
            });
            imageViewSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (speakerOn) {
                        disableSpeaker();
                        speakerLabel.setText(InternationalizationHelper.getString("JXMeeting_Speaker"));
                        imageViewSpeaker.setImageResource(R.drawable.call_speaker_nor);
                    } else {
                        enableSpeaker();
                        speakerLabel.setText(InternationalizationHelper.getString("JXMeeting_SpeakerClose"));
                        imageViewSpeaker.setImageResource(R.drawable.call_speaker_pre);
                    }
                    speakerOn = !speakerOn;
                }
            });
        }
        // durationText is cleared under its own lock, which durationTask also takes, and infoText
        // is cleared too, so the timer and the null-checked transfer texts stop writing to
        // audio-view widgets.
        if (durationText != null) {
            synchronized (durationText) {
                durationText = null;
            }
        }
        infoText = null;
        contentLayout.removeAllViews();
        contentLayout.addView(inCallVideoView);

        // The remote preview is attached first and the local preview after it, with local sending
        // taken from the session's current flag.
        startRemoteVideo(remoteVideoLayout);
        setLocalVideo(session.isSendingVideo(), localVideoLayout);

        // finish only schedules teardown, so the event posting and hangUpCall below still run with
        // the session; multi-person calls post ResultEvent and clear the invited and removed
        // lists.
        inCallVideoView.findViewById(R.id.ib_hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if (session.getState() != NgnInviteSession.InviteState.INCALL) {
                    if (isMuchatVideo) {
                        EventBus.getDefault().post(new ResultEvent(98836, currentObjId));
                        invitedIds.clear();
                        removedMemberIds.clear();
                    } else if (friend != null) {
                        CallCancelEvent callCancelEvent = new CallCancelEvent(113, 0, friend.getUserId(),
                                InternationalizationHelper.getString("JXSip_Canceled") + " " + InternationalizationHelper.getString("JX_VideoChat"));
                        EventBus.getDefault().post(callCancelEvent);
                    }
                } else {
                    if (isMuchatVideo) {
                        EventBus.getDefault().post(new ResultEvent(98836, currentObjId));
                        invitedIds.clear();
                        removedMemberIds.clear();
                    } else {// 结束
                        if (friend != null) {
                            // A connected one-to-one video call reports code 114 with the elapsed
                            // seconds; before connecting it reports code 113 with 0 seconds.
                            CallCancelEvent callCancelEvent = new CallCancelEvent(114,
                                    (int) (System.currentTimeMillis() - session.getStartTime()) / 1000, friend.getUserId(),
                                    InternationalizationHelper.getString("JXSip_finished") + " " + InternationalizationHelper.getString("JX_VideoChat") + ","
                                            + InternationalizationHelper.getString("JXSip_timeLenth") + ":"
                                            + (System.currentTimeMillis() - session.getStartTime()) / 1000 + InternationalizationHelper.getString("JX_second"));
                            EventBus.getDefault().post(callCancelEvent);
                        }
                    }
                }
                hangUpCall();
                finish();
            }
        });

        // Video mute is applied to the session from the shared muted flag each time the view
        // loads.
        videoMuteLabel.setText(InternationalizationHelper.getString("JXMeeting_Mute"));
        if (!muted) {
            videoMuteLabel.setText(InternationalizationHelper.getString("JXMeeting_Mute"));
            session.setOnMute(false);
            videoMuteIcon.setBackgroundResource(R.drawable.voice_on);
        } else {
            videoMuteLabel.setText(InternationalizationHelper.getString("JXMeeting_MuteCancel"));
            session.setOnMute(true);
            videoMuteIcon.setBackgroundResource(R.drawable.voice_off);
        }
        // Repeats toggleMute's logic on the video widgets, flipping the same shared muted flag.
        videoMuteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (muted) {
                    videoMuteLabel.setText(InternationalizationHelper.getString("JXMeeting_Mute"));
                    session.setOnMute(false);
                    videoMuteIcon.setBackgroundResource(R.drawable.voice_on);
                } else {
                    videoMuteLabel.setText(InternationalizationHelper.getString("JXMeeting_MuteCancel"));
                    session.setOnMute(true);
                    videoMuteIcon.setBackgroundResource(R.drawable.voice_off);
                }
                muted = !muted;
            }
        });
        localVideoLayout.setTag(true);
        currentView = ViewState.ViewInCall;
    }

    /**
     * With force false the load is skipped while an in-call view is already shown; force true
     * always rebuilds the audio or video view for the current isVideoCall.
     */
    private void loadInCallView(boolean force) {
        if ((currentView != ViewState.ViewInCall) || force) {
            Log.d("AVCall", "loadInCallView()");
            if (isVideoCall) {
                loadInCallVideoView();
            } else {
                loadInCallAudioView();
            }
        }
    }

    private void refreshInCallView() {
        loadInCallView(false);
    }

    /**
     * Shown while the proximity sensor reads near; handleMediaState replaces it when the sensor
     * reads far again.
     */
    private void loadProxSensorView() {
        if (currentView == ViewState.ViewProxSensor) {
            return;
        }
        Log.d("AVCall", "loadProxSensorView()");
        if (proxSensorView == null) {
            proxSensorView = this.inflater.inflate(R.layout.view_call_proxsensor, contentLayout, false);
        }
        contentLayout.removeAllViews();
        contentLayout.addView(proxSensorView);
        currentView = ViewState.ViewProxSensor;
    }

    /**
     * Reuses the trying layout as a separate view; the info text is updated even when this view is
     * already showing, and only the first call replaces contentLayout and schedules finish one
     * second later.
     */
    private void showTerminated(String title) {
        Log.e("state", "tonghuajieshu ");
        if (termWaitView == null) {
            termWaitView = inflater.inflate(R.layout.view_call_trying, contentLayout, false);
        }
        infoText = (TextView) termWaitView.findViewById(R.id.view_call_trying_textView_info);
        infoText.setText(NgnStringUtils.isNullOrEmpty(title) ? InternationalizationHelper.getString("JXMeeting_VideoCall_Terminatetitle")
                : title);
        if (currentView == ViewState.ViewTermwait) {
            return;
        }
        final TextView textViewRemote = (TextView) termWaitView.findViewById(R.id.view_call_trying_textView_remote);
        final ImageView imageView = (ImageView) termWaitView.findViewById(R.id.view_call_trying_imageView_avatar);

        termWaitView.findViewById(R.id.view_call_trying_imageButton_pick).setVisibility(View.GONE);
        termWaitView.findViewById(R.id.view_call_trying_imageButton_hang).setVisibility(View.GONE);
        termWaitView.findViewById(R.id.jieting).setVisibility(View.GONE);
        termWaitView.findViewById(R.id.guaduan).setVisibility(View.GONE);
        termWaitView.setBackgroundResource(R.drawable.grad_bkg_termwait);

        if (isAudioConference) {
            textViewRemote.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        } else {
            if (friend != null) {
                textViewRemote.setText(friend.getNickName());
                ImageLoader.getInstance().displayAvatar(friend.getUserId(), imageView, true);
            } else {
                textViewRemote.setText(BackSipActivity.remoteNickName);
                ImageLoader.getInstance().displayAvatar(BackSipActivity.remoteUserId, imageView, true);
            }
        }
        // The remote video view reference is dropped because the terminated view replaces the
        // video view.
        if (remoteView != null) {
            remoteView = null;
        }
        contentLayout.removeAllViews();
        contentLayout.addView(termWaitView);
        currentView = ViewState.ViewTermwait;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    private void showTerminatedView() {
        showTerminated((String) null);
    }

    /**
     * The preview view is removed from any previous parent before being added, since a view with a
     * parent cannot be added to another group; the frame tag becomes false only when a preview
     * exists.
     */
    private void startRemoteVideo(FrameLayout frame) {
        frame.removeAllViews();
        remoteView = session.startVideoConsumerPreview();
        if (remoteView != null) {
            ViewParent p = remoteView.getParent();
            if (p != null && (p instanceof ViewGroup)) {
                ((ViewGroup) p).removeView(remoteView);
            }

            frame.addView(remoteView);
            frame.setTag(false);
        }
    }

    /**
     * Stops the blank-packet timer and resets the shared counter; setLocalVideo calls it once real
     * video is being sent.
     */
    private void cancelBlankPacketTimer() {
        if (blankPacketTimer != null) {
            blankPacketTimer.cancel();
            resendCount = 0;
        }
    }

    /**
     * Readings below the sensor's maximum range count as near and show the proximity view; any
     * other reading re-applies handleMediaState. With a maximum of 5.0, a reading of 0.0 is near
     * and 5.0 is far.
     */
    static class ProximitySensorListener implements SensorEventListener {
        private final AVActivityForPersonal activity;
        private final SensorManager sensorManager;
        private Sensor proximitySensor;
        private float maxRange;

        ProximitySensorListener(final AVActivityForPersonal activity) {
            this.activity = activity;
            this.sensorManager = ImsApplication.getSensorManager();
        }

        void startProximityListening() {
            // The proximitySensor null check keeps repeated onResume calls from registering twice;
            // stopProximityListening clears it so the next start registers again.
            if (sensorManager != null && proximitySensor == null) {
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if (proximitySensor != null) {
                    maxRange = proximitySensor.getMaximumRange();
                    sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
                }
            }
        }

        void stopProximityListening() {
            if (sensorManager != null && proximitySensor != null) {

                sensorManager.unregisterListener(this);
                proximitySensor = null;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // Any exception while switching views is caught so a sensor callback cannot end
                // the process.
                if (activity == null) {
                    return;
                }
                if (event.values != null && event.values.length > 0) {
                    if (event.values[0] < maxRange) {
                        activity.loadProxSensorView();
                    } else {
                        activity.handleMediaState();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing for audio calls; otherwise tells the session whether to send video and, when
     * sending, stops the blank packets and shows the local preview, hiding the frame when not
     * sending.
     */
    private void setLocalVideo(boolean sendVideo, FrameLayout frame) {
        Log.d("AVCall", "startStopLocalVideo(" + sendVideo + ")");
        if (!isVideoCall) {
            return;
        }
        session.setSendingVideo(sendVideo);
        if (frame != null) {
            frame.removeAllViews();
            if (sendVideo) {
                cancelBlankPacketTimer();
                View localView = session.startVideoProducerPreview();
                if (localView != null) {
                    ViewParent p = localView.getParent();
                    if (p != null && (p instanceof ViewGroup)) {
                        ((ViewGroup) p).removeView(localView);
                    }

                    // In a one-to-one call the local SurfaceView is drawn on top so the small
                    // preview stays visible over the remote video; multi-person calls keep it
                    // below.
                    if (localView instanceof SurfaceView) {
                        if(isMuchatVideo) {
                            ((SurfaceView) localView).setZOrderOnTop(false);
                        }else{
                            ((SurfaceView) localView).setZOrderOnTop(true);
                        }
                    }
                    frame.addView(localView);
                    frame.bringChildToFront(localView);
                }
            }
            frame.setVisibility(sendVideo ? View.VISIBLE : View.GONE);
            frame.setTag(true);
        }
    }

    ImageView videoMuteIcon;
    TextView videoMuteLabel;

    /**
     * Every second it formats now minus the session start time; a call started 125 s ago shows
     * 02:05 and is also stored in lastDurationText. The text is set on the UI thread because the
     * timer runs on its own thread.
     */
    private final TimerTask durationTask = new TimerTask() {
        @Override
        public void run() {
            // The field is copied to a local so the null check and the lock use the same object
            // even if loadInCallVideoView clears the field meanwhile.
            final TextView label = durationText;
            if (session == null || label == null) {
                return;
            }
            synchronized (label) {
                final Date elapsed = new Date(new Date().getTime() - session.getStartTime());
                startTime = session.getStartTime();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.e("timer", "111111-----" + timeFormat.format(elapsed) + "------" + elapsed
                            );
                            durationText.setText(timeFormat.format(elapsed));
                            lastDurationText = timeFormat.format(elapsed);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    /**
     * Runs every 250 ms: runs with resendCount 0, 1 and 2 push a packet, and the fourth run
     * cancels the task and resets the count, so packets go out at 0, 250 and 500 ms.
     */
    private final TimerTask blankPacketTask = new TimerTask() {
        @Override
        public void run() {
            Log.d("AVCall", "Resending Blank Packet " + resendCount);
            if (resendCount < MAX_RESENT_COUNT) {
                if (session != null) {
                    session.pushBlankPacket();
                }
                resendCount++;
            } else {
                cancel();
                resendCount = 0;
            }
        }
    };

    private PermissionRequester permissionManager;

    List<String> invitedIds = new ArrayList<>();

    /**
     * Every permission callback is empty, so granting or denying never changes the call flow.
     */
    @Override
    public void isGotoPermissionManager(boolean isGoto) {

    }

    @Override
    public void onAudioChatPermissionSuccess(int resultCode) {

    }

    @Override
    public void onVideoChatPermissionSuccess(int resultCode) {

    }

    @Override
    public void onBluetoothPermissionSuccess(int resultCode) {

    }

    @Override
    public void onLocationPermissionSuccess(int resultCode) {

    }

    @Override
    public void onRecordVideoPermissionSuccess(int resultCode) {

    }

    @Override
    public void onCameraPermissionSuccess(int resultCode) {

    }

    @Override
    public void onAudioPermissionSuccess(int resultCode) {

    }

    @Override
    public void onWriteExternalPermissionSuccess(int resultCode) {

    }

    @Override
    public void onTakePhotosPermissionSuccess(int resultCode) {

    }

    /**
     * Fetches the room by id with the stored access token and offers every member whose id is not
     * in selectedMemberIds; the loading dialog started by the invite button is hidden on success
     * and on error.
     */
    private void inviteMembers(final String roomId) {
        HashMap<String, String> params = new HashMap<>();
        LoginPrefs loginPrefs = LoginPrefs.getInstance(MyApplication.getAppContext());
        String authToken = loginPrefs.getAccessToken(MyApplication.getApp().cacheKey);
        params.put("access_token", authToken);
        params.put("roomId", roomId);
        ApiClient.newShopApi().url(MyApplication.getApp().getMessageHelper().roomGetUrl)
                .params(params)
                .build()
                .execute(new JsonCallback<MucRoom>(MucRoom.class) {
                    @Override
                    public void onSuccess(DataResponse<MucRoom> response) {
                        progressDialog.hideLoading();
                        MucRoom room = response.getInstance();
                        room.getMembers().size();
                        List<MucRoomMember> mucRoomMembers = new ArrayList<>();
                        // Each member is added and then removed again if its id matches a selected
                        // id, so with members A, B, C and selection B the popup lists A and C.
                        for (int i = 0; i < room.getMembers().size(); i++) {
                            MucRoomMember roomMember = new MucRoomMember();
                            roomMember.setNickName(room.getMembers().get(i).getNickName());
                            roomMember.setUserId(room.getMembers().get(i).getUserId());
                            mucRoomMembers.add(roomMember);
                            for (int j = 0; j < selectedMemberIds.size(); j++) {
                                if (room.getMembers().get(i).getUserId().equals(selectedMemberIds.get(j))) {
                                    mucRoomMembers.remove(roomMember);
                                }
                            }
                        }

                        showInviteDialog(mucRoomMembers);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        progressDialog.hideLoading();
                        ToastUtils.showUnknownError(getApplicationContext());
                    }
                });
    }

    /**
     * The login user's id is removed from the chosen ids before InviteMembersEvent is posted; the
     * event is posted even when nobody remains, but the success toast appears only if someone
     * does.
     */
    private void showInviteDialog(List<MucRoomMember> friends) {
        GroupMemberPopup popup = new GroupMemberPopup(MyApplication.getAppContext(), new VoicemeetingActivity.MemberSelectListener() {
            @Override
            public void onMembersSelected(List<MucRoomMember> members) {
                List<String> selectedUserIds = new ArrayList<String>();

                for (int i = 0; i < members.size(); i++) {
                    selectedUserIds.add(members.get(i).getUserId());
                }
                selectedUserIds.remove(MyApplication.getApp().getLoginUserId());
                EventBus.getDefault().post(new InviteMembersEvent(roomId, "", number, MyApplication.getApp().getLoginUserId(), MyApplication.getApp().getLoginUser().getNickName(), objId, selectedUserIds));
                if (selectedUserIds.size() != 0) {
                    Toast.makeText(getApplicationContext(), "邀请成功", Toast.LENGTH_SHORT).show();
                }
            }
        }, friends);
        // The popup is centered on the screen and attached through the video view's invite button.
        popup.showAtLocation((View) findViewById(R.id.invitevideomeet_02), Gravity.CENTER, 0, 0);
    }

    /**
     * After the subscriber methods below run, these fields can refer to the same list as
     * invitedIds or as an event's list, so a change through one name shows through the others.
     */
    public List<String> removedMemberIds = new ArrayList<>();
    public List<String> selectedMemberIds = new ArrayList<>();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(TextEvent textEvent) {
        removedMemberIds.remove(textEvent.text);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(MemberAddedEvent memberAddedEvent) {
        if (!invitedIds.contains(memberAddedEvent.memberId)) {
            invitedIds.add(memberAddedEvent.memberId);
            removedMemberIds = invitedIds;
            selectedMemberIds = removedMemberIds;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(FriendIdList friendIdList) {
        removedMemberIds = friendIdList.friendIds;
        selectedMemberIds = removedMemberIds;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(IntValueHolder intValueHolder) {
        if (intValueHolder.value == 666) {
            hangUpCall();
            finish();
        }
    }
}
