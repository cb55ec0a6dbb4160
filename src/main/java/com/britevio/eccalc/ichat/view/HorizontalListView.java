/*
 * Adds a view for every adapter row as a child, in order, so a child's index equals its adapter
 * position. onMeasure and onLayout rebuild the children when dataChanged is set. onLayout sums the
 * children's widths into contentWidth and clamps scrollOffset. Scrolling changes only scrollOffset
 * and re-places the children with layoutChildren, without a new measure. Touches first go through
 * onInterceptTouchEvent and then to the GestureDetector, which drives dragging, flinging through
 * the OverScroller, and taps.
 */
package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A list laid out from left to right: it shows every row of its ListAdapter side by side,
 * scrolls horizontally by drag and fling, and reports a tap on a row to its OnItemClickListener.
 * Meant for short lists (it keeps all rows as children).
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Pixels the content is shifted left; kept within 0 to maxOffset().
     */
    private int scrollOffset;
    private int contentWidth;
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private final int touchSlop;
    private float downX;
    /**
     * True when the children must be rebuilt from the adapter; starts true so the first measure
     * builds them.
     */
    private boolean dataChanged = true;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Both notifications only mark the children for rebuild; the work happens in the next
            // measure or layout.
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling. Returning true makes the detector follow the rest of the
                // gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, which raises the offset and
                // moves the content left.
                scrollContentBy((int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A leftward fling has a negative velocityX, so it is negated to raise the offset.
                // The fling is bounded to 0 to maxOffset.
                scroller.fling(scrollOffset, 0, (int) -velocityX, 0, 0, maxOffset(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Rect r = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(r);
                    // Hit rects are in this view's coordinates, the same as the event's, so no
                    // conversion is needed.
                    if (r.contains((int) e.getX(), (int) e.getY())) {
                        // The child index is passed as the adapter position.
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Unregistering keeps the old adapter's changes from triggering rebuilds.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // A new adapter always starts scrolled to its first row.
        scrollOffset = 0;
        dataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // No row is ever in a selected state here; setSelection only scrolls.
        return null;
    }

    @Override
    public void setSelection(int position) {
        if (position >= 0 && position < getChildCount()) {
            // The child's left already reflects scrollOffset, so this is the change still needed.
            scrollContentBy(getChildAt(position).getLeft() - getPaddingLeft());
        }
    }

    private void rebuildChildren() {
        // Old children are captured before removal so each can be passed back as convertView for
        // the same position.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View convert = i < old.length ? old[i] : null;
            View child = adapter.getView(i, convert, this);
            LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                // Rows without params take their natural width and the full height.
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            // addViewInLayout does not request another layout, so it can run in the middle of
            // measure or layout.
            addViewInLayout(child, -1, lp, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            rebuildChildren();
            dataChanged = false;
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // Rows without a fixed width are measured with no limit, since content may exceed the
            // view and scroll.
            int cw = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int ch;
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                ch = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            } else if (lp.height >= 0) {
                // A fixed row height is capped at the space available: a 300 px row in 200 px gets
                // exactly 200.
                ch = MeasureSpec.makeMeasureSpec(Math.min(lp.height, height), MeasureSpec.EXACTLY);
            } else {
                // MATCH_PARENT gets an exact height only when this view's own height is exact;
                // otherwise the row may use up to the available height.
                ch = MeasureSpec.makeMeasureSpec(height, lp.height == LayoutParams.MATCH_PARENT && heightMode == MeasureSpec.EXACTLY
                        ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            }
            child.measure(cw, ch);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        int h = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
                : resolveSize(maxChildHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        // The width always takes the spec size, whatever the children measure.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (dataChanged) {
            rebuildChildren();
            dataChanged = false;
            // Covers data that changed after the last measure: the new children must be measured
            // before they are placed.
            measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        }
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            x += getChildAt(i).getMeasuredWidth();
        }
        contentWidth = x - getPaddingLeft();
        // Re-clamped after content or size changes. Content shrinking from 800 to 500 px in a 300
        // px view lowers the maximum to 200, so an offset of 350 becomes 200.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxOffset()));
        layoutChildren();
    }

    private void layoutChildren() {
        int x = getPaddingLeft() - scrollOffset;
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    private int maxOffset() {
        // Content width minus the inner width: 800 px content in a 320 px view with 10 px padding
        // each side gives 500.
        return Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private void scrollContentBy(int dx) {
        int next = Math.max(0, Math.min(scrollOffset + dx, maxOffset()));
        // At either end the clamped value does not change, so no layout or redraw is done.
        if (next != scrollOffset) {
            scrollOffset = next;
            layoutChildren();
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Turns the scroller's absolute position into a step for scrollContentBy, and keeps
            // asking for frames until the fling finishes.
            scrollContentBy(scroller.getCurrX() - scrollOffset);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                // The down event is fed here because, once a move is intercepted, onTouchEvent
                // receives only the later events and the detector needs the down to track the
                // drag.
                gestureDetector.onTouchEvent(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                // Taken over only after horizontal movement beyond the touch slop, so taps and
                // small moves still reach the rows.
                return Math.abs(ev.getX() - downX) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops ancestors from taking the gesture while moving and lets them intercept again on
        // any other action.
        getParent().requestDisallowInterceptTouchEvent(event.getActionMasked() == MotionEvent.ACTION_MOVE);
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
