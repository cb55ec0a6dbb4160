/*
 * Shows a picture through the image matrix. fit scales the picture to fit inside the view and
 * centres it. Pinch and double tap change a zoom factor kept between 1 and 4 relative to that
 * fitted size, and drags translate the matrix. Every change passes through clampAndApply. On each
 * axis it centres the picture where it is smaller than the view and otherwise closes any gap at
 * the edges. Taps and long presses go out as broadcasts limited to this app's package.
 */
package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView for viewing a picture: it fits the picture in the view, zooms with two fingers or a
 * double tap (up to 4x), and pans a zoomed picture by dragging. A tap and a long press are
 * broadcast in the app as "singledown" and "longpress" (the picture preview's actions).
 */
public class ZoomImageView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private final Matrix matrix = new Matrix();
    /**
     * baseScale maps picture pixels to view pixels at the fitted size; scale is the extra zoom on
     * top of it, from 1 to MAX_SCALE.
     */
    private float baseScale = 1f;
    private float scale = 1f;
    private int imageWidth, imageHeight;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Scroll distances are measured from the previous event and point opposite to the
                // finger's movement, hence the negation.
                matrix.postTranslate(-dx, -dy);
                clampAndApply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When zoomed in, the factor 1/scale brings the zoom back to 1; at the fitted size
                // it doubles, around the tapped point.
                zoomBy(scale > 1.01f ? 1f / scale : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                getContext().sendBroadcast(new Intent("singledown").setPackage(getContext().getPackageName()));
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                getContext().sendBroadcast(new Intent("longpress").setPackage(getContext().getPackageName()));
            }
        });
    }

    /** The size of the picture in pixels; the view fits it in again. */
    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        fit();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null) {
            imageWidth = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
        }
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        int w = getWidth(), h = getHeight();
        // Nothing is fitted until both the view and the picture have a size; whichever caller runs
        // once both are known does it, and each fit drops any zoom and pan.
        if (w == 0 || h == 0 || imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        // The smaller ratio keeps the whole picture visible: a 2000 x 1000 picture in a 1000 x
        // 1000 view gets 0.5, is drawn 1000 x 500 and is moved down 250 px.
        baseScale = Math.min((float) w / imageWidth, (float) h / imageHeight);
        scale = 1f;
        matrix.reset();
        matrix.postScale(baseScale, baseScale);
        matrix.postTranslate((w - imageWidth * baseScale) / 2f, (h - imageHeight * baseScale) / 2f);
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float fx, float fy) {
        // The target zoom is clamped first and the factor recomputed from it: at scale 3 a factor
        // of 2 gives 4, so the matrix is scaled by only 4/3.
        float next = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        factor = next / scale;
        scale = next;
        matrix.postScale(factor, factor, fx, fy);
        clampAndApply();
    }

    private void clampAndApply() {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        RectF r = new RectF(0, 0, imageWidth, imageHeight);
        matrix.mapRect(r);
        float dx = 0, dy = 0;
        int w = getWidth(), h = getHeight();
        if (r.width() <= w) {
            // For a view 1000 px wide and a picture drawn 800 px wide with left at 50, dx is 100 -
            // 50 = 50, which centres it.
            dx = (w - r.width()) / 2f - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < w) {
            dx = w - r.right;
        }
        if (r.height() <= h) {
            dy = (h - r.height()) / 2f - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < h) {
            dy = h - r.bottom;
        }
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed in, the parent is asked not to intercept, so drags pan the picture; at the
        // fitted size the parent may take the gesture.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(scale > 1.01f);
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
