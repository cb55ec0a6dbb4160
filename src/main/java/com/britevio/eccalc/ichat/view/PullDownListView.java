/*
 * Header and footer are spinner rows held at 1px and invisible until a pull. dispatchTouchEvent
 * records where each gesture starts. On the first move toward an end while the list sits there,
 * onTouchEvent enters a pull mode and rebases downY, then sizes the row from the drag divided by
 * FRICTION. On release, a row at least threshold tall is held at threshold and the listener is
 * called once; a shorter row collapses. refreshing and loadingMore block a new pull of the same
 * kind until the matching finish call.
 */
package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * ListView that loads more by gesture: pulling down past its first row shows a spinner header
 * and calls onRefresh (until finishRefresh), pulling up past its last row shows a spinner footer
 * and calls onLoadMore (until finishLoadMore). setNeedRefresh(false) ends the pull-down once
 * nothing older is left; setRefreshEnabled switches both gestures.
 */
public class PullDownListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final float FRICTION = 2f;

    private final LinearLayout header;
    private final LinearLayout footer;
    /**
     * 48dp: the row height a release must reach to start loading, and the height the row stays at
     * while loading.
     */
    private final int threshold;
    private OnRefreshListener refreshListener;
    private boolean needRefresh = true;
    private boolean refreshEnabled = true;
    private boolean refreshing;
    private boolean loadingMore;
    private float downY;
    private int pullMode; // 0 none, 1 down at top, -1 up at bottom

    public PullDownListView(Context context) {
        this(context, null);
    }

    public PullDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = (int) (48 * getResources().getDisplayMetrics().density);
        header = spinnerRow(context);
        footer = spinnerRow(context);
        // Passing false for isSelectable keeps the spinner rows from being clicked or selected.
        addHeaderView(header, null, false);
        addFooterView(footer, null, false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private LinearLayout spinnerRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        ProgressBar bar = new ProgressBar(context);
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        row.addView(bar, new LinearLayout.LayoutParams(size, size));
        // Starts at the 1px collapsed height that setRowHeight also falls back to.
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        row.setVisibility(View.INVISIBLE);
        return row;
    }

    private void setRowHeight(LinearLayout row, int height) {
        ViewGroup.LayoutParams lp = row.getLayoutParams();
        // The height never goes below 1px, and the row is visible only above that, so 0 or a
        // negative value means collapsed.
        lp.height = Math.max(1, height);
        row.setLayoutParams(lp);
        row.setVisibility(height > 1 ? View.VISIBLE : View.INVISIBLE);
    }

    public void setRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    /** false once there is nothing more to pull down for. */
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public void setRefreshEnabled(boolean enabled) {
        this.refreshEnabled = enabled;
    }

    public void finishRefresh() {
        refreshing = false;
        setRowHeight(header, 0);
    }

    public void finishLoadMore() {
        loadingMore = false;
        setRowHeight(footer, 0);
    }

    private boolean atTop() {
        if (getChildCount() == 0) {
            return true;
        }
        // True only when the first row, the header, is shown with its top inside the padding. An
        // empty list counts as being at both ends.
        return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
    }

    private boolean atBottom() {
        if (getChildCount() == 0) {
            return true;
        }
        return getLastVisiblePosition() == getCount() - 1
                && getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Reset before any child or onTouchEvent sees the gesture, so a pull never carries
            // over into the next touch.
            downY = ev.getY();
            pullMode = 0;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With gestures off or no listener, the list scrolls normally.
        if (!refreshEnabled || refreshListener == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (pullMode == 0) {
                    // Only pulls down check needRefresh; pulls up do not.
                    if (dy > 0 && needRefresh && !refreshing && atTop()) {
                        pullMode = 1;
                        // Rebasing to where the pull starts makes the row grow from zero instead
                        // of jumping by the distance already moved.
                        downY = ev.getY();
                    } else if (dy < 0 && !loadingMore && atBottom()) {
                        pullMode = -1;
                        downY = ev.getY();
                    }
                } else {
                    // The row grows at half the finger distance: a 200px drag gives a 100px row,
                    // so at density 3 the 144px threshold needs a 288px drag.
                    int h = (int) (Math.abs(ev.getY() - downY) / FRICTION);
                    // Moving back past the start point falls through to normal scrolling, and the
                    // row keeps its last height until release.
                    if (pullMode == 1 && ev.getY() >= downY) {
                        setRowHeight(header, h);
                        // Keeps the list anchored at the growing header.
                        setSelection(0);
                        return true;
                    } else if (pullMode == -1 && ev.getY() <= downY) {
                        setRowHeight(footer, h);
                        setSelection(getCount() - 1);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pullMode == 1) {
                    pullMode = 0;
                    // A release at or past threshold starts one refresh. refreshing stays true
                    // until finishRefresh, which also collapses the header.
                    if (header.getLayoutParams().height >= threshold) {
                        refreshing = true;
                        setRowHeight(header, threshold);
                        refreshListener.onRefresh();
                    } else {
                        setRowHeight(header, 0);
                    }
                } else if (pullMode == -1) {
                    pullMode = 0;
                    if (footer.getLayoutParams().height >= threshold) {
                        loadingMore = true;
                        setRowHeight(footer, threshold);
                        refreshListener.onLoadMore();
                    } else {
                        setRowHeight(footer, 0);
                    }
                }
                break;
            default:
                break;
        }
        // Moves outside a pull, and every up or cancel, still reach ListView so scrolling and
        // clicks keep working.
        return super.onTouchEvent(ev);
    }
}
