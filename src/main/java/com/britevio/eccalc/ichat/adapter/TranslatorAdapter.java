/*
 * RecyclerView adapter that shows chat messages with their translations, using the left layout
 * when getReadPersons is 0 and the right layout otherwise. Each row shows the content and the
 * translation, or a progress bar while the translation is missing and selection mode is off.
 * Binding stores the position on the holder, and the holder's click handler uses it to play the
 * message's local audio file. One MediaPlayer is shared by all rows, starts at most once per
 * second, and is freed by releasePlayer.
 */
package com.britevio.eccalc.ichat.adapter;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;

import java.io.IOException;
import java.util.List;

public class TranslatorAdapter
        extends RecyclerView.Adapter<TranslatorAdapter.TranslatorViewHolder> {
    /**
     * The list is read directly on every bind and click, so changes to it show only after the
     * adapter is notified.
     */
    private List<ChatMessage> messages;
    private boolean selectionMode = false;
    /**
     * Time of the last successful playback start, used to ignore taps that come within one second
     * of it.
     */
    private long lastPlayTime = 0;
    /**
     * One player shared by all rows; a new tap releases the previous one first.
     */
    private MediaPlayer mediaPlayer = null;

    public TranslatorAdapter(List<ChatMessage> messages) {
        this.messages = messages;
    }

    @Override
    public TranslatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(TranslatorViewHolder holder,
                                 int position) {
        bindItem(holder, position);
    }

    /**
     * viewType 0 inflates the left layout and any other value the right; attachToRoot is false as
     * RecyclerView requires.
     */
    public TranslatorViewHolder inflateItem(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            // left
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_translator_left_item, parent, false);
        } else {
            // right
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_translator_right_item, parent, false);
        }
        return new TranslatorViewHolder(view);
    }

    public void bindItem(final TranslatorViewHolder holder, final int position) {
        final ChatMessage message = messages.get(position);

        // getTextlang is preferred, and getTargetText is used only when it is empty.
        String translation = message.getTextlang();
        if (TextUtils.isEmpty(translation)) {
            translation = message.getTargetText();
        }
        holder.contentView.setText(message.getContent());

        // In selection mode the translation view is shown even when it is empty, and the loading
        // bar is hidden.
        if (this.isSelectionMode() || !TextUtils.isEmpty(translation)) {
            holder.loadingBar.setVisibility(View.GONE);
            holder.translationView.setVisibility(View.VISIBLE);
            holder.translationView.setText(translation);
        } else {
            holder.loadingBar.setVisibility(View.VISIBLE);
            holder.translationView.setVisibility(View.GONE);
        }
        // The click handler reads this stored position, so it stays valid only until the row is
        // bound again.
        holder.setPosition(position);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A read-person count of 0 selects the left layout (type 0); any other count selects the
        // right.
        if (messages.get(position).getReadPersons() == 0) {
            return 0;
        }
        return 1;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * No notify call is made here; rows pick up the new mode on their next bind.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    class TranslatorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView contentView;
        TextView translationView;
        ImageView voiceIcon;
        ProgressBar loadingBar;
        private LinearLayout warpView;

        /**
         * Stays -1 until bindItem has run for this holder.
         */
        int position = -1;

        public TranslatorViewHolder(View itemView) {
            super(itemView);
            contentView = (TextView) itemView.findViewById(R.id.chat_to_text);
            translationView = (TextView) itemView.findViewById(R.id.chat_to_text_lang);
            voiceIcon = (ImageView) itemView.findViewById(R.id.chat_to_text_voice);
            loadingBar = (ProgressBar) itemView.findViewById(R.id.img_progress);
            warpView = (LinearLayout) itemView.findViewById(R.id.chat_to_warp_view);
            warpView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
                // Uses the position saved at bind time rather than the adapter position.
                int position = getBoundPosition();
                ChatMessage chatMessage = messages.get(position);
                if (!TextUtils.isEmpty(chatMessage.getFilePath())) {
                    // For example, with the last start at 9,500 ms, a tap at 10,000 ms (500 ms
                    // later) is ignored and a tap at 10,600 ms plays. lastPlayTime is updated only
                    // after a successful start, so a failed attempt does not block the next tap.
                    if (System.currentTimeMillis() - lastPlayTime > 1000) {
                        // The previous player is released before a new one is made, so at most one
                        // plays at a time.
                        releasePlayer();
                        try {
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setDataSource(chatMessage.getFilePath());
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // Releases only if mp is still the current player, so a
                                    // callback from an older player cannot free a newer one.
                                    if (mp == mediaPlayer) {
                                        releasePlayer();
                                    }
                                }
                            });
                            lastPlayTime = System.currentTimeMillis();
                        } catch (IOException e) {
                            // The partly set-up player is freed and the field cleared, so a later
                            // releasePlayer does not act on it.
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                            Toast.makeText(v.getContext(), "Unable to play voice message", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public int getBoundPosition() {
            return position;
        }
    }

    /**
     * 释放播放器
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            // The player is rewound and stopped before release, and the field is cleared so
            // repeated calls do nothing.
            mediaPlayer.seekTo(0);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
