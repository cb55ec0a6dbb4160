/*
 * Draws a toggle switch on the canvas instead of using drawables. CompoundButton keeps the checked
 * state, and onDraw repaints it through drawSwitch inside the padded bounds. Unless the parent
 * fixes the size, the switch asks for 50 x 30 dp plus padding.
 */
package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch drawn in code (rounded track, round thumb). It is a CompoundButton: a tap
 * toggles it and the CompoundButton.OnCheckedChangeListener hears every change.
 */
public class SwitchButton extends CompoundButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        // Removing the default check drawable and background leaves onDraw as the only painting.
        setButtonDrawable(null);
        setBackground(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        // resolveSize keeps this preferred size unless the spec is exact or smaller; at density 2
        // with no padding it asks for 100 x 60 px.
        int w = resolveSize((int) (50 * d) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int h = resolveSize((int) (30 * d) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawSwitch(canvas, paint, rect, getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom(), isChecked(), isEnabled());
    }

    static void drawSwitch(Canvas canvas, Paint paint, RectF rect, float l, float t, float r, float b,
                           boolean checked, boolean enabled) {
        float h = b - t;
        rect.set(l, t, r, b);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(checked ? 0xFF51D367 : 0xFFDDDDDD);
        // setColor also sets alpha, so the alpha has to be set after it; a disabled switch is
        // drawn translucent.
        paint.setAlpha(enabled ? 255 : 120);
        canvas.drawRoundRect(rect, h / 2f, h / 2f, paint);
        // The thumb sits inside one rounded end with a gap of h/15. For h = 60 the ends have
        // radius 30 and the thumb radius 26, centred 30 px in from the left edge when off or from
        // the right edge when on.
        float radius = h / 2f - h / 15f;
        float cx = checked ? r - h / 2f : l + h / 2f;
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(enabled ? 255 : 160);
        canvas.drawCircle(cx, t + h / 2f, radius, paint);
    }
}
