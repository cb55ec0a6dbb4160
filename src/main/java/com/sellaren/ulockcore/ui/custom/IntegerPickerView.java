/*
 * Draws a vertical wheel of integers. The current value sits in the centre, with up to nine
 * neighbours on each side that wrap between minValue and maxValue. Dragging moves scrollOffset and
 * steps the value each time the offset passes half a row. On release, a Timer task fires every 10
 * ms and posts to a Handler, which moves the offset 2 pixels toward zero per message. Once the
 * offset is under 2 pixels, it is zeroed, the task is stopped, and the value goes to
 * OnSelectListener. Text size and alpha fall with distance from the centre, and nothing is drawn
 * until onMeasure has run.
 */
package com.sellaren.ulockcore.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 自定义整型数字滚轮选择器
 */
public class IntegerPickerView extends View {

    private static final String TAG = "IntegerPickerView";

    private int viewWidth;
    private int viewHeight;

    private Paint paint;

    private int value;
    /**
     * Until setRange is called, the wheel spans the whole int range.
     */
    private int maxValue = Integer.MAX_VALUE;
    private int minValue = Integer.MIN_VALUE;

    /**
     * These starting sizes are replaced in onMeasure, based on the view height.
     */
    private float maxTextSize = 80;
    private float minTextSize = 40;

    private float maxAlpha = 255;
    private float minAlpha = 120;

    /**
     * 项的颜色
     */
    private int textColor = 0x333333;

    /**
     * 记录上次触摸时的y坐标
     */
    private float lastTouchY;
    /**
     * 滚动的Y值高度
     */
    private float scrollOffset = 0;

    private Handler scrollHandler;
    private Timer timer;
    private ScrollTask scrollTask;

    private OnSelectListener onSelectListener;

    private boolean initialized = false;

    public IntegerPickerView(Context context) {
        super(context);
        init();
    }

