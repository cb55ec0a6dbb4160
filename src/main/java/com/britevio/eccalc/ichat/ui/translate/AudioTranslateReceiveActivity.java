/*
 * Shows an incoming translated-voice call from the friend passed in the launching intent and plays
 * a ringing asset sound until the user answers or declines, presses a non-volume key, a matching
 * EventBus event arrives, or 30 seconds pass. Setup binds CoreService, and both buttons need that
 * service bound and authenticated; otherwise they show an offline dialog that offers to log in
 * again. Answering sends a type 132 message and opens NewAudioTranslateDetailActivity. Declining
 * sends, stores and broadcasts a type 133 message. Each of these exits cancels the shared Timer
 * and stops the player before finishing.
 */
package com.britevio.eccalc.ichat.ui.translate;

import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.ChatEntry;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.broadcast.MessageBroadcasts;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.helper.AvatarHelper;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.view.CircleImageView;
import com.britevio.eccalc.ichat.xmpp.CoreService;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioTranslateReceiveActivity extends BaseActivity {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null until binding
     * completes; the buttons test it before sending anything.
     */
    private CoreService coreService;

    /**
     * Built in initViews from the dial.mp3 asset; it stays null if opening the asset throws before
     * it is created, which is why onKeyDown and onDestroy check it for null.
     */
    private MediaPlayer mPlayer;

    private CircleImageView imageViewRemoteAvatar;
    private ImageButton imgButtonHang;
    private ImageButton imageButtonPick;

    private TextView textViewRemote;
    private TextView textViewInfo;

    private TextView guaduan;
    private TextView jieting;

    private Friend user;
    /**
     * One Timer shared by the timeout task and every exit path; cancelling it discards the pending
     * timeout task.
     */
    Timer mTimer = new Timer();
    /**
     * Both languages come from the intent unchanged; they go onto the decline message and are
     * forwarded as extras to the detail screen.
     */
    private String localLanguage;
    private String remoteLanguage;

    @Override
    public void initData() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_audiotranslatereceive;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        // Keeps the display on while the call is ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
        // Lets helloEventBus receive ChatEntry events; onDestroy unregisters to match.
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        // The "friend" extra is the caller and must be present, since its nickname, id and avatar
        // are used right below and in every message sent.
        user = (Friend) getIntent().getSerializableExtra("friend"); //对方
        localLanguage = getIntent().getStringExtra("locallanguage");
        remoteLanguage = getIntent().getStringExtra("remotelanguage");
        // Binding is asynchronous, so coreService stays null until onServiceConnected; a tap
        // before that shows the offline dialog instead of sending.
        bindService(CoreService.getComponentIntent(), serviceConnection, Service.BIND_AUTO_CREATE);

        // 头像
        imageViewRemoteAvatar = (CircleImageView) findviewById(R.id.view_call_trying_imageView_avatar);
        // 对方
        textViewRemote = (TextView) findviewById(R.id.view_call_trying_textView_remote);
        // 信息
        textViewInfo = (TextView) findviewById(R.id.view_call_trying_textView_info);

        guaduan = (TextView) findviewById(R.id.guaduan);
        jieting = (TextView) findviewById(R.id.jieting);

        // 按钮接听
        imageButtonPick = (ImageButton) findviewById(R.id.view_call_trying_imageButton_pick);
        // 挂断
        imgButtonHang = (ImageButton) findviewById(R.id.view_call_trying_imageButton_hang);

        imageButtonPick.setOnClickListener(clickListener);
        imgButtonHang.setOnClickListener(clickListener);

        jieting.setText(InternationalizationHelper.getString("JXMeeting_Accept"));
        guaduan.setText(InternationalizationHelper.getString("JXMeeting_Hangup"));
        textViewRemote.setText(user.getNickName());
        //对方头像
        AvatarHelper.getInstance().displayAvatar(user.getUserId(), imageViewRemoteAvatar, true);
        try {
            AssetFileDescriptor fileDescriptor = getAssets().openFd("dial.mp3");
            mPlayer = new MediaPlayer();     //实例化mPlayer
            mPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            // setDataSource has already taken the data, so the descriptor is closed here as the
            // caller's duty.
            fileDescriptor.close();
            // Synchronous prepare must finish before start, or start would throw
            // IllegalStateException.
            mPlayer.prepare();
            mPlayer.start();
            // The first play is not looped; when it ends, the listener restarts it and turns
            // looping on, so later plays repeat without further completion callbacks.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mPlayer.start();
                    mPlayer.setLooping(true);
                }
            });


        } catch (IOException e) {
            e.printStackTrace();
        }


        // Runs once, 30000 ms (30 s) after setup, on the Timer's own thread, unless answering or
        // hanging up cancelled the timer first: the ring has then timed out and the screen closes.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ringTimedOut = true;
                if (ringTimedOut) {
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    mPlayer.stop();
                    AudioTranslateReceiveActivity.this.finish();
                }
            }
        }, 30000);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                // 挂断
                case R.id.view_call_trying_imageButton_hang:
                    // When the service is not bound or not authenticated, only the dialog appears;
                    // the screen stays open and keeps ringing.
                    if (coreService == null || !coreService.isAuthenticated()) {
                        showOfflineDialog();
                        return;
                    }
                    String userId = MyApplication.getApp().getUserId();
                    ChatMessage msg = new ChatMessage();
                    // Decline message of type 133 with zero length and both languages, but no
                    // content text.
                    msg.setType(133);
                    msg.setMySend(true);
                    msg.setFromUserName(MyApplication.getApp().getLoginUser().getNickName());
                    msg.setFromUserId(userId);
                    msg.setTimeSend(TimeUtil.currentTime());
                    // A random UUID with its hyphens removed, e.g.
                    // "123e4567-e89b-12d3-a456-426614174000" becomes
                    // "123e4567e89b12d3a456426614174000", 32 hex characters.
                    msg.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
                    msg.setTimeLen(0);
                    msg.setClang(localLanguage);
                    msg.setTextlang(remoteLanguage);
                    System.out.println("XmppMessage.TYPE_NO_CONNECT_TEXT =================== 4");
                    if (coreService != null) {
                        coreService.sendChatMessage(user.getUserId(), msg);
                        // Stores the message locally from the own user id to the friend. The
                        // friend's last-content line is then set to the localized cancelled and
                        // translate-audio strings with type 133 and the current time, and two
                        // broadcasts ask chat lists and message views to refresh.
                        ChatMessageDao.getInstance().saveNewSingleChatMessage(userId, user.getUserId(), msg);
                        FriendDao.getInstance().updateFriendContent(userId, user.getUserId(), InternationalizationHelper.getString("JXSip_Canceled") + " " + InternationalizationHelper.getString("JX_translateaudio"), 133, TimeUtil.currentTime());
                        MessageBroadcasts.sendChatUpdate(coreService);
                        MessageBroadcasts.sendMessageUiUpdate(coreService);
                    }
                    // Cancelling before finishing keeps the 30-second task from running after the
                    // screen has closed.
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    mPlayer.stop();
                    finish();
                    break;

                // 接听
                case R.id.view_call_trying_imageButton_pick:
                    if (coreService == null || !coreService.isAuthenticated()) {
                        showOfflineDialog();
                        return;
                    }

                    String fromUserId = MyApplication.getApp().getUserId();
                    String userNickName = MyApplication.getApp().getLoginUser().getNickName();
                    ChatMessage inviteMsg = new ChatMessage();
                    // Accept message of type 132 with a resend count of 1 and invite text; unlike
                    // the decline path, it is sent but not stored locally.
                    inviteMsg.setType(132);
                    inviteMsg.setReSendCount(1);
                    inviteMsg.setContent(InternationalizationHelper.getString("JXSip_invite") + " " + InternationalizationHelper.getString("JX_translateaudio"));
                    inviteMsg.setFromUserName(userNickName);
                    inviteMsg.setFromUserId(fromUserId);
                    inviteMsg.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
                    inviteMsg.setTimeSend(TimeUtil.currentTime());
                    coreService.sendChatMessage(user.getUserId(), inviteMsg);
                    // Hands the call to the detail screen with the friend's id and nickname, a
                    // voice flag and both languages as extras, and the whole Friend under
                    // "dial_friend".
                    Intent intent = new Intent(AudioTranslateReceiveActivity.this, NewAudioTranslateDetailActivity.class);
                    intent.putExtra("touserid", user.getUserId());
                    intent.putExtra("isvoice", true);
                    intent.putExtra("username", user.getNickName());
                    intent.putExtra("remotelanguage", remoteLanguage);
                    intent.putExtra("locallanguage", localLanguage);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("dial_friend", user);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    mPlayer.stop();
                    finish();
                    break;
            }
        }
    };


    // 发送取消消息
    private void sendCancelMessage() {
        String userId = MyApplication.getApp().getUserId();
        String userNickName = MyApplication.getApp().getLoginUser().getNickName();
        ChatMessage msg = new ChatMessage();
        msg.setType(133);
        msg.setContent(InternationalizationHelper.getString("JXSip_Canceled") + " " + InternationalizationHelper.getString("JX_translateaudio"));
        msg.setFromUserName(userNickName);
        msg.setFromUserId(userId);
        msg.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        msg.setTimeSend(TimeUtil.currentTime());
        if (coreService != null) {
            coreService.sendChatMessage(user.getUserId(), msg);
        }
        System.out.println("XmppMessage.TYPE_NO_CONNECT_TEXT ======================3");


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(ChatEntry retryEntry) {
        if (retryEntry.position == 133) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            mPlayer.stop();
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys pass straight to super so the ring volume can change. Any other key,
        // including Back, sends a cancel message and closes the screen before super also handles
        // the key.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
        } else {
            sendCancelMessage();
            if (mTimer != null) {
                mTimer.cancel();
            }
            if (mPlayer != null) {
                mPlayer.stop();
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Matches the bindService call in initViews.
        unbindService(serviceConnection);
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mPlayer != null) {
            // release frees the player's resources; the stop calls elsewhere only halt playback.
            mPlayer.release();
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            coreService = null;
            Log.e("*********", "服务中断了");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // CoreService returns an in-process LocalBinder. Once it is connected, the pending
            // notification for this caller is cleared.
            coreService = ((CoreService.LocalBinder) service).getService();
            coreService.cancelNotification(user.getUserId());
        }
    };



    /**
     * Set only by the timeout task.
     */
    private boolean ringTimedOut;

    /**
     * Reconnect shows a cancelable progress dialog and, when the service and its connection
     * manager exist, calls login with the stored user id and password. The progress is dismissed
     * straight after that call in both branches, so it does not wait for the login to finish. No
     * just closes the dialog.
     */
    public void showOfflineDialog() {

        new AlertDialog.Builder(this)
                .setTitle(InternationalizationHelper.getString("JX_Tip"))
                .setMessage(InternationalizationHelper.getString("you_are_offline"))
                .setPositiveButton(InternationalizationHelper.getString("RECONNECT"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DialogUtils.showProgressDefaultCancelable(AudioTranslateReceiveActivity.this, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                DialogUtils.dismissProgress();
                            }
                        });
                        if (coreService != null && coreService.getConnectionManager() != null) {
                            String userId = MyApplication.getApp().getUserId();
                            String userName = MyApplication.getApp().getLoginUser().getNickName();
                            coreService.getConnectionManager().login(userId, MyApplication.getApp().getPassword(), true);
                            DialogUtils.dismissProgress();
                        } else {
                            DialogUtils.dismissProgress();

                        }
                    }
                })
                .setNegativeButton(InternationalizationHelper.getString("NO"), null).show();
    }
}
