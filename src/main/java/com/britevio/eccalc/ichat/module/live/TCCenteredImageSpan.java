/*
 * Image span for chat text that centres its drawable vertically against the font instead of
 * leaving it on the baseline. getSize reports the drawable's width and copies the paint's font
 * metrics, so the line keeps the text's height. draw shifts the image by a computed offset, and
 * both methods fetch the drawable through a weakly held cache.
 */
package com.britevio.eccalc.ichat.module.live;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

/**
 * <p>
 * 聊天室ImageSpan，处理图片居中。
 */
public class TCCenteredImageSpan extends ImageSpan {

    /**
     * Weak, so the cache does not keep the drawable alive. getCachedDrawable refetches it once the
     * reference is cleared.
     */
    private WeakReference<Drawable> mDrawableRef;

    public TCCenteredImageSpan(Drawable b) {
        super(b);
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm) {
        Drawable d = getCachedDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();

            fm.ascent = pfm.ascent;
            fm.descent = pfm.descent;
            fm.top = pfm.top;
            fm.bottom = pfm.bottom;

        }
        // The width comes from the bounds, so the drawable needs bounds set or the span takes no
        // width.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable b = getCachedDrawable();
        // Saving and restoring around the translate keeps the offset from affecting later drawing.
        canvas.save();

        int transY = 0;
        int bHeight = b.getIntrinsicHeight();

        int fontAscent = paint.getFontMetricsInt().ascent;
        int fontDescent = paint.getFontMetricsInt().descent;

        // With a 40px image, ascent -28 and descent 7, this gives (40-7-28)/2 = 2. With bottom 50
        // and a bounds bottom of 40, the image is drawn at y 12.
        transY = ((bHeight - fontDescent + fontAscent) / 2);
        int bActualHeight = b.getBounds().bottom;
        transY = bottom - bActualHeight + transY;

        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = mDrawableRef;
        Drawable d = null;

        if (wr != null)
            d = wr.get();

        if (d == null) {
            d = getDrawable();
            mDrawableRef = new WeakReference<>(d);
        }

        return d;
    }
}
