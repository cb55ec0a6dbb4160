/*
 * Draws either the normal ImageView picture or, once URLs are set, a background disc holding up to
 * five member pictures. setImageUrls keeps the first five URLs and starts one Glide bitmap load
 * for each. It stores each result in the bitmaps slot at that URL's position. onDraw lays the
 * slots out and draws a plain disc for any slot whose bitmap has not arrived. setImageResource
 * empties the URL list, which sends onDraw back to the ImageView drawing.
 */
package com.britevio.eccalc.ichat.view.circularImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;

/**
 * Round group avatar: up to five member avatars (loaded by URL) are laid out inside one circle,
 * each in its own small circle. With no URLs it shows its image like a plain ImageView.
 */
public class CircularImageVIew extends ImageView {

    private static final int MAX = 5;
    private final List<String> urls = new ArrayList<>();
    private final Bitmap[] bitmaps = new Bitmap[MAX];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularImageVIew(Context context) {
        this(context, null);
    }

    public CircularImageVIew(Context context, AttributeSet attrs) {
        super(context, attrs);
        bgPaint.setColor(0xFFDDDDDD);
    }

    /** Same as {@link #setImageUrls(List)}. */
    public void setItems(List<String> items) {
        setImageUrls(items);
    }

    public void setImageUrls(List<String> imageUrls) {
        // The slots are emptied first, so pictures from the previous list are not drawn while the
        // new loads run.
        urls.clear();
        for (int i = 0; i < MAX; i++) {
            bitmaps[i] = null;
        }
        if (imageUrls != null) {
            for (int i = 0; i < imageUrls.size() && i < MAX; i++) {
                urls.add(imageUrls.get(i));
            }
        }
        setImageDrawable(null);
        // A snapshot of this call's URLs: a result is kept only while the live list still equals
        // it, so loads from an earlier call that finish late are dropped.
        final List<String> current = new ArrayList<>(urls);
        for (int i = 0; i < current.size(); i++) {
            final int index = i;
            Glide.with(getContext()).asBitmap().load(current.get(i)).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    // equals compares URL contents, so a later call with the same URLs still
                    // accepts these results.
                    if (current.equals(urls)) {
                        bitmaps[index] = resource;
                        invalidate();
                    }
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        }
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        urls.clear();
        super.setImageResource(resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (urls.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        int w = getWidth(), h = getHeight();
        float size = Math.min(w, h);
        float cx = w / 2f, cy = h / 2f, radius = size / 2f;
        canvas.drawCircle(cx, cy, radius, bgPaint);
        int n = urls.size();
        // A single picture fills the whole disc.
        if (n == 1) {
            drawSmall(canvas, 0, cx, cy, radius);
            return;
        }
        // n small circles on a ring inside the big one
        float small = (float) (radius * Math.sin(Math.PI / n) / (1 + Math.sin(Math.PI / n)));
        float ring = radius - small;
        for (int i = 0; i < n; i++) {
            // Angles start at -pi/2, so the first picture is at the top and the rest follow
            // clockwise.
            double angle = -Math.PI / 2 + 2 * Math.PI * i / n;
            drawSmall(canvas, i, (float) (cx + ring * Math.cos(angle)), (float) (cy + ring * Math.sin(angle)), small);
        }
    }

    private void drawSmall(Canvas canvas, int i, float x, float y, float r) {
        Bitmap b = bitmaps[i];
        if (b == null) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0xFFBBBBBB);
            canvas.drawCircle(x, y, r, p);
            return;
        }
        // The larger ratio covers the circle's square, as centre-crop does: with r = 20, a 100 x
        // 50 bitmap is scaled by 0.8 to 80 x 40 and its sides are cut off.
        float scale = Math.max(2 * r / b.getWidth(), 2 * r / b.getHeight());
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.setScale(scale, scale);
        m.postTranslate(x - b.getWidth() * scale / 2f, y - b.getHeight() * scale / 2f);
        android.graphics.BitmapShader shader = new android.graphics.BitmapShader(b,
                android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP);
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        canvas.drawCircle(x, y, r, paint);
        // The shader is cleared after drawing, so the shared paint starts clean for the next slot.
        paint.setShader(null);
    }
}
