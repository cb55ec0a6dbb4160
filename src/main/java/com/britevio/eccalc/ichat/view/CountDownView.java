/*
 * Counts down with SystemClock.elapsedRealtime against an absolute end time, endAt. Each tick
 * derives the remaining seconds from the clock rather than subtracting one per tick, so late or
 * skipped callbacks do not drift. setTimeMiao only loads and shows the starting value.
 * startCountDown fixes endAt and posts the tick Runnable. Detaching from the window removes the
 * pending tick; attaching reposts it while running is still true.
 */
package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Text that counts down the seconds given by setTimeMiao, showing "d天 HH:MM:SS" (the day part
 * only while a day or more is left) and telling its OnTimeEndListener when zero is reached.
 */
public class CountDownView extends TextView {

    public interface OnTimeEndListener {
        void onTimeEnd();
    }

    private OnTimeEndListener timeEndListener;
    private long totalSeconds;
    /**
     * Absolute end time in elapsedRealtime milliseconds; set only by startCountDown.
     */
    private long endAt;
    /**
     * Survives detachment so that onAttachedToWindow knows to resume.
     */
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // The +999 rounds up, so the display reaches 0 only at the end. With 4500 ms left this
            // gives 5499 / 1000 = 5.
            long left = Math.max(0, (endAt - SystemClock.elapsedRealtime() + 999) / 1000);
            show(left);
            // The end listener fires once: running is cleared before it runs, and no further tick
            // is posted.
            if (left == 0) {
                running = false;
                if (timeEndListener != null) {
                    timeEndListener.onTimeEnd();
                }
                return;
            }
            // Delays to the next whole second counted back from endAt. With now - endAt = -4500,
            // the double modulo gives 500, so the next tick falls at 4000 ms left and shows 4. An
            // exact multiple gives a delay of 1000.
            postDelayed(this, 1000 - ((SystemClock.elapsedRealtime() - endAt) % 1000 + 1000) % 1000);
        }
    };

    public CountDownView(Context context) {
        super(context);
    }

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTimeEndListener(OnTimeEndListener listener) {
        this.timeEndListener = listener;
    }

    /** Seconds to count down, as decimal text; anything unreadable counts as zero. */
    public void setTimeMiao(String seconds) {
        try {
            // Negative numbers are clamped to 0, and null counts as "0". A countdown already
            // running keeps its endAt until startCountDown is called again.
            totalSeconds = Math.max(0, Long.parseLong(seconds == null ? "0" : seconds.trim()));
        } catch (NumberFormatException e) {
            totalSeconds = 0;
        }
        show(totalSeconds);
    }

    public void startCountDown() {
        // Removing the pending tick first keeps a restart from running two tick chains.
        removeCallbacks(tick);
        // With totalSeconds 0 the first tick shows 00:00:00 and fires the end listener straight
        // away.
        endAt = SystemClock.elapsedRealtime() + totalSeconds * 1000;
        running = true;
        post(tick);
    }

    public void start() {
        startCountDown();
    }

    public void stopCountDown() {
        running = false;
        removeCallbacks(tick);
    }

    public void stop() {
        stopCountDown();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            removeCallbacks(tick);
            // endAt is absolute, so time spent detached is counted. If the end passed meanwhile,
            // this tick ends the countdown.
            post(tick);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    private void show(long left) {
        long days = left / 86400;
        // For 90061 seconds: 1 day, 1 h, 1 m, 1 s, shown as "1天 01:01:01".
        long h = left % 86400 / 3600, m = left % 3600 / 60, s = left % 60;
        String hms = String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        setText(days > 0 ? days + "天 " + hms : hms);
    }
}
