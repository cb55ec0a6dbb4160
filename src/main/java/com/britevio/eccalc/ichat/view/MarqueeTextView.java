/*
 * startScroll sets a flag and posts the view itself as a Runnable. Each run moves offset by one dp
 * and reposts after 16ms, and onDraw draws the text at getWidth() minus offset, so it enters at
 * the right edge and slides left. stopScroll and detaching drop the pending run; reattaching
 * resumes it if the flag is still set.
 */
package com.britevio.eccalc.ichat.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One line of text that scrolls from right to left without end (a notice bar), drawn in code so
 * it scrolls whether or not it has focus.
 */
public class MarqueeTextView extends TextView implements Runnable {

    private float offset;
    private float textWidth;
    /**
     * Fallback width from init, used while getWidth() is still 0 before layout.
     */
    private int viewWidth;
    private boolean scrolling;
    /**
     * Pixels moved per frame: one dp, e.g. 3px at density 3.
     */
    private float step;

    public MarqueeTextView(Context context) {
        this(context, null);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        step = getResources().getDisplayMetrics().density;
    }

    /** Measures the text against the width of the activity's screen (used before the first layout). */
    public void init(Activity activity) {
        if (activity != null) {
            viewWidth = activity.getResources().getDisplayMetrics().widthPixels;
        }
        TextPaint paint = getPaint();
        textWidth = paint.measureText(getText().toString());
        offset = 0;
    }

    /** Same as {@link #init(Activity)}. */
    public void setMarqueeListener(Activity activity) {
        init(activity);
    }

    public void startScroll() {
        // Measured again because the text may have changed since init.
        textWidth = getPaint().measureText(getText().toString());
        scrolling = true;
        // Dropping any queued run first keeps one loop going when startScroll is called
        // repeatedly.
        removeCallbacks(this);
        post(this);
    }

    public void stopScroll() {
        scrolling = false;
        removeCallbacks(this);
    }

    @Override
    public void run() {
        if (!scrolling) {
            return;
        }
        offset += step;
        int width = getWidth() > 0 ? getWidth() : viewWidth;
        // The text is gone once it has travelled its own width plus the view width. Text 300px
        // wide in a 1080px view resets after 1380px and reappears at the right edge.
        if (offset > textWidth + width) {
            offset = 0;
        }
        invalidate();
        postDelayed(this, 16);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrolling) {
            removeCallbacks(this);
            post(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!scrolling) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        // Centres the text vertically: ascent is negative, so subtracting half of descent plus
        // ascent puts the baseline below the middle.
        float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(getText().toString(), getWidth() - offset, y, paint);
    }
}
