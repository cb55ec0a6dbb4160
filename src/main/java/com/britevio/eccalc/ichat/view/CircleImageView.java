/*
 * Draws the view's drawable through a BitmapShader onto a circle. onDraw works out the box inside
 * the padding and gets a Bitmap from toBitmap. drawCircle then scales and centres that bitmap in
 * the box through the shared paint and matrix. No bitmap is cached: a drawable that is not a
 * BitmapDrawable is drawn into a new bitmap on every frame.
 */
package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture cropped to a circle (centre crop inside the view's largest
 * inscribed circle).
 */
public class CircleImageView extends ImageView {

    /**
     * Reused on every draw; drawCircle sets its shader only for the single circle draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // With no drawable or a zero-sized content box nothing is drawn at all, not even the
        // default image.
        if (drawable == null || w <= 0 || h <= 0) {
            return;
        }
        Bitmap bitmap = toBitmap(drawable, w, h);
        // toBitmap returns null only when allocation runs out of memory. In that case the plain,
        // unclipped ImageView drawing is used.
        if (bitmap == null) {
            super.onDraw(canvas);
            return;
        }
        drawCircle(canvas, bitmap, paint, shaderMatrix, getPaddingLeft(), getPaddingTop(), w, h);
    }

    /** Draws bitmap centre-cropped into the circle inscribed in the given box. */
    static void drawCircle(Canvas canvas, Bitmap bitmap, Paint paint, Matrix matrix, float left, float top, int w, int h) {
        float radius = Math.min(w, h) / 2f;
        // The larger of the two ratios makes the bitmap cover the whole box. For a 100x100 box and
        // a 200x100 bitmap, scale is max(0.5, 1) = 1, and the x shift of (100 - 200) / 2 = -50
        // keeps the middle 100 px.
        float scale = Math.max((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        matrix.reset();
        matrix.setScale(scale, scale);
        matrix.postTranslate(left + (w - bitmap.getWidth() * scale) / 2f, top + (h - bitmap.getHeight() * scale) / 2f);
        // CLAMP repeats edge pixels, but the cover scale means the circle never reaches beyond the
        // bitmap.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(left + w / 2f, top + h / 2f, radius, paint);
        // Clearing the shader keeps the shared paint from drawing with the old bitmap on its next
        // use.
        paint.setShader(null);
    }

    static Bitmap toBitmap(Drawable drawable, int w, int h) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size, such as a ColorDrawable (-1), are drawn at the content
        // box size instead.
        int bw = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : w;
        int bh = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : h;
        try {
            Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            drawable.setBounds(0, 0, bw, bh);
            drawable.draw(c);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
