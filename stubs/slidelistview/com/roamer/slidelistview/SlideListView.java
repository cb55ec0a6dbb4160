// Stand-in for the roamer SlideListView library (not served on Maven Central): a ListView whose
// rows (built by a SlideBaseAdapter) slide sideways under a horizontal swipe to uncover their
// back views (e.g. a delete button). One row is open at a time; a tap elsewhere closes it.
package com.roamer.slidelistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class SlideListView extends ListView {

    private final int touchSlop;
    private float downX, downY;
    private SlideBaseAdapter.SlideItem touchedItem;
    private SlideBaseAdapter.SlideItem openItem;
    private boolean sliding;
    private float startOffset;

    public SlideListView(Context context) {
        this(context, null);
    }

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private SlideBaseAdapter.SlideItem itemAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SlideBaseAdapter.SlideItem ? (SlideBaseAdapter.SlideItem) child : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                sliding = false;
                touchedItem = itemAt(downX, downY);
                if (openItem != null && openItem != touchedItem) {
                    close(openItem);
                    return true;
                }
                if (touchedItem != null && touchedItem == openItem) {
                    // a tap on the open row's front closes it; its back views stay clickable
                    float offset = openItem.getOffset();
                    float x = ev.getX();
                    boolean onBack = offset < 0 ? x > getWidth() + offset : x < offset;
                    if (!onBack) {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchedItem != null && Math.abs(ev.getX() - downX) > touchSlop
                        && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
                    sliding = true;
                    startOffset = touchedItem.getOffset();
                    downX = ev.getX();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchedItem != null && openItem == touchedItem && !sliding && ev.getActionMasked() == MotionEvent.ACTION_UP) {
            close(openItem);
            return true;
        }
        if (!sliding && openItem != null && touchedItem != openItem) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                touchedItem = null;
            }
            return true;
        }
        if (!sliding) {
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && touchedItem != null
                    && Math.abs(ev.getX() - downX) > touchSlop
                    && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
                sliding = true;
                startOffset = touchedItem.getOffset();
                downX = ev.getX();
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            } else {
                return super.onTouchEvent(ev);
            }
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                touchedItem.setOffset(startOffset + ev.getX() - downX);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                sliding = false;
                float offset = touchedItem.getOffset();
                if (offset < 0 && -offset > touchedItem.rightWidth() / 2f) {
                    animate(touchedItem, -touchedItem.rightWidth());
                    openItem = touchedItem;
                } else if (offset > 0 && offset > touchedItem.leftWidth() / 2f) {
                    animate(touchedItem, touchedItem.leftWidth());
                    openItem = touchedItem;
                } else {
                    close(touchedItem);
                }
                return true;
            default:
                return true;
        }
    }

    private void close(SlideBaseAdapter.SlideItem item) {
        animate(item, 0);
        if (openItem == item) {
            openItem = null;
        }
    }

    private static void animate(final SlideBaseAdapter.SlideItem item, float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(item.getOffset(), to);
        animator.setDuration(180);
        animator.addUpdateListener(a -> item.setOffset((Float) a.getAnimatedValue()));
        animator.start();
    }

    /** Closes the open row at once (rows are recycled when the data changes). */
    @Override
    protected void handleDataChanged() {
        if (openItem != null) {
            openItem.setOffset(0);
            openItem = null;
        }
        super.handleDataChanged();
    }
}
