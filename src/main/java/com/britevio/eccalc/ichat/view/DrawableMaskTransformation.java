/*
 * Glide bitmap transformation that clips a loaded image to the shape of a drawable resource.
 * transform center-crops the source to a size taken from the screen and paints the mask drawable
 * onto a new ARGB_8888 bitmap of that size. It then draws the cropped image over the mask with
 * SRC_IN, so the image survives only where the mask has alpha. The screen-size helpers supply the
 * target size.
 */
package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

/**
 * 遮罩Drawable变换类
 */
public class DrawableMaskTransformation extends BitmapTransformation {
    private Context context;
    private Paint paint;//画笔
    private int drawableResId;//遮罩资源ID

    /**
     * 初始化
     * @param context 上下文
     * @param resId 遮罩资源ID
     */
    public DrawableMaskTransformation(Context context, int resId) {
        this.context = context;
        drawableResId = resId;
        paint = new Paint();
        // SRC_IN keeps the drawn image only where the destination, the mask already on the canvas,
        // has alpha, scaled by that alpha; transparent mask areas stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    /**
     * 转换原位图
     *
     * @param pool   bitmap pool.
     * @param toTransform 原位图
     * @param outWidth    bitmap 宽度
     * @param outHeight   bitmap 高度
     */
    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        //遮罩Drawable
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);

        //原始头像的宽高
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();

        // For a non-zero source height the size becomes the mask size whatever the source or
        // outWidth/outHeight; a 1080x1920 screen gives 360x480. A zero-height source keeps its own
        // dimensions.
        if (height != 0) {
            width = getMaskWidth();
            height = getMaskHeight();
        }
        // Falls back to ARGB_8888 when the source reports no config.
        Bitmap.Config config = (toTransform.getConfig() != null) ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        //根据宽高从缓存池取一个位图
        Bitmap candidate = pool.get(width, height, config);
        //将资源位图转换为目标宽高的新位图
        Bitmap mask = TransformationUtils.centerCrop(pool, toTransform, width, height);
        // The pooled bitmap is recycled only when it is not the one centerCrop returned, so the
        // bitmap drawn below is never the recycled one.
        if (null != candidate && candidate != mask) {
            //回收未使用的位图
            candidate.recycle();
        }
        //获取新位图
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        //位图画布
        Canvas canvas = new Canvas(result);
        //根据位图的宽高，设置Drawable的显示区域
        drawable.setBounds(0, 0, width, height);
        //将Drawable绘制到Canvas上
        drawable.draw(canvas);
        //以SRC_IN模式绘制目标位图(按遮罩轮廓裁剪)
        canvas.drawBitmap(mask, 0, 0, paint);
        // The result is a new allocation of width by height, not a bitmap taken from the pool.
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }

    /**
     * 获取屏幕宽度
     *
     * @param activity 上下文
     * @return 屏幕宽度
     */
    public int getScreenWidth(Context activity) {
        return ((WindowManager) activity
                .getSystemService(android.content.Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
    }

    /**
     * 获取屏幕高度
     *
     * @param activity 上下文
     * @return 屏幕高度
     */
    public int getScreenHeight(Context activity) {
        return ((WindowManager) activity
                .getSystemService(android.content.Context.WINDOW_SERVICE))
                .getDefaultDisplay().getHeight();
    }

    /**
     * 获取遮罩图片的宽度
     * @return 屏幕宽度的三分之一
     */
    public int getMaskWidth(){
        // Integer division truncates: screen widths of 1080 and 1081 pixels both give 360.
        return getScreenWidth(context)/3;
    }
    /**
     * 获取遮罩图片的高度
     * @return 屏幕高度的四分之一
     */
    public int getMaskHeight(){
        // A 1920-pixel-tall screen gives 480; the height includes only what the default display
        // reports.
        return getScreenHeight(context)/4;
    }

}
