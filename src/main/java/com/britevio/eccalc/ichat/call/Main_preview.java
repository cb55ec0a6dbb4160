/*
 * Shows a waiting screen for an outgoing call, with the callee's avatar and name, while a dial
 * tone loops. It ends in one of two ways. Pressing hang up, or a one-minute timer, stops the tone,
 * finishes the screen and, when toUserId is set, posts a CallCancelEvent. A FriendCallEvent of
 * type 200 or 201 arriving over EventBus instead launches Main to place the real call. The timer,
 * the player and the EventBus registration are set up in onCreate and torn down in onDestroy.
 */
package com.britevio.eccalc.ichat.call;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.config.IntentKeys;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Main_preview extends Activity {
    private ImageButton hangupButton;

    private TextView usernameView;
    private ImageView avatarView;

    private String toUserId, username;
    private boolean isVoiceCall;

    /**
     * Scheduled once in onCreate. Every exit path cancels it, and onDestroy cancels it again,
     * which Timer allows without error.
     */
    Timer timeoutTimer = new Timer();
    /**
     * Plays dial.mp3 from the assets. It stays null if opening the asset throws, which is why
     * onDestroy checks it before use.
     */
    MediaPlayer ringtonePlayer;

    private Friend dialFriend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_call_incall_false);
        // Registered here so FriendCallEvent can reach this screen. The matching unregister is in
        // onDestroy.
        EventBus.getDefault().register(this);

        try
        {
            AssetFileDescriptor descriptor = getAssets().openFd("dial.mp3");
            ringtonePlayer = new MediaPlayer();
            try {
                // The asset sits inside a larger packaged file, so the player needs the
                // descriptor's start offset and length. The finally block closes the descriptor
                // once the player holds it, even if setDataSource throws.
                ringtonePlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
            ringtonePlayer.prepare();
            ringtonePlayer.start();
            // The first play does not loop. When it ends, this listener restarts the tone and
            // turns looping on, so it repeats until stop() is called.
            ringtonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    Main_preview.this.ringtonePlayer.start();
                    Main_preview.this.ringtonePlayer.setLooping(true);
                }
            });
        }
        catch (IOException e)
        {
            // An IOException from opening, reading or preparing the tone is only logged, and the
            // screen still shows without the tone.
            e.printStackTrace();
        }

        // isVoiceCall is false when "isvoice" is missing, so such a call is handled as video.
        isVoiceCall = getIntent().getBooleanExtra("isvoice", false);
        toUserId = getIntent().getStringExtra("touserid");
        username = getIntent().getStringExtra("username");
        dialFriend = (Friend)getIntent().getSerializableExtra("dial_friend");

        avatarView = (ImageView) findViewById(R.id.view_call_incall_audio_imageView_avatar);
        usernameView = (TextView) findViewById(R.id.username);

        // Both labels take their text from InternationalizationHelper by key, replacing whatever
        // the layout holds.
        TextView waitingText = (TextView)findViewById(R.id.textView2);
        waitingText .setText(InternationalizationHelper.getString("AskCallVC_Wait"));

        TextView hangupText = (TextView)findViewById(R.id.gd);
        hangupText .setText(InternationalizationHelper.getString("JXMeeting_Hangup"));

        hangupButton = (ImageButton) findViewById(R.id.view_call_incall_audio_imageButton_hang);
        hangupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The two branches differ only in the code passed to CallCancelEvent (103 for
                // voice, 113 for video) and the label added to the text. Each branch posts only
                // when toUserId is set, then stops the timer and the tone and finishes.
                if (isVoiceCall) {
                    if (toUserId != null) {
                        EventBus.getDefault().post(new CallCancelEvent(
                                103,
                                0,
                                toUserId,
                                InternationalizationHelper.getString("JXSip_Canceled") + " " + InternationalizationHelper.getString("JX_VoiceChat")
                                ));
                    }

                    if (timeoutTimer != null)
                        timeoutTimer.cancel();
                    ringtonePlayer.stop();
                    finish();
                }
                else {
                    if (toUserId != null) {
                        EventBus.getDefault().post(new CallCancelEvent(
                                113,
                                0,
                                toUserId,
                                InternationalizationHelper.getString("JXSip_Canceled") + " " + InternationalizationHelper.getString("JX_VideoChat")
                        ));
                    }

                    if (timeoutTimer != null)
                        timeoutTimer.cancel();
                    ringtonePlayer.stop();
                    finish();
                }
            }
        });

        // toUserId comes straight from the intent and may be null here.
        ImageLoader.getInstance().displayAvatar(toUserId, avatarView, true);
        usernameView.setText(username);

        // The task runs once, after 1000 * 60 = 60,000 ms, on the Timer's own thread. That is why
        // each toast goes through runOnUiThread.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // For voice, both the toast and the event need toUserId. For video, the toast
                // always shows and only the event needs toUserId.
                if (isVoiceCall) {
                    if (toUserId != null) {

                        Main_preview.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ToastUtils.showToast(getApplicationContext(), InternationalizationHelper.getString("JXSip_Canceled") + " " + InternationalizationHelper.getString("JX_VoiceChat"));
                            }
                        });

                        EventBus.getDefault().post(new CallCancelEvent(
                                103,
                                0,
                                toUserId,
                                InternationalizationHelper.getString("JXSip_Canceled") + " " + InternationalizationHelper.getString("JX_VoiceChat")
                        ));
                    }

                    // Cancelling the Timer from inside its own task stops any further tasks. The
                    // task that is running still completes.
                    if (timeoutTimer != null)
                        timeoutTimer.cancel();
                    ringtonePlayer.stop();
                    finish();
                }
                else
                {
                    Main_preview.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ToastUtils.showToast(getApplicationContext(), InternationalizationHelper.getString("JXSip_Canceled") + " " + InternationalizationHelper.getString("JX_VideoChat"));
                        }
                    });

                    if (toUserId != null) {
                        EventBus.getDefault().post(new CallCancelEvent(
                                113,
                                0,
                                toUserId,
                                InternationalizationHelper.getString("JXSip_Canceled") + " " + InternationalizationHelper.getString("JX_VideoChat")
                        ));
                    }

                    if (timeoutTimer != null)
                        timeoutTimer.cancel();
                    ringtonePlayer.stop();
                    finish();
                }
            }
        }, 1000 * 60);
    }

    /**
     * Runs on the main thread because of ThreadMode.MAIN. Only types 200 and 201 do anything, and
     * any other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(FriendCallEvent event) {
        if (event.type == 200) {
            Log.e("sippreview", "begin to invite audio call");
            Intent i = new Intent(Main_preview.this, Main.class);
            i.putExtra(IntentKeys.audioPhoneNumberKey, event.userId);
            // Main's audio-or-video choice comes from this screen's isVoiceCall, not from the
            // event type.
            i.putExtra(IntentKeys.isAudioOrVideoKey, isVoiceCall);
            toUserId = event.userId;
            i.putExtra("user_object", event.friend);
            startActivity(i);

            // stop sound...
            if (timeoutTimer != null)
                timeoutTimer.cancel();

            // The tone is only stopped here. The player is released in onDestroy, which follows
            // finish().
            ringtonePlayer.stop();

            //pop the act out
            Main_preview.this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            Main_preview.this.finish();

            return;
        }
        else if (event.type == 201)
        {
            Log.e("sippreview", "begin to invite vedio call");
            // The 201 branch first refreshes the avatar for event.userId and otherwise matches the
            // 200 branch.
            ImageLoader.getInstance().displayAvatar(event.userId, avatarView, true);
            Intent i = new Intent(Main_preview.this, Main.class);
            i.putExtra(IntentKeys.audioPhoneNumberKey, event.userId);
            i.putExtra(IntentKeys.isAudioOrVideoKey, isVoiceCall);
            toUserId = event.userId;
            i.putExtra("user_object", event.friend);
            startActivity(i);

            // stop sound...
            if (timeoutTimer != null)
                timeoutTimer.cancel();

            ringtonePlayer.stop();

            //pop the act out
            Main_preview.this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            Main_preview.this.finish();

            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after every finish path. The timer is cancelled again and the player is released so
        // its resources are freed.
        if (timeoutTimer != null)
            timeoutTimer.cancel();

        if (ringtonePlayer != null)
        {
            ringtonePlayer.stop();
            ringtonePlayer.release();
        }

        // Unregistering here keeps EventBus from calling helloEventBus on a destroyed activity.
        EventBus.getDefault().unregister(this);
    }
}