    public IntegerPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Handler() binds to the Looper of the thread that builds the view, so offset changes and
        // invalidate run there, not on the Timer thread.
        scrollHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (Math.abs(scrollOffset) >= 2) {
                    // Dividing the offset by its absolute value gives its sign, so each message
                    // moves it 2 pixels toward zero. For example, 7 becomes 5, then 3, then 1, and
                    // then it is set to 0 and the task stops.
                    scrollOffset -= scrollOffset / Math.abs(scrollOffset) * 2;
                } else {
                    scrollOffset = 0;
                    // The listener is called only if a task was still running. Messages queued
                    // before the cancel then only redraw and do not notify again.
                    if (scrollTask != null) {
                        scrollTask.cancel();
                        scrollTask = null;
                        notifySelected();
                    }
                }
                invalidate();
            }
        };

        timer = new Timer("ULock-IntegerPickerView-Timer");

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(textColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewHeight = this.getMeasuredHeight();
        viewWidth = this.getMeasuredWidth();
        // With a height of 200, the largest text is 50 and the smallest is about 33.3.
        maxTextSize = viewHeight / 4.0f;
        minTextSize = maxTextSize / 1.5f;

        // onDraw draws nothing until this flag is set, because the sizes above are not known
        // before the first measure.
        initialized = true;
        Log.i(TAG, "Finish initializing PickerView.");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!initialized) {
            return;
        }

        drawCenterText(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A cancelled Timer cannot schedule new tasks, so a view attached again after a detach
        // needs a new one.
        if (timer == null) {
            timer = new Timer("ULock-IntegerPickerView-Timer");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            // Cancelling the Timer ends its thread, and the scroll task is dropped with it.
            timer.cancel();
            timer = null;
        }
        scrollTask = null;
        super.onDetachedFromWindow();
    }

    private String formatNumber(int number) {
        // Values from 0 to 9 get a leading zero: 5 gives "05", 12 stays "12", and -3 stays "-3".
        if (number >= 0 && number < 10) {
            return "0" + number;
        } else {
            return "" + number;
        }
    }

    /**
     * Draw the number in the center
     */
    private void drawCenterText(Canvas canvas) {
        // With a height of 200, the base is 50, so an offset of 10 gives a scale of 1 - 0.04 =
        // 0.96, which is nearly full size and alpha.
        float scale = calculateScale(viewHeight / 4.0f, scrollOffset);
        paint.setTextSize((maxTextSize - minTextSize) * scale + minTextSize);
        paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));

        float x = (float) (viewWidth / 2.0);
        float y = (float) (viewHeight / 2.0 + scrollOffset);

        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        // top is negative and bottom is positive, so subtracting their average centres the glyphs
        // vertically on y.
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));

        try {
            canvas.drawText(formatNumber(value), x, baseline, paint);
            for (int i = 1; i < 10; i++) {
                drawOtherText(canvas, i, -1);
                drawOtherText(canvas, i, 1);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error when drawData: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private float calculateScale(float baseValue, float value) {
        // The scale is 1 at zero distance, falls quadratically, and is held at 0 from one base
        // value onward. Those rows use the minimum size and alpha.
        float scale = (float) (1 - Math.pow(value / baseValue, 2));
        if (scale < 0) {
            return 0.0f;
        }
        return scale;
    }

    /**
     * Draw numbers of two sides
     */
    private void drawOtherText(Canvas canvas, int number, int factor) {
        // The row spacing is minTextSize times 1.8. Below the centre (factor 1), the distance is
        // spacing·i + offset. Above it (factor -1), the distance is spacing·i − offset, which puts
        // it at y = centre − spacing·i + offset. Both sides therefore move with the drag.
        float x = minTextSize * 1.8f * number + scrollOffset * factor;
        float scale = calculateScale(viewHeight / 4.0f, x);
        paint.setTextSize((maxTextSize - minTextSize) * scale + minTextSize);
        paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));

        float xx = factor * x;
        float y = (float) (viewHeight / 2.0 + xx);

        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));

        try {
            // Wraps around the range as many times as needed, using long to avoid overflow.
            long span = (long) maxValue - minValue + 1;
            // With a range of 1 to 12, value 12 and the first row below, the result is (12+1−1)%12
            // = 0, which shows 1. For value 1 and the first row above, (1−1−1)%12 = −1, which
            // becomes 11 and shows 12.
            long offset = ((long) value + factor * number - minValue) % span;
            if (offset < 0) {
                offset += span;
            }
            int newValue = (int) (minValue + offset);
            canvas.drawText(formatNumber(newValue), (float) (viewWidth / 2.0), baseline, paint);
        } catch (Exception e) {
            Log.e(TAG, "Error when drawOtherText: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchUp(event);
                break;
        }
        // Returning true for every event keeps the MOVE and UP events that follow a DOWN coming to
        // this view.
        return true;
    }

    private void onTouchDown(MotionEvent event) {
        // A touch during settling stops the animation, and the remaining offset stays as the
        // drag's starting point.
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        lastTouchY = event.getY();
    }

    private void onTouchMove(MotionEvent event) {
        this.scrollOffset += event.getY() - lastTouchY;
        // The threshold is half a row spacing. With minTextSize 30, the spacing is 54 and the
        // threshold is 27, so an offset of 30 moves to the previous value and leaves the offset at
        // −24, with no visible jump.
        if (scrollOffset > minTextSize * 1.8f / 2) {
            --value;
            // Stepping below minValue wraps to maxValue. Only one step is taken per move event,
            // and any extra distance stays in scrollOffset.
            if (value < minValue) {
                value = maxValue;
            }
            scrollOffset -= minTextSize * 1.8f;
        } else if (scrollOffset < minTextSize * -1.8f / 2) {
            ++value;
            if (value > maxValue) {
                value = minValue;
            }
            scrollOffset += minTextSize * 1.8f;
        }
        lastTouchY = event.getY();
        invalidate();
    }

    private void onTouchUp(MotionEvent event) {
        // A release almost exactly at centre clears the offset and notifies at once.
        if (Math.abs(scrollOffset) < 1.0E-4) {
            scrollOffset = 0;
            notifySelected();
            return;
        }
        // Any running task is cancelled before a new one starts, so only one task moves the offset
        // at a time.
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        scrollTask = new ScrollTask(scrollHandler);
        // The first tick runs at once, and later ticks follow every 10 ms.
        timer.schedule(scrollTask, 0, 10);
    }

    private void notifySelected() {
        if (onSelectListener == null) {
            return;
        }
        onSelectListener.onSelect(this.value);
    }

    public void setRange(int minValue, int maxValue) {
        // A range where minValue is not below maxValue is ignored without any change.
        if (minValue >= maxValue) {
            return;
        }

        this.minValue = minValue;
        this.maxValue = maxValue;
        // The value starts at the midpoint: 1 to 12 gives 6, and 2001 to 2099 gives 2050.
        this.value = (this.minValue + this.maxValue) / 2;
        invalidate();
    }

    public void setSelected(int selected) {
        // Values outside the range are ignored. This method neither redraws nor calls the
        // listener, so CustomDateTimePicker can call it from its own listener without looping.
        if (selected < minValue) {
            return;
        }
        if (selected > maxValue) {
            return;
        }
        value = selected;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.onSelectListener = listener;
    }

    public interface OnSelectListener {
        public void onSelect(int selected);
    }

    /**
     * The task runs on the Timer thread and only posts a message, so all offset changes happen on
     * the Handler's thread.
     */
    class ScrollTask extends TimerTask {

        private Handler handler;

        public ScrollTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }

    }
}
