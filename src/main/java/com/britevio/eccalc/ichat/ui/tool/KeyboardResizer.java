/*
 * Keeps an activity's content view above the soft keyboard. It listens to every global layout
 * pass, measures the visible window frame, and sets the content view's height from that
 * measurement. The first pass records the height without a keyboard. Later passes shrink the view
 * when the keyboard covers more than a quarter of the root view, and restore the recorded height
 * otherwise.
 */
package com.britevio.eccalc.ichat.ui.tool;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardResizer {


    private int statusBarHeight;
    private boolean firstLayout = true;
    private int normalHeight;
    private int lastVisibleHeight;

    private FrameLayout.LayoutParams contentParams;
    private View contentView;
    private Activity activity;

    /**
     * 调整页面自适应软键盘
     */
    public static void assist(Activity activity) {
        // The instance stays reachable through the layout listener it registers, so callers need
        // not keep a reference.
        new KeyboardResizer(activity);
    }

    private KeyboardResizer(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        this.activity = activity;
        FrameLayout content = activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (firstLayout) {
                    // Taken once, on the first layout, and restored whenever the keyboard is
                    // judged hidden.
                    normalHeight = contentView.getHeight();
                    firstLayout = false;
                }
                adjustContentHeight();
            }
        });
        // The cast holds because the view is the first child of the content FrameLayout.
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void adjustContentHeight() {
        int visibleHeight = computeVisibleHeight();
        // lastVisibleHeight starts at zero, so the first pass always adjusts. After that, the
        // layout pass caused by requestLayout below sees the same visible height, and this check
        // stops it from looping.
        if (visibleHeight != lastVisibleHeight) {
            int rootHeight = contentView.getRootView().getHeight();//根视图的高度
            int height = rootHeight - visibleHeight;//软键盘显示的高度
            // Example: a root of 2000 and a visible height of 1200 give 800, which is above 500,
            // so the keyboard counts as shown and the height becomes 1200 (plus statusBarHeight
            // from KitKat on). A visible height of 1900 gives 100, which restores normalHeight.
            if (height > rootHeight / 4) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    contentParams.height = rootHeight - height;//表示软键盘显示，调整activity的显示高度
                } else {
                    contentParams.height = rootHeight - height + statusBarHeight;//表示软键盘显示，调整activity的显示高度
                }
            } else {
                contentParams.height = normalHeight;
            }
            contentView.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }

    private int computeVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}
