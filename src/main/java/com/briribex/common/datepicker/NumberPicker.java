/*
 * Draws a column of consecutive integers around the selected value and turns vertical drags and
 * short taps into steps of one value, reporting each step to an optional listener. The state is
 * the range, the value, and dragOffset, the part of the current drag not yet turned into steps,
 * which shifts the drawn column. The range setters keep minValue <= maxValue and re-clamp the
 * value without notifying. Only touch steps go through changeValue and reach the listener. The
 * view's size comes from the widest label and from the row height times the row count.
 */
package com.briribex.common.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.briribex.common.util.ScreenMetrics;

/**
 * A vertical wheel of numbers from minValue to maxValue. The current value sits in the middle,
 * visibleItemCount rows are drawn, and dragging moves the wheel by whole rows. Each value is
 * drawn with an optional suffix (such as 年).
 */
public class NumberPicker extends View {

    public interface OnValueChangeListener {
        void onValueChanged(NumberPicker picker, int oldVal, int newVal);
    }

    private int minValue;
    private int maxValue;
    /**
     * Always within minValue..maxValue, because every write goes through clamp.
     */
    private int value;
    private int visibleItemCount = 3;
    /**
     * Row height in pixels, the unit used by all drawing and touch thresholds.
     */
    private int itemHeightPx;
    private String textSuffix = "";
    private OnValueChangeListener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastY;
    /**
     * Pixels the column is shifted by drag not yet turned into value steps; reset on each press
     * and release.
     */
    private float dragOffset;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
        // Defaults are 18 sp text and 36 dp rows, so three rows make a view 108 dp tall before
        // padding.
        setTextSize(18.0f);
        setItemHeight(36);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public int getValue() {
        return value;
    }

    /**
     * The value is kept within the current range; listeners are not told of values set here.
     */
    public void setValue(int value) {
        this.value = clamp(value);
        invalidate();
    }

    public int getMinValue() {
        return minValue;
    }

    /**
     * Example: on range 0..5 with value 3, setMinValue(10) also raises max, giving range 10..10
     * and value 10.
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
        if (maxValue < minValue) {
            maxValue = minValue;
        }
        setValue(value);
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        if (minValue > maxValue) {
            minValue = maxValue;
        }
        setValue(value);
    }

    public void setVisibleItemCount(int count) {
        // Counts below one are raised to one so there is always a row to show.
        visibleItemCount = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    /**
     * Text size in sp.
     */
    public void setTextSize(float sp) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                getResources().getDisplayMetrics()));
        invalidate();
    }

    public void setTextSuffix(String suffix) {
        textSuffix = suffix == null ? "" : suffix;
        invalidate();
    }

    /**
     * Row height in dp.
     */
    public void setItemHeight(int dp) {
        itemHeightPx = ScreenMetrics.dpToPx(dp);
        // Falls back to the platform's dp conversion when ScreenMetrics gives zero or less.
        if (itemHeightPx <= 0) {
            itemHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                    getResources().getDisplayMetrics());
        }
        requestLayout();
        invalidate();
    }

    private int clamp(int v) {
        return Math.max(minValue, Math.min(maxValue, v));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is measured from maxValue's label plus suffix, taken as the widest label.
        String widest = maxValue + textSuffix;
        int width = (int) paint.measureText(widest) + getPaddingLeft() + getPaddingRight();
        int height = itemHeightPx * visibleItemCount + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        // The middle row sits at the view centre, moved by the pending drag.
        float centerY = getHeight() / 2f + dragOffset;
        // Negating half of descent plus ascent shifts the baseline so each label is centred
        // vertically on its row's y.
        float textOffset = -(paint.descent() + paint.ascent()) / 2f;
        // One extra row is drawn beyond each visible edge so a row sliding in during a drag is
        // already drawn; with 3 visible rows half is 2, covering value-2 to value+2.
        int half = visibleItemCount / 2 + 1;
        int baseAlpha = paint.getAlpha();
        for (int i = -half; i <= half; i++) {
            int v = value + i;
            if (v < minValue || v > maxValue) {
                continue;
            }
            float y = centerY + i * itemHeightPx;
            // Alpha fades with distance from the centre, with a floor of 15%; e.g. with 3 rows of
            // 36 px, a row 36 px off centre has distance 36/90 = 0.4 and alpha 255*0.6 = 153.
            float distance = Math.abs(y - getHeight() / 2f) / (itemHeightPx * (half + 0.5f));
            paint.setAlpha((int) (255 * Math.max(0.15f, 1f - distance)));
            canvas.drawText(v + textSuffix, centerX, y + textOffset, paint);
        }
        // The alpha is restored because the same Paint is used for measuring and for later draws.
        paint.setAlpha(baseAlpha);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragOffset = 0;
                // Stops parents such as a scroll view from taking the drag away from the wheel.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                // Each whole row dragged moves the value by one, against the drag direction.
                while (dragOffset > itemHeightPx / 2f && value > minValue) {
                    // Example with 36 px rows: a 50 px downward drag passes the 18 px threshold,
                    // steps down once and leaves dragOffset at 14. At minValue the loop stops and
                    // the offset keeps growing, so the column only slides until release.
                    dragOffset -= itemHeightPx;
                    changeValue(value - 1);
                }
                while (dragOffset < -itemHeightPx / 2f && value < maxValue) {
                    dragOffset += itemHeightPx;
                    changeValue(value + 1);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A release counts as a tap only if the finger moved less than a quarter row and
                // the press lasted under 300 ms; otherwise the pending offset is dropped with no
                // further step.
                if (Math.abs(dragOffset) < itemHeightPx / 4f && event.getEventTime() - event.getDownTime() < 300) {
                    // A tap above or below the middle row steps one value that way.
                    float y = event.getY() - getHeight() / 2f;
                    if (y < -itemHeightPx / 2f && value > minValue) {
                        changeValue(value - 1);
                    } else if (y > itemHeightPx / 2f && value < maxValue) {
                        changeValue(value + 1);
                    }
                    // The click plays for any tap, including a tap on the middle row that changes
                    // nothing.
                    playSoundEffect(android.view.SoundEffectConstants.CLICK);
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Clearing the offset snaps the column back to whole rows; ACTION_UP also reaches
                // this line by falling through.
                dragOffset = 0;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The listener fires only when the clamped value actually changes, so a step at a range end
     * reports nothing.
     */
    private void changeValue(int newValue) {
        int old = value;
        value = clamp(newValue);
        if (old != value && listener != null) {
            listener.onValueChanged(this, old, value);
        }
    }
}
