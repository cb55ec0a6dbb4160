/*
 * Registers itself as its own scroll listener. Each onScroll recomputes the header to pin: the
 * nearest header at or above the first visible row. That header's view is built and laid out
 * off-screen once per section and cached in pinnedView. dispatchDraw paints it over the rows at
 * the top padding, moved up by pinnedOffset when the next header reaches it.
 */
package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose section headers stay pinned at the top while their section scrolls under them;
 * the next header pushes the pinned one up. Which rows are headers is told by the adapter's
 * {@link PinnedSectionAdapter#isItemViewTypePinned(int)}.
 */
public class PinnedSectionListView extends ListView implements AbsListView.OnScrollListener {

    public interface PinnedSectionAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    /**
     * -1 means nothing is pinned; kept in step with pinnedView.
     */
    private int pinnedPosition = -1;
    /**
     * Zero or negative: how far the next header pushes the pinned one up.
     */
    private int pinnedOffset;
    private boolean shadowVisible;
    private final GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x55000000, 0x00000000});

    public PinnedSectionListView(Context context) {
        super(context);
        // Without this, onScroll never runs and nothing is pinned.
        super.setOnScrollListener(this);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public void setShadowVisible(boolean visible) {
        shadowVisible = visible;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The cached header came from the old adapter, so it is dropped.
        pinnedView = null;
        pinnedPosition = -1;
        super.setAdapter(adapter);
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        return adapter instanceof PinnedSectionAdapter
                && ((PinnedSectionAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updatePinned(firstVisibleItem, visibleItemCount);
    }

    private void updatePinned(int first, int visible) {
        ListAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() == 0 || visible == 0) {
            pinnedView = null;
            pinnedPosition = -1;
            return;
        }
        int section = -1;
        // Walks back from the first visible row to its section header. The clamp covers a first
        // position past the adapter's end.
        for (int i = Math.min(first, adapter.getCount() - 1); i >= 0; i--) {
            if (isPinned(adapter, i)) {
                section = i;
                break;
            }
        }
        // If there is no header above, or the header is itself the first row and fully visible,
        // the real row already shows and nothing is pinned.
        if (section < 0 || (section == first && getChildAt(0) != null && getChildAt(0).getTop() >= getPaddingTop())) {
            pinnedView = null;
            pinnedPosition = -1;
            invalidate();
            return;
        }
        // Rebuilt only when the section changes. It is measured at the list's inner width with
        // unlimited height, and getView gets no recycled view, so the pinned copy is separate from
        // any row.
        if (section != pinnedPosition || pinnedView == null) {
            View v = adapter.getView(section, null, this);
            int w = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            v.measure(w, h);
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            pinnedView = v;
            pinnedPosition = section;
        }
        pinnedOffset = 0;
        // Only the first header found among the visible rows below counts.
        for (int i = 1; i < visible; i++) {
            int pos = first + i;
            if (pos < adapter.getCount() && isPinned(adapter, pos)) {
                View next = getChildAt(i);
                // When that header overlaps the pinned one's space, the overlap becomes the
                // offset. With a 60px header, no padding and the next header's top at 40,
                // pinnedOffset is -20, which pushes the pinned header up 20px.
                if (next != null && next.getTop() < pinnedView.getHeight() + getPaddingTop()) {
                    pinnedOffset = next.getTop() - pinnedView.getHeight() - getPaddingTop();
                }
                break;
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the rows, so the pinned header covers those scrolling beneath it.
        super.dispatchDraw(canvas);
        if (pinnedView == null) {
            return;
        }
        int save = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
        // Clips to the header plus 8px of room for the shadow when it is shown.
        canvas.clipRect(0, 0, pinnedView.getWidth(), pinnedView.getHeight() + (shadowVisible ? 8 : 0));
        pinnedView.draw(canvas);
        if (shadowVisible) {
            shadow.setBounds(0, pinnedView.getHeight(), pinnedView.getWidth(),
                    pinnedView.getHeight() + (int) (4 * getResources().getDisplayMetrics().density));
            shadow.draw(canvas);
        }
        canvas.restoreToCount(save);
    }
}
