package com.britevio.eccalc.ichat.view.sectormenu;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Scales a bitmap down, blurs it, and hands the result to the callback on the main looper.
 */
public class BitmapBlurTask {
    public interface BlurCallback {
        void onBlurred(Bitmap bitmap);
    }

    private BlurCallback callback;
    private Context context;
    private float blurRadius;
    private Bitmap source;

    /**
     * A new one is created on each execute. Its Runnable reads the fields when it runs, not
     * when it is created.
     */
    private Thread worker;

    private void createWorker() {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // If setParams was not called first, blur throws here. A failed blur delivers
                // nothing, so the caller keeps its plain background.
                final Bitmap blurred;
                try {
                    blurred = blur(context, source, blurRadius);
                } catch (RuntimeException | OutOfMemoryError e) {
                    return;
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback is read when the post runs, so a callback cleared before
                        // then receives nothing.
                        if (callback != null) {
                            callback.onBlurred(blurred);
                        }
                    }
                });
            }
        });
    }

    public void setParams(BlurCallback callback, Context context, Bitmap source, float blurRadius) {
        this.callback = callback;
        this.context = context;
        this.source = source;
        this.blurRadius = blurRadius;
    }

    public void execute() {
        // A new worker thread is started each time, so the blur happens off the calling thread.
        // Only the callback is posted to the main looper.
        createWorker();
        worker.start();
    }

    /**
     * Scales the bitmap down to 40% and blurs it with RenderScript.
     *
     * @param context Context
     * @param source  bitmap to blur
     * @return blurred bitmap
     */
    @TargetApi(17)
    private Bitmap blur(Context context, Bitmap source, float radius) {
        if (context == null || source == null) {
            throw new IllegalArgumentException("have not called setParams() before call execute()");
        }
        // Example: a 1000x500 source becomes 400x200. Blurring the smaller bitmap costs less.
        int width = Math.round(source.getWidth() * 0.4f);
        int height = Math.round(source.getHeight() * 0.4f);
        Bitmap inputBmp = Bitmap.createScaledBitmap(source, width, height, false);
        // OUT_PUT
        Bitmap outBmp = Bitmap.createBitmap(inputBmp);
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBmp);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outBmp);
        // ScriptIntrinsicBlur only accepts a radius above 0 and up to 25.
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outBmp);
        // The allocations, script and context are destroyed only after copyTo has filled outBmp.
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();
        return outBmp;
    }

}
