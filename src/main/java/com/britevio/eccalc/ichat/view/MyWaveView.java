/*
 * onDraw fills two phase-shifted sine bands from the wave line down to the bottom edge. While the
 * view is visible it advances phase and requests the next animation frame, so drawing itself
 * drives the animation.
 */
package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Moving sine waves (shown while audio is being recorded or played). setWaveHeight sets the
 * amplitude in dp, setWaveSpeed how many pixels the waves move per frame.
 */
public class MyWaveView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float waveHeight;
    private float waveSpeed = 5;
    private float phase;

    public MyWaveView(Context context) {
        this(context, null);
    }

    public MyWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        waveHeight = 20 * getResources().getDisplayMetrics().density;
    }

    public void setWaveHeight(int heightDp) {
        waveHeight = heightDp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    public void setWaveSpeed(int speed) {
        waveSpeed = speed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        // The amplitude is capped at half the height, so crests stay inside the view.
        float amp = Math.min(waveHeight, h / 2f);
        float mid = h / 2f;
        int[] colors = {0x663399FF, 0x993399FF};
        for (int k = 0; k < 2; k++) {
            path.reset();
            path.moveTo(0, h);
            // The second wave moves 1.5 times as fast and starts one radian further along (+k).
            float shift = phase * (k == 0 ? 1 : 1.5f);
            // One sine period spans the view width, sampled every 4px.
            for (int x = 0; x <= w; x += 4) {
                double y = mid + amp * Math.sin(2 * Math.PI * (x + shift) / w + k);
                path.lineTo(x, (float) y);
            }
            path.lineTo(w, h);
            path.close();
            paint.setColor(colors[k]);
            canvas.drawPath(path, paint);
        }
        if (getVisibility() == VISIBLE) {
            // The wrap at twice the width equals whole periods for both waves (2 for the first, 3
            // for the second at 1.5 times), so the wrap causes no visible jump.
            phase = (phase + waveSpeed) % (w * 2f);
            postInvalidateOnAnimation();
        }
    }
}
