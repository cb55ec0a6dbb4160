// Stand-in for the wysaid camera-filter engine (android-gpuimage-plus, native, not served on Maven Central):
// the view that shows a picture through a filter. With no filter engine it draws the picture
// unfiltered, fitted by the display mode.
package org.wysaid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Drawing happens only while the surface exists and a live bitmap is set; the setters and
 * surfaceChanged redraw, but surfaceCreated does not. Fit scales by the smaller view-to-bitmap
 * ratio, fill by the larger, both centred: a 200x100 bitmap in a 400x400 view fits at 2 to 400x200
 * with top 100, and fills at 4 to 800x400 with left -200.
 */
public class ImageGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public interface OnSurfaceCreatedCallback {
        void surfaceCreated();
    }

    public enum DisplayMode {
        DISPLAY_SCALE_TO_FILL,
        DISPLAY_ASPECT_FILL,
        DISPLAY_ASPECT_FIT
    }

    private OnSurfaceCreatedCallback surfaceCreatedCallback;
    private DisplayMode displayMode = DisplayMode.DISPLAY_SCALE_TO_FILL;
    private Bitmap image;
    private String filterConfig = "";
    private boolean surfaceReady;

    public ImageGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setSurfaceCreatedCallback(OnSurfaceCreatedCallback callback) {
        surfaceCreatedCallback = callback;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        draw();
    }

    public void setImageBitmap(Bitmap bitmap) {
        image = bitmap;
        draw();
    }

    public void setFilterWithConfig(String config) {
        filterConfig = config;
        draw();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (surfaceCreatedCallback != null) {
            surfaceCreatedCallback.surfaceCreated();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        draw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    private void draw() {
        Bitmap bmp = image;
        if (!surfaceReady || bmp == null || bmp.isRecycled()) {
            return;
        }
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.BLACK);
            float vw = canvas.getWidth();
            float vh = canvas.getHeight();
            float bw = bmp.getWidth();
            float bh = bmp.getHeight();
            RectF dst;
            if (displayMode == DisplayMode.DISPLAY_SCALE_TO_FILL) {
                dst = new RectF(0, 0, vw, vh);
            } else {
                float scale = displayMode == DisplayMode.DISPLAY_ASPECT_FIT
                        ? Math.min(vw / bw, vh / bh) : Math.max(vw / bw, vh / bh);
                float w = bw * scale;
                float h = bh * scale;
                dst = new RectF((vw - w) / 2, (vh - h) / 2, (vw + w) / 2, (vh + h) / 2);
            }
            canvas.drawBitmap(bmp, null, dst, null);
        } finally {
            getHolder().unlockCanvasAndPost(canvas);
        }
    }
}
