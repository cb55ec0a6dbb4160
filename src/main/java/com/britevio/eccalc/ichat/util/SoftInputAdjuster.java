package com.britevio.eccalc.ichat.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Keeps the focused field of a full-screen (immersive) form above the soft keyboard: such a
 * window is not resized by adjustResize, so the content's height is set to the part of the window
 * the keyboard leaves visible.
 */
public class SoftInputAdjuster {

    private final View content;
    private final FrameLayout.LayoutParams params;
    private int lastVisibleHeight;

    public static void attach(Activity activity) {
        new SoftInputAdjuster(activity);
    }

    private SoftInputAdjuster(Activity activity) {
        FrameLayout frame = activity.findViewById(android.R.id.content);
        content = frame.getChildAt(0);
        if (content == null) {
            params = null;
            return;
        }
        params = (FrameLayout.LayoutParams) content.getLayoutParams();
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjust();
            }
        });
    }

    private void adjust() {
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        int visibleHeight = r.bottom;
        if (visibleHeight == lastVisibleHeight) {
            return;
        }
        int fullHeight = content.getRootView().getHeight();
        int hidden = fullHeight - visibleHeight;
        if (hidden > fullHeight / 4) {
            params.height = visibleHeight;
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        content.requestLayout();
        lastVisibleHeight = visibleHeight;
    }
}
