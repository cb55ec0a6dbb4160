/*
 * Builds and drives a chat input bar: a row with voice toggle, text field, hold-to-talk button,
 * "more" button and send button, over a four-column grid of action entries. Every action is routed
 * to one AtListener set by the chat screen, and every action except the more button and the voice
 * toggle is dropped while it is unset. Typing switches "more" for "send" and throttles typing
 * notices. Holding the record button runs a MediaRecorder into a new file, and lifting the finger
 * decides whether the file is sent or deleted. Call hiding depends on two flags, and the screen
 * should call release() when it goes away.
 */
package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.im.audio.AudioFileNamer;

import java.io.File;

/**
 * The input bar under a chat: a text field (with '@' mentions in rooms), a hold-to-talk button that
 * records a voice message, a send button, and a "more" panel whose entries (album, camera, video,
 * calls, file, location, card, collection, audio translate) are handed to the chat screen. The bar
 * builds its own views.
 */
public class ChatBottomView extends LinearLayout {

    /**
     * What the chat screen does for the bar. onAtTyped is asked when '@' is typed; only room chats
     * answer it.
     */
    public interface AtListener {
        void clickMore();

        void stopVoicePlay();

        void sendAtText(String content);

        void sendText(String content);

        void sendGif(String content);

        void sendImageUrl(String content);

        void sendVoice(String voice, int second);

        void clickPhotoAlbum();

        void clickCamera();

        void clickVideo();

        void clickAudioCall();

        void clickAudioTranslate();

        void clickVideoCall();

        void clickFile();

        void clickLocation();

        void clickCard();

        void clickCollection();

        void sendInputState();

        default void onAtTyped() {
        }
    }

    private static final String TAG = "ChatBottomView";
    /** The typing state is sent at most this often. */
    private static final long INPUT_STATE_GAP_MS = 5000;
    /**
     * Length is counted in whole seconds by integer division, so a 999 ms hold counts as 0 and is
     * dropped.
     */
    private static final int MIN_VOICE_SECONDS = 1;
    /**
     * Used both as the recorder's own limit and as a cap on the seconds reported to sendVoice.
     */
    private static final int MAX_VOICE_SECONDS = 60;

    private AtListener listener;
    private AtMyEditText chatEdit;
    private Button voiceToggle;
    private Button recordButton;
    private Button moreButton;
    private Button sendButton;
    private GridLayout morePanel;
    /**
     * Kept so that updateCallItems can hide or show these three entries together.
     */
    private View audioCallItem, videoCallItem, audioTranslateItem;

    private boolean voiceMode;
    /**
     * Set together with callsHidden; either one being true hides the call entries.
     */
    private boolean isComputer;
    private boolean callsHidden;
    /**
     * Clock value from elapsedRealtime of the last typing notice, starting at 0.
     */
    private long lastInputStateTime;

    /**
     * The recorder and recordPath are both non-null only while a recording runs; stopRecording
     * relies on this to ignore a stray release.
     */
    private MediaRecorder recorder;
    private String recordPath;
    private long recordStart;

    public ChatBottomView(Context context) {
        this(context, null);
    }

    public ChatBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        buildViews(context);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Falls back to the built-in English text when the language table gives nothing, so no button
     * is left blank.
     */
    private static String text(String key, String fallback) {
        String s = InternationalizationHelper.getString(key);
        return TextUtils.isEmpty(s) ? fallback : s;
    }

