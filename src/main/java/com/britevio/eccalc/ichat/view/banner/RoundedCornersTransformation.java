/*
 * A Glide bitmap transformation that center-crops the source to the requested size and redraws it
 * into an ARGB_8888 bitmap shaped as a rounded rectangle. The output bitmap comes from Glide's
 * pool when one of the right size is free. The corner radius is fixed at construction, converted
 * from dp using the system display density.
 */
package com.britevio.eccalc.ichat.view.banner;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public class RoundedCornersTransformation extends BitmapTransformation {
    /**
     * Per instance, so each transformation draws with the radius it was constructed with.
     */
    private float radius;

    /**
     * 默认为4dp
     */
    public RoundedCornersTransformation() {
        this(4);
    }

    /**
     * @param dpRadius 以dp为单位
     */
    public RoundedCornersTransformation(int dpRadius){
        // Converts once to pixels; example: 6 dp at density 3 gives an 18 px radius.
        radius = Resources.getSystem().getDisplayMetrics().density * dpRadius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        // Cropping first means the corners are rounded at the final output size.
        return roundBitmap(pool, TransformationUtils.centerCrop(pool, source, outWidth, outHeight));
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }

    /**
     * 画圆角矩形
     * @param pool
     * @param bitmap
     * @return
     */
    private Bitmap roundBitmap(BitmapPool pool, Bitmap bitmap) {
        // A null crop result passes through as null.
        if (bitmap == null) {
            return null;
        }
        // Reuses a pooled bitmap of matching size, otherwise allocates a new one.
        Bitmap result = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // The clamped shader paints the source pixels through the rounded shape, so nothing is
        // drawn outside the corners.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0f,0f,bitmap.getWidth(),bitmap.getHeight());
        canvas.drawRoundRect(rectF,radius,radius,paint);
        return result;
    }
}
