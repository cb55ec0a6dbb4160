/*
 * Background drawable that paints a filled rounded rectangle or circle with a soft drop shadow
 * around it. Callers configure it through Builder, whose build passes the settings to the private
 * constructor, or in one call through applyShadow, which also switches the view to a software
 * layer. setBounds shrinks the drawing rectangle by the shadow radius and offset so the shadow
 * stays inside the view, and draw paints the shadow pass before the fill.
 */
package com.britevio.eccalc.ichat.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.view.ViewCompat;

public class ShadowDrawable extends Drawable {
    /**
     * 1 draws a rounded rectangle; any other value draws a circle.
     */
    private int shape;
    private Paint shadowPaint;
    private Paint fillPaint;
    private RectF bounds;
    private int[] colors;
    private int radius;
    private int shadowRadius;
    private int shadowDx;
    private int shadowDy;

    private ShadowDrawable(int shape, int[] colors, int radius, int shadowColor, int shadowRadius,
                           int shadowDx, int shadowDy) {
        this.shape = shape;
        this.colors = colors;
        this.radius = radius;
        this.shadowRadius = shadowRadius;
        this.shadowDx = shadowDx;
        this.shadowDy = shadowDy;
        shadowPaint = new Paint();
        // The shadow paint itself is transparent, so only the shadow layer it carries becomes
        // visible; the fill paint then draws the shape's colour on top.
        shadowPaint.setColor(Color.TRANSPARENT);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // For bounds 0,0,200,100 with shadowRadius 18, dx 0 and dy 4, the shape rectangle becomes
        // 18,14,182,78; subtracting the offset moves the shape against it so the shifted shadow
        // still lands inside the view.
        super.setBounds(left, top, right, bottom);
        // Inset the drawn area by the shadow radius and offset so the shadow
        // fits inside the view's bounds
        bounds = new RectF(
                left+ shadowRadius - shadowDx,
                top + shadowRadius - shadowDy,
                right - shadowRadius - shadowDx,
                bottom - shadowRadius - shadowDy);
    }

    @Override
    public void draw(Canvas canvas) {
        if (colors != null) {
            // A single colour fills solidly; several colours build a horizontal gradient across
            // the shape, created anew on each draw.
            if (colors.length == 1) {
                fillPaint.setColor(colors[0]);
            } else {
                fillPaint.setShader(new LinearGradient(
                        bounds.left, bounds.height() / 2, bounds.right, bounds.height() / 2,
                        colors, null, Shader.TileMode.CLAMP));
            }
        }
        if (shape == 1){
            // Both passes use the same rectangle and radius, so the shadow follows the shape's
            // outline exactly.
            canvas.drawRoundRect(bounds, radius, radius, shadowPaint);
            canvas.drawRoundRect(bounds, radius, radius, fillPaint);
        }else{
            canvas.drawCircle(bounds.centerX(), bounds.centerY(),
                    Math.min(bounds.width(), bounds.height()) / 2, shadowPaint);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(),
                    Math.min(bounds.width(), bounds.height()) / 2, fillPaint);
        }
    }

    @Override
    public int getOpacity() {
        // Translucent because the shadow and the rounded corners leave partly transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter reach only the shadow paint; the fill is not affected.
        shadowPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shadowPaint.setColorFilter(colorFilter);
    }

    public static class Builder {
        private int shape = 1;
        private int radius = 12;
        private int shadowColor = Color.parseColor("#4d000000");
        private int shadowRadius = 18;
        private int shadowDx = 0;
        private int shadowDy = 0;
        /**
         * build passes this same array to the drawable, so a later setColor on this Builder also
         * changes drawables it has already built.
         */
        private int[] colors = new int[1];

        public Builder() {
            colors[0] = Color.TRANSPARENT;
        }

        public Builder setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        public Builder setShadowColor(int shadowColor) {
            this.shadowColor = shadowColor;
            return this;
        }

        public Builder setShadowRadius(int shadowRadius) {
            this.shadowRadius = shadowRadius;
            return this;
        }

        public Builder setShadowDx(int shadowDx) {
            this.shadowDx = shadowDx;
            return this;
        }

        public Builder setShadowDy(int shadowDy) {
            this.shadowDy = shadowDy;
            return this;
        }

        public Builder setColor(int color) {
            this.colors[0] = color;
            return this;
        }

        public ShadowDrawable build() {
            return new ShadowDrawable(shape,colors, radius, shadowColor, shadowRadius,
                    shadowDx, shadowDy);
        }
    }

    public static void applyShadow(View view, int color, int radius, int shadowColor,
                                   int shadowRadius, int shadowDx, int shadowDy) {
        ShadowDrawable shadowDrawable = new Builder()
                .setColor(color)
                .setRadius(radius)
                .setShadowColor(shadowColor)
                .setShadowRadius(shadowRadius)
                .setShadowDx(shadowDx)
                .setShadowDy(shadowDy)
                .build();
        // Hardware-accelerated canvases on older Android versions do not draw shadow layers on
        // shapes, so the view renders in software.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        ViewCompat.setBackground(view, shadowDrawable);
    }
}