    private void buildViews(Context context) {
        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.setPadding(dp(4), dp(4), dp(4), dp(4));

        voiceToggle = new Button(context);
        voiceToggle.setText(text("JX_Voice", "Voice"));
        inputRow.addView(voiceToggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The two-argument constructor installs the mention watcher once.
        chatEdit = new AtMyEditText(context, null);
        chatEdit.setMaxLines(4);
        inputRow.addView(chatEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        recordButton = new Button(context);
        recordButton.setText(text("JX_HoldToTalk", "Hold to talk"));
        recordButton.setVisibility(GONE);
        inputRow.addView(recordButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        moreButton = new Button(context);
        moreButton.setText("+");
        inputRow.addView(moreButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        sendButton = new Button(context);
        sendButton.setText(text("JX_Send", "Send"));
        sendButton.setVisibility(GONE);
        inputRow.addView(sendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(inputRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        morePanel = new GridLayout(context);
        morePanel.setColumnCount(4);
        morePanel.setVisibility(GONE);
        // These Runnables call listener without checking it, which is sound only because
        // addMoreItem's click handler runs them when a listener is set.
        addMoreItem(text("JX_Photo", "Album"), new Runnable() { public void run() { listener.clickPhotoAlbum(); } });
        addMoreItem(text("JX_Camera", "Camera"), new Runnable() { public void run() { listener.clickCamera(); } });
        addMoreItem(text("JX_Video", "Video"), new Runnable() { public void run() { listener.clickVideo(); } });
        addMoreItem(text("JX_File", "File"), new Runnable() { public void run() { listener.clickFile(); } });
        addMoreItem(text("JX_Location", "Location"), new Runnable() { public void run() { listener.clickLocation(); } });
        addMoreItem(text("JX_Card", "Card"), new Runnable() { public void run() { listener.clickCard(); } });
        addMoreItem(text("JX_Collection", "Collection"), new Runnable() { public void run() { listener.clickCollection(); } });
        audioCallItem = addMoreItem(text("JX_AudioCall", "Voice call"), new Runnable() { public void run() { listener.clickAudioCall(); } });
        videoCallItem = addMoreItem(text("JX_VideoCall", "Video call"), new Runnable() { public void run() { listener.clickVideoCall(); } });
        audioTranslateItem = addMoreItem(text("JX_AudioTranslate", "Translate call"), new Runnable() { public void run() { listener.clickAudioTranslate(); } });
        addView(morePanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        voiceToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVoiceMode(!voiceMode);
            }
        });
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel toggles open and shut on each press, and the screen is told on every
                // press.
                morePanel.setVisibility(morePanel.getVisibility() == VISIBLE ? GONE : VISIBLE);
                if (listener != null) {
                    listener.clickMore();
                }
            }
        });
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTyped();
            }
        });
        chatEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace alone counts as empty, so it neither shows the send button nor
                // triggers a typing notice.
                boolean hasText = s.toString().trim().length() > 0;
                sendButton.setVisibility(hasText ? VISIBLE : GONE);
                moreButton.setVisibility(hasText ? GONE : VISIBLE);
                long now = SystemClock.elapsedRealtime();
                // At most one notice per 5 s of typing: keys at 0 s, 3 s and 6 s (after an earlier
                // notice at 0 s) give notices at 0 s and 6 s only.
                if (hasText && listener != null && now - lastInputStateTime > INPUT_STATE_GAP_MS) {
                    lastInputStateTime = now;
                    listener.sendInputState();
                }
            }
        });
        recordButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecording();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger above the button cancels the recording.
                        stopRecording(event.getY() >= 0);
                        return true;
                    // The gesture was taken away, for example by a parent view, so the recording
                    // is discarded without a toast.
                    case MotionEvent.ACTION_CANCEL:
                        stopRecording(false);
                        return true;
                    default:
                        // Claiming every event keeps the whole gesture on this button, so the
                        // matching UP or CANCEL always arrives here.
                        return true;
                }
            }
        });
    }

    private View addMoreItem(String label, final Runnable action) {
        TextView item = new TextView(getContext());
        item.setText(label);
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(8), dp(12), dp(8), dp(12));
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                morePanel.setVisibility(GONE);
                if (listener != null) {
                    action.run();
                }
            }
        });
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // Zero width with weight 1 splits each row into four equal columns.
        lp.width = 0;
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        morePanel.addView(item, lp);
        return item;
    }

    private void sendTyped() {
        if (listener == null) {
            return;
        }
        String content = chatEdit.getText().toString();
        if (TextUtils.isEmpty(content.trim())) {
            return;
        }
        // Any '@' at all sends the text down the mention path, even when no one was picked from a
        // list.
        if (content.contains("@")) {
            listener.sendAtText(content);
        } else {
            listener.sendText(content);
        }
        // The field is emptied only after the listener has taken the content.
        chatEdit.clearAtRanges();
        chatEdit.setTextQuietly("", false);
    }

    private void setVoiceMode(boolean voice) {
        voiceMode = voice;
        chatEdit.setVisibility(voice ? GONE : VISIBLE);
        recordButton.setVisibility(voice ? VISIBLE : GONE);
        voiceToggle.setText(voice ? text("JX_Keyboard", "Keyboard") : text("JX_Voice", "Voice"));
        // Going back to the keyboard restores send or more from the text still in the field; voice
        // mode always shows more.
        boolean hasText = !voice && chatEdit.getText().toString().trim().length() > 0;
        sendButton.setVisibility(hasText ? VISIBLE : GONE);
        moreButton.setVisibility(hasText ? GONE : VISIBLE);
    }

    private void startRecording() {
        if (listener != null) {
            // Playback is stopped first so a playing message is not recorded through the
            // microphone.
            listener.stopVoicePlay();
        }
        // Frees a recorder left over from a gesture whose UP never arrived.
        releaseRecorder();
        recordPath = AudioFileNamer.createFilePath();
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setMaxDuration(MAX_VOICE_SECONDS * 1000);
            recorder.setOutputFile(recordPath);
            recorder.prepare();
            recorder.start();
            // The start time is taken only after start() succeeds, so the measured length excludes
            // set-up time.
            recordStart = SystemClock.elapsedRealtime();
            recordButton.setText(text("JX_ReleaseToSend", "Release to send"));
        } catch (Exception e) {
            Log.e(TAG, "recording failed", e);
            releaseRecorder();
            // The partly written file is deleted and recordPath cleared, so the following UP finds
            // nothing to stop.
            new File(recordPath).delete();
            recordPath = null;
            ToastUtils.showToast(getContext(), text("JX_RecordFailed", "Recording failed"));
        }
    }

    private void stopRecording(boolean send) {
        // The label is reset first, even when no recording is running.
        recordButton.setText(text("JX_HoldToTalk", "Hold to talk"));
        if (recorder == null || recordPath == null) {
            return;
        }
        // Truncated to whole seconds: 1.9 s becomes 1.
        int seconds = (int) ((SystemClock.elapsedRealtime() - recordStart) / 1000);
        boolean stopped = true;
        try {
            // stop() throws when called too soon after start(), and the file is then unusable.
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopping right after starting leaves no valid file.
            stopped = false;
        }
        releaseRecorder();
        String path = recordPath;
        recordPath = null;
        // Example: a 0.4 s hold gives 0 seconds and the file is deleted; a failed stop is also
        // treated as too short.
        if (!send || !stopped || seconds < MIN_VOICE_SECONDS) {
            new File(path).delete();
            // The "too short" toast only appears when the user meant to send; a cancel ends
            // silently.
            if (send) {
                ToastUtils.showToast(getContext(), text("JX_TalkTooShort", "Too short"));
            }
            return;
        }
        if (listener != null) {
            // Holding past the recorder's 60 s limit still counts up elapsed time, so 75 s held is
            // reported as 60.
            listener.sendVoice(path, Math.min(seconds, MAX_VOICE_SECONDS));
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void updateCallItems() {
        // Either flag hides all three call entries; both must be false to show them.
        int visibility = isComputer || callsHidden ? GONE : VISIBLE;
        audioCallItem.setVisibility(visibility);
        videoCallItem.setVisibility(visibility);
        audioTranslateItem.setVisibility(visibility);
    }

    /**
     * Without a listener set, sending typed text does nothing and the more-panel entries only
     * close the panel.
     */
    public void setChatBottomListener(AtListener listener) {
        this.listener = listener;
        chatEdit.setAtListener(listener);
    }

    /** A chat with one's own other device has no calls. */
    public void setIsComputer(boolean isComputer) {
        this.isComputer = isComputer;
        updateCallItems();
    }

    /** Room chats offer no one-to-one calls. */
    public void setCallsHidden(boolean hidden) {
        this.callsHidden = hidden;
        updateCallItems();
    }

    public AtMyEditText getmChatEdit() {
        return chatEdit;
    }

    /** Closes the more panel and goes back to the keyboard. */
    public void reset() {
        morePanel.setVisibility(GONE);
        // Leaves voice mode through setVoiceMode so the buttons and label are restored too.
        if (voiceMode) {
            setVoiceMode(false);
        }
    }

    /** Ends a recording still running; called when the chat screen goes away. */
    public void release() {
        // Stopping with send false deletes the file and sends nothing.
        if (recorder != null) {
            stopRecording(false);
        }
    }
}
