// Stand-in for the Handmark pull-to-refresh library (not served on Maven Central): a ListView
// with pull-to-refresh. As in the library, the list holds one empty header row that can't be
// selected, so the list's positions count it as position 0.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context);
        listView.setId(android.R.id.list);
        listView.addHeaderView(new View(context), null, false);
        return listView;
    }
}
