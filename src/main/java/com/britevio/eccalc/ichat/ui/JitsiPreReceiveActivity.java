/*
 * Shows an incoming-call screen built in code from the invitation JSON, plays the default ringtone
 * and waits for the user. configView parses the invitation and builds the views. initData then, if
 * a caller was found, registers for chat messages, starts ringing and arms a one-minute timeout;
 * onDestroy undoes all three. Every way out (answer, decline, back, the caller's cancel or the
 * timeout) ends in finish, so the cleanup in onDestroy runs on each path.
 */
package com.britevio.eccalc.ichat.ui;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.call.ChatMessageEvent;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.audiocall.WebRtcReceiveActivity;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.xmpp.XmppManager;
import com.britevio.eccalc.ichat.xmpp.listener.ChatMessageListener;

import org.greenrobot.eventbus.EventBus;

/**
 * An incoming voice or video call (the invitation in "chat_message", voice only when
 * "is_only_audio"): shows the caller and rings. Answering tells the caller (through CallManager,
 * type 101 or 111) and opens the call screen; declining tells the caller (102 or 112). The screen
 * closes by itself when the caller cancels (103 or 113) or nobody answers within a minute.
 */
public class JitsiPreReceiveActivity extends BaseActivity implements ChatMessageListener {

    /**
     * 60 × 1000 = 60000 ms of ringing before the timeout closes the screen unanswered.
     */
    private static final long RING_TIMEOUT_MS = 60 * 1000;

    /**
     * Bound to the main looper, so the timeout's finish runs on the UI thread; the same handler
     * removes it in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ChatMessage invitation;
    private boolean onlyAudio;
    private String callerId;
    private Ringtone ringtone;

    /**
     * The timeout only closes the screen; unlike decline, it posts no event to the caller.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        // Lets the call screen show over the lock screen, wake the display and keep it lit while
        // ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        onlyAudio = getIntent().getBooleanExtra("is_only_audio", true);
        String json = getIntent().getStringExtra("chat_message");
        // An empty or absent extra leaves invitation null and therefore callerId null, which makes
        // initData close the screen at once.
        invitation = TextUtils.isEmpty(json) ? null : new ChatMessage(json);
        callerId = invitation == null ? null : invitation.getFromUserId();

        // Sizes below are dp scaled by density; at density 2 the 96 dp avatar becomes 192 px
        // square.
        float d = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF2B2B2B);

        ImageView avatar = new ImageView(this);
        root.addView(avatar, new LinearLayout.LayoutParams((int) (96 * d), (int) (96 * d)));
        TextView name = new TextView(this);
        name.setTextColor(0xFFFFFFFF);
        name.setTextSize(22);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, (int) (16 * d), 0, (int) (8 * d));
        root.addView(name);
        TextView hint = new TextView(this);
        hint.setTextColor(0xFFCCCCCC);
        hint.setGravity(Gravity.CENTER);
        hint.setText(InternationalizationHelper.getString(onlyAudio ? "JX_invite_audio_chat" : "JX_invite_video_chat"));
        root.addView(hint);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, (int) (48 * d), 0, 0);
        Button decline = new Button(this);
        decline.setText(InternationalizationHelper.getString("JX_Hangup"));
        decline.setBackgroundColor(0xFFE64340);
        decline.setTextColor(0xFFFFFFFF);
        Button answer = new Button(this);
        answer.setText(InternationalizationHelper.getString("JX_Answer"));
        answer.setBackgroundColor(0xFF1AAD19);
        answer.setTextColor(0xFFFFFFFF);
        // Both buttons share these params: 120 by 56 dp each, with 16 dp margins on the left and
        // right.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (120 * d), (int) (56 * d));
        lp.setMargins((int) (16 * d), 0, (int) (16 * d), 0);
        buttons.addView(decline, lp);
        buttons.addView(answer, lp);
        root.addView(buttons);
        setContentView(root);

        if (callerId != null) {
            ImageLoader.getInstance().displayAvatar(callerId, avatar, false);
            Friend friend = FriendDao.getInstance().getFriend(getCurrentUserId(), callerId);
            // The name falls back from the friend's display name to the invitation's sender name,
            // then to the raw user id when that is empty.
            name.setText(friend != null ? friend.getShowName()
                    : (TextUtils.isEmpty(invitation.getFromUserName()) ? callerId : invitation.getFromUserName()));
        }
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decline();
            }
        });
        answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer();
            }
        });
    }

    @Override
    public void initData() {
        // Checked before registering or ringing, so a screen without a caller closes without
        // leaving a listener, ringtone or timeout behind.
        if (callerId == null) {
            finish();
            return;
        }
        XmppManager.getInstance().addChatMessageListener(this);
        // getRingtone can return null; the screen then stays silent but still times out.
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null) {
            ringtone.play();
        }
        handler.postDelayed(timeout, RING_TIMEOUT_MS);
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending timeout so a screen that already closed does not get another finish
        // a minute later.
        handler.removeCallbacks(timeout);
        if (ringtone != null) {
            ringtone.stop();
        }
        XmppManager.getInstance().removeChatMessageListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back counts as declining, so the caller is told instead of being left ringing.
        decline();
    }

    private void answer() {
        // Posted before the call screen starts; that screen gets the caller id, receiving mode and
        // the invitation's room name rather than its JSON.
        EventBus.getDefault().post(new ChatMessageEvent(onlyAudio ? 100 : 110, callerId, invitation));
        Intent intent = new Intent(this, WebRtcReceiveActivity.class);
        intent.putExtra("friend_user_id", callerId);
        intent.putExtra("is_send", false);
        intent.putExtra("is_only_audio", onlyAudio);
        intent.putExtra("chat_message", invitation.getRoomName());
        startActivity(intent);
        finish();
    }

    private void decline() {
        // With no caller there is nobody to notify, so the screen only closes.
        if (callerId != null) {
            EventBus.getDefault().post(new ChatMessageEvent(onlyAudio ? 102 : 112, callerId, invitation));
        }
        finish();
    }

    /** The caller gave up before the call was answered. */
    @Override
    public boolean onNewMessage(String fromUserId, ChatMessage message, boolean isGroupMsg) {
        // Only a one-to-one message from the ringing caller with type 103 or 113 closes the
        // screen; all other messages are ignored.
        if (!isGroupMsg && callerId != null && callerId.equals(fromUserId)
                && (message.getType() == 103 || message.getType() == 113)) {
            finish();
        }
        // Returns false whether or not the screen closed.
        return false;
    }
}
