/*
 * Changes its own layout-params height to fold and unfold. toggleExpand measures the natural
 * height into fullHeight and animates between the current height and 0 or fullHeight. The
 * animator's update listener feeds each value to setHeight.
 */
package com.britevio.eccalc.ichat.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Vertical layout that folds away and unfolds again with a short height animation (the dial
 * pad's key panel).
 */
public class ExpandLayout extends LinearLayout {

    private boolean expand = true;
    private int fullHeight;
    private ValueAnimator animator;

    public ExpandLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the starting state without animation. */
    public void initExpand(boolean expand) {
        // Deferred with post; setHeight does nothing while the view has no layout params.
        this.expand = expand;
        if (!expand) {
            post(() -> setHeight(0));
        }
    }

    public boolean isExpand() {
        return expand;
    }

    public void toggleExpand() {
        // Cancelling first lets a toggle in mid-animation start from the height reached so far,
        // since from is read from getHeight.
        if (animator != null) {
            animator.cancel();
        }
        // The natural height is re-measured while expanded, or when it has never been taken. While
        // folded, the value from the last expanded state is reused.
        if (fullHeight == 0 || expand) {
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            fullHeight = Math.max(getMeasuredHeight(), getHeight());
        }
        int from = getHeight();
        int to = expand ? 0 : fullHeight;
        // Flipped before the animation runs, so isExpand reports the target state at once.
        expand = !expand;
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(200);
        animator.addUpdateListener(a -> setHeight((Integer) a.getAnimatedValue()));
        animator.start();
    }

    private void setHeight(int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            return;
        }
        lp.height = height;
        setLayoutParams(lp);
    }
}
