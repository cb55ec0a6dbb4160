/*
 * Shows one picture through an image matrix that starts as a centred fit and is then changed by
 * pinch, double tap and drag. Every change goes through applyMatrix, which centres a picture
 * smaller than the view and otherwise clamps it so no gap shows at an edge. Zoom stays between the
 * fit scale and four times it. On each touch event both gesture detectors run first, and then the
 * pager is told to stop or resume intercepting, depending on whether the picture is zoomed or
 * several fingers are down.
 */
package com.briribex.common.photocapture.mult;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A photo view for the local album pager: pinch to zoom, drag while zoomed, double tap to zoom
 * in or back, single tap reported to a SingleTapListener. While zoomed it asks its pager (through
 * TouchLockListener) not to take over the gesture.
 */
public class PhotoLocalMatrixImageView extends ImageView {

    /**
     * Implemented by the pager that holds the image views.
     */
    public interface TouchLockListener {
        void disableTouchIntercept();

        void enableTouchIntercept();
    }

    public interface SingleTapListener {
        void onSingleTap();
    }

    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * Scratch buffer filled by getValues and shared by getScale and applyMatrix.
     */
    private final float[] values = new float[9];
    /**
     * Scale at which the picture just fits the view; it is the zoom floor and the reference for
     * isZoomed, and stays 1 until fitToView has had a size and a drawable.
     */
    private float baseScale = 1f;
    private TouchLockListener touchLockListener;
    private SingleTapListener singleTapListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoLocalMatrixImageView(Context context) {
        this(context, null);
    }

    public PhotoLocalMatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With the MATRIX scale type the view draws using the matrix given to setImageMatrix
        // instead of fitting the picture itself.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                // The target scale is clamped before being turned into a relative factor; e.g.
                // base 0.5, current 1.8 and factor 1.5 give 2.7, clamped to 2.0, so the matrix is
                // scaled by 2.0/1.8 around the fingers' focus.
                float target = Math.max(baseScale, Math.min(baseScale * MAX_SCALE, scale * factor));
                matrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleTapListener != null) {
                    singleTapListener.onSingleTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                // Toggles: anything more than 1% above the fit scale goes back to fit, otherwise
                // the picture zooms to twice the fit scale around the tapped point.
                float target = scale > baseScale * 1.01f ? baseScale : baseScale * 2f;
                matrix.postScale(target / scale, target / scale, e.getX(), e.getY());
                applyMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At fit scale drags are left to the pager. distanceX is the previous position
                // minus the current one, so its negation moves the picture with the finger.
                if (isZoomed()) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    public void setTouchLockListener(TouchLockListener listener) {
        touchLockListener = listener;
    }

    public void setOnSingleTapListener(SingleTapListener listener) {
        singleTapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Any new drawable resets zoom and pan to the fit.
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change refits and drops any zoom, because baseScale depends on the view size.
        fitToView();
    }

    /**
     * Scales the picture to fit the view and centres it.
     */
    private void fitToView() {
        Drawable d = getDrawable();
        // Skipped until the view has been laid out and the drawable has a positive size; drawables
        // reporting -1, such as colour drawables, are left alone.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        // Example: a 1000x2000 picture in a 500x800 view gives min(0.5, 0.4) = 0.4, drawn at
        // 400x800 with 50 px margins left and right.
        baseScale = Math.min(getWidth() / dw, getHeight() / dh);
        matrix.reset();
        matrix.postScale(baseScale, baseScale);
        matrix.postTranslate((getWidth() - dw * baseScale) / 2f, (getHeight() - dh * baseScale) / 2f);
        applyMatrix();
    }

    private float getScale() {
        matrix.getValues(values);
        // Reads only the X scale; every postScale here is uniform, so the X and Y scales match.
        return values[Matrix.MSCALE_X];
    }

    private boolean isZoomed() {
        // The 1% margin keeps float rounding after zooming back out from counting as zoomed.
        return getScale() > baseScale * 1.01f;
    }

    /**
     * Keeps the picture from leaving gaps at the edges, then shows it.
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            matrix.getValues(values);
            float scale = values[Matrix.MSCALE_X];
            float w = d.getIntrinsicWidth() * scale;
            float h = d.getIntrinsicHeight() * scale;
            float x = values[Matrix.MTRANS_X];
            float y = values[Matrix.MTRANS_Y];
            // For each axis, a picture smaller than the view is centred, and a larger one is
            // shifted so its near edge is at most 0 and its far edge at least the view size; e.g.
            // width 1000 in a 500 view with x = 100 is moved back by 100 to x = 0.
            float dx = w <= getWidth() ? (getWidth() - w) / 2f - x : Math.min(0, Math.max(getWidth() - w, x)) - x;
            float dy = h <= getHeight() ? (getHeight() - h) / 2f - y : Math.min(0, Math.max(getHeight() - h, y)) - y;
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (touchLockListener != null) {
            int action = event.getActionMasked();
            // When zoomed or with several fingers down, the pager must not take the gesture.
            // Otherwise isZoomed is false, so interception is allowed again on every single-finger
            // event at fit scale.
            if (isZoomed() || event.getPointerCount() > 1) {
                touchLockListener.disableTouchIntercept();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || !isZoomed()) {
                touchLockListener.enableTouchIntercept();
            }
        }
        // Always consumes the event so the detectors see the whole gesture from ACTION_DOWN on.
        return true;
    }
}
