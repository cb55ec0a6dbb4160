/*
 * A playback bar that only displays: its constructor builds six child views, and the owner drives
 * them through setters and hears the user through the listeners it attaches. It keeps no player
 * state of its own. The seek bar runs 0-1000, so the caller maps time onto that scale: 30 s played
 * of 120 s is 250.
 */
package com.britevio.eccalc.ichat.ui.circle.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Playback bar over a clip: back, play/pause and forward buttons, the time played, a seek bar on
 * a 0-1000 scale and the total time.
 */
public class MediaControlView extends LinearLayout {

    private final TextView preButton;
    private final TextView playPauseButton;
    private final TextView nextButton;
    private final TextView pastTime;
    private final TextView totalTime;
    private final SeekBar seekBar;

    public MediaControlView(Context context) {
        this(context, null);
    }

    public MediaControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Black at alpha 0x99, so the clip shows through the bar.
        setBackgroundColor(0x99000000);
        // 8 dp at the sides and half that at top and bottom.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        preButton = button(context, "⏪");
        playPauseButton = button(context, "▶");
        nextButton = button(context, "⏩");
        pastTime = label(context);
        totalTime = label(context);
        seekBar = new SeekBar(context);
        seekBar.setMax(1000);
        addView(preButton);
        addView(playPauseButton);
        addView(nextButton);
        addView(pastTime);
        // Width 0 with weight 1 lets the seek bar take all the width left between the buttons and
        // the time labels.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(totalTime);
    }

    private TextView button(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(18);
        // 6 dp on each side spaces the symbol buttons apart.
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, 0, pad, 0);
        return tv;
    }

    private TextView label(Context context) {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(12);
        // Placeholder until the owner calls setPastTime or setTotalTime.
        tv.setText("00:00");
        return tv;
    }

    public void setPlayState(boolean playing) {
        // Shows the pause symbol while playing and the play symbol otherwise.
        playPauseButton.setText(playing ? "⏸" : "▶");
    }

    /** progress on the 0-1000 scale */
    public void setProgress(int progress) {
        // SeekBar clamps values outside 0-1000.
        seekBar.setProgress(progress);
    }

    public void setPastTime(String text) {
        pastTime.setText(text);
    }

    public void setTotalTime(String text) {
        totalTime.setText(text);
    }

    /**
     * The listener receives progress on the 0-1000 scale, not in time units.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(listener);
    }

    public void setOnPreClickListener(View.OnClickListener listener) {
        preButton.setOnClickListener(listener);
    }

    public void setOnNextClickListener(View.OnClickListener listener) {
        nextButton.setOnClickListener(listener);
    }

    public void setOnPlayPauseClickListener(View.OnClickListener listener) {
        playPauseButton.setOnClickListener(listener);
    }
}
