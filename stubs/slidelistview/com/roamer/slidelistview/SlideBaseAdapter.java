// Stand-in for the roamer SlideListView library (not served on Maven Central): base adapter of a
// SlideListView. Each row is built by createConvertView from the front layout and the optional
// left and right back layouts (layout id 0 = none) that a sideways swipe uncovers.
package com.roamer.slidelistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

public abstract class SlideBaseAdapter extends BaseAdapter {

    protected final Context mContext;
    private final LayoutInflater inflater;

    public SlideBaseAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
    }

    public abstract int getFrontViewId(int position);

    public abstract int getLeftBackViewId(int position);

    public abstract int getRightBackViewId(int position);

    /** Builds a row: back views under the front view, all inside one SlideItem. */
    public View createConvertView(int position) {
        SlideItem item = new SlideItem(mContext);
        int left = getLeftBackViewId(position);
        int right = getRightBackViewId(position);
        if (left != 0) {
            View back = inflater.inflate(left, item, false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(back.getLayoutParams().width,
                    ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.START);
            item.addView(back, lp);
            item.leftBack = back;
        }
        if (right != 0) {
            View back = inflater.inflate(right, item, false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(back.getLayoutParams().width,
                    ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.END);
            item.addView(back, lp);
            item.rightBack = back;
        }
        View front = inflater.inflate(getFrontViewId(position), item, false);
        item.addView(front, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, front.getLayoutParams().height));
        item.front = front;
        item.showBacks(false);
        return item;
    }

    /** One row: the front view slides sideways over the back views. */
    static class SlideItem extends FrameLayout {
        View front, leftBack, rightBack;

        SlideItem(Context context) {
            super(context);
        }

        int leftWidth() {
            return leftBack == null ? 0 : leftBack.getWidth();
        }

        int rightWidth() {
            return rightBack == null ? 0 : rightBack.getWidth();
        }

        /** Moves the front view; negative uncovers the right back view, positive the left. */
        void setOffset(float offset) {
            offset = Math.max(-rightWidth(), Math.min(leftWidth(), offset));
            front.setTranslationX(offset);
            showBacks(offset != 0);
        }

        float getOffset() {
            return front.getTranslationX();
        }

        void showBacks(boolean show) {
            if (leftBack != null) {
                leftBack.setVisibility(show ? VISIBLE : INVISIBLE);
            }
            if (rightBack != null) {
                rightBack.setVisibility(show ? VISIBLE : INVISIBLE);
            }
        }
    }
}
