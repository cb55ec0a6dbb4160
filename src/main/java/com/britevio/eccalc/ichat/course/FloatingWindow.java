/*
 * A draggable overlay window that shows a view as a small 260×300 pixel window above other apps
 * and moves it as the user drags. show adds the view through the application context's
 * WindowManager and attaches the touch listener. hide removes the view, and the attached flag
 * makes repeated show or hide calls do nothing. The touch listener uses the same layoutParams
 * object across show/hide cycles, so the window keeps its last position. It moves the window by
 * per-event deltas on ACTION_MOVE and swallows the ACTION_UP of a real drag so that it does not
 * also count as a click.
 */
package com.britevio.eccalc.ichat.course;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.britevio.eccalc.ichat.MyApplication;

/**
 * 可拖动的悬浮窗
 */
public class FloatingWindow {

    /**
     * Guards addView/removeView so a view is never added twice or removed when not attached.
     */
    private boolean attached;
    private final WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;

    private View floatView;

    /**
     * Raw screen coordinates of the previous touch event; each move is measured from here.
     */
    private int lastRawX = 0;
    private int lastRawY = 0;

    /**
     * Raw coordinates where the current gesture started, used only to tell a drag from a tap on
     * release.
     */
    private int downRawX = 0;
    private int downRawY = 0;
    Context context;

    public FloatingWindow(Context context) {
        this.context = context;
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST);
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = 260;
        layoutParams.height = 300;
    }

    public void show(View view) {
        if (!attached) {
            attached = true;
            this.floatView = view;
            // Uses the application context rather than the constructor's context, so the window
            // does not depend on the caller's lifetime.
            windowManager = (WindowManager) MyApplication.getAppContext().getSystemService(MyApplication.getAppContext().WINDOW_SERVICE);

            windowManager.addView(view, layoutParams);

            floatView.setOnTouchListener(touchListener);

        }
    }

    public void hide() {
        if (attached) {
            attached = false;
            windowManager.removeView(floatView);
        }
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Both the last and the down positions start at the touch point, so the first move
                // delta is measured from it.
                lastRawX = (int) event.getRawX();
                downRawX = lastRawX;
                lastRawY = (int) event.getRawY();
                downRawY = lastRawY;
            } else if (MotionEvent.ACTION_UP == action) {

                int upRawX = (int) event.getRawX();
                int upRawY = (int) event.getRawY();

                int distanceX = upRawX - downRawX;
                int distanceY = upRawY - downRawY;

                // 拖动过的不再当作点击处理
                if (Math.abs(distanceX) > 5 || Math.abs(distanceY) > 5) {
                    return true;
                }
            } else if (MotionEvent.ACTION_MOVE == action) {

                // The delta is taken from the previous event, not from the down point, so it is
                // added incrementally: last x 100, now 130 moves the window 30 pixels right.
                int x = (int) event.getRawX() - lastRawX;
                int y = (int) event.getRawY() - lastRawY;
                layoutParams.x = layoutParams.x + x;
                layoutParams.y = layoutParams.y + y;
                windowManager.updateViewLayout(floatView, layoutParams);
                // Must be stored after updating the layout, or the next move would reapply the
                // same distance.
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();

            }
            // Returning false lets the view's own click and touch handling run for down, move and
            // short up events.
            return false;
        }
    };

}
