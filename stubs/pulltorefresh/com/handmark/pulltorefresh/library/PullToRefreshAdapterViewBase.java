// Stand-in for the Handmark pull-to-refresh library (not served on Maven Central): the
// pull-to-refresh layout around a list (AbsListView), passing adapter, empty view and
// listeners on to the list.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        ((AdapterView<ListAdapter>) getRefreshableView()).setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }

    /** The pull indicators are not drawn by this stand-in; kept for callers that switch them off. */
    public void setShowIndicator(boolean show) {
    }

    /** Puts the empty view over the list (in a frame around it) and lets the list show it when empty. */
    public void setEmptyView(View emptyView) {
        T list = getRefreshableView();
        ViewParent listParent = list.getParent();
        FrameLayout frame;
        if (listParent instanceof FrameLayout && ((FrameLayout) listParent).getTag() == FRAME_TAG) {
            frame = (FrameLayout) listParent;
        } else {
            frame = new FrameLayout(getContext());
            frame.setTag(FRAME_TAG);
            int index = indexOfChild(list);
            ViewGroup.LayoutParams lp = list.getLayoutParams();
            removeView(list);
            frame.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(frame, index, lp);
        }
        if (emptyView != null) {
            ViewParent old = emptyView.getParent();
            if (old instanceof ViewGroup) {
                ((ViewGroup) old).removeView(emptyView);
            }
            frame.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        list.setEmptyView(emptyView);
    }

    private static final Object FRAME_TAG = new Object();

    @Override
    protected boolean isReadyForPullStart() {
        T list = getRefreshableView();
        if (list.getCount() == 0 || list.getChildCount() == 0) {
            return true;
        }
        return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        T list = getRefreshableView();
        if (list.getCount() == 0 || list.getChildCount() == 0) {
            return true;
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        return list.getLastVisiblePosition() == list.getCount() - 1
                && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }
}
