package com.briribex.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

    /**
     * Decodes the file downscaled to fit roughly within 720x1280. Returns null if the file cannot
     * be decoded.
     */
    public static Bitmap decodeSampledBitmap(String filePath){
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        //获取原图的宽高，此时options.outWidth为原图宽，options.outHeight为原图高
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath,options);
        //不返回图片
        options.inJustDecodeBounds = false;

        int maxWidth = 720;//最大宽度
        int maxHeight = 1280;//最大高度
        float widthRatio = 0;//宽度缩放比
        float heightRatio = 0;//高度缩放比

        // Only the longer side is checked; a square image is scaled by its width. For example,
        // 2000x1000 gives a ratio of 2.78, cut to inSampleSize 2, and decodes near 1000x500.
        if(options.outWidth >= options.outHeight && options.outWidth > maxWidth){
            widthRatio = options.outWidth / (float)maxWidth;
        }else if(options.outWidth < options.outHeight && options.outHeight > maxHeight){
            heightRatio = options.outHeight / (float)maxHeight;
        }

        //除以大的比例，保证转换后图片尺寸与设备上最满足长和宽同时小于设备的最大分辨率
        int ratio = (int)(widthRatio > 0 ? widthRatio : (heightRatio > 0 ? heightRatio : 1));
        //如果缩放后宽高为0，则默认为1
        ratio = ratio <= 0 ? 1 : ratio;
        //根据需求在Config中设置图片解码格式
        options.inSampleSize = ratio;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        //返回压缩后的图片
        bitmap = BitmapFactory.decodeFile(filePath,options);
        return bitmap;
    }
}
