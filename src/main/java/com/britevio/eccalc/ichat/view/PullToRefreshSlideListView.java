/*
 * Gives the pull-to-refresh base a SlideListView as its refreshable child, so a list with
 * sideways-sliding rows also gets pull-to-refresh; both constructors only pass through to the
 * base.
 */
package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.roamer.slidelistview.SlideListView;

/**
 * Pull-to-refresh around a SlideListView (rows that slide sideways to show a delete button).
 */
public class PullToRefreshSlideListView extends PullToRefreshAdapterViewBase<SlideListView> {

    public PullToRefreshSlideListView(Context context) {
        super(context);
    }

    public PullToRefreshSlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The base class calls this to build the wrapped view; the list gets the platform list id so
     * lookups by that id find it.
     */
    @Override
    protected SlideListView createRefreshableView(Context context, AttributeSet attrs) {
        SlideListView listView = new SlideListView(context);
        listView.setId(android.R.id.list);
        return listView;
    }
}
