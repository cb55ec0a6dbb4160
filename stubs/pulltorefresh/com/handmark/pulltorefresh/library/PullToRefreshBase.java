// Stand-in for the Handmark pull-to-refresh library (not served on Maven Central): a vertical
// layout holding a scrollable view between a hidden header and footer. Pulling the view past its
// top (or bottom) edge shows the header (footer); releasing it far enough starts a refresh and
// calls the OnRefreshListener(2) until onRefreshComplete().
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Only three modes exist here; the Handmark library also has others, such as DISABLED and
     * MANUAL_REFRESH_ONLY.
     */
    public enum Mode {
        PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final float FRICTION = 2.0f;

    private final T refreshableView;
    private final LoadingLayout header;
    private final LoadingLayout footer;
    private Mode mode = Mode.PULL_FROM_START;
    private boolean modeSetByUser;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private boolean refreshing;
    private boolean pullingFromStart;
    private boolean beingDragged;
    private float initialY, lastY, initialX;
    private final int touchSlop;
    private final Scroller scroller;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
        header = new LoadingLayout(context, true);
        footer = new LoadingLayout(context, false);
        refreshableView = createRefreshableView(context, attrs);
        super.addView(header, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, header.size()));
        super.addView(refreshableView, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        super.addView(footer, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footer.size()));
        setPadding(0, -header.size(), 0, -footer.size());
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True while the refreshable view shows its very first row at the top. */
    protected abstract boolean isReadyForPullStart();

    /** True while the refreshable view shows its very last row at the bottom. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        modeSetByUser = true;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
        // The Handmark library keeps the mode as it is when this listener is set; this stub
        // switches to BOTH unless setMode was called first.
        if (!modeSetByUser) {
            mode = Mode.BOTH;
        }
    }

    /** Shows the header as refreshing and calls the refresh listener after delayMillis. */
    public void setPullDownRefreshing(int delayMillis) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        pullingFromStart = true;
        header.setState(LoadingLayout.REFRESHING);
        smoothScrollTo(-header.size());
        postDelayed(this::callRefreshListener, delayMillis);
    }

    public final void onRefreshComplete() {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        header.setState(LoadingLayout.PULL);
        footer.setState(LoadingLayout.PULL);
        smoothScrollTo(0);
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    private void callRefreshListener() {
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (pullingFromStart) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = event.getY();
                initialX = event.getX();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                detectDrag(event);
                break;
            default:
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    private boolean detectDrag(MotionEvent event) {
        float dy = event.getY() - lastY;
        float dx = event.getX() - initialX;
        if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
            if (dy > 0 && mode.allowsStart() && isReadyForPullStart()) {
                pullingFromStart = true;
                beingDragged = true;
                initialY = lastY = event.getY();
            } else if (dy < 0 && mode.allowsEnd() && isReadyForPullEnd()) {
                pullingFromStart = false;
                beingDragged = true;
                initialY = lastY = event.getY();
            }
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = event.getY();
                initialX = event.getX();
                beingDragged = false;
                return (mode.allowsStart() && isReadyForPullStart()) || (mode.allowsEnd() && isReadyForPullEnd());
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && !detectDrag(event)) {
                    return true;
                }
                lastY = event.getY();
                int offset;
                LoadingLayout layout = pullingFromStart ? header : footer;
                if (pullingFromStart) {
                    offset = Math.round(Math.min(initialY - lastY, 0) / FRICTION);
                } else {
                    offset = Math.round(Math.max(initialY - lastY, 0) / FRICTION);
                }
                scrollTo(0, offset);
                layout.setState(Math.abs(offset) >= layout.size() ? LoadingLayout.RELEASE : LoadingLayout.PULL);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!beingDragged) {
                    return false;
                }
                beingDragged = false;
                LoadingLayout l = pullingFromStart ? header : footer;
                if (Math.abs(getScrollY()) >= l.size() && (onRefreshListener != null || onRefreshListener2 != null)) {
                    refreshing = true;
                    l.setState(LoadingLayout.REFRESHING);
                    smoothScrollTo(pullingFromStart ? -l.size() : l.size());
                    // The listener runs at once, while the header or footer is still scrolling
                    // into place; the Handmark library calls it only after that scroll has
                    // finished.
                    callRefreshListener();
                } else {
                    smoothScrollTo(0);
                }
                return true;
            default:
                return false;
        }
    }

    private void smoothScrollTo(int y) {
        scroller.forceFinished(true);
        scroller.startScroll(0, getScrollY(), 0, y - getScrollY(), 250);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    /** Header or footer: an arrow text and a spinner, drawn with plain views. */
    static class LoadingLayout extends LinearLayout {
        static final int PULL = 0, RELEASE = 1, REFRESHING = 2;
        private final boolean start;
        private final TextView label;
        private final ProgressBar progress;
        private final int size;

        LoadingLayout(Context context, boolean start) {
            super(context);
            this.start = start;
            size = (int) (56 * context.getResources().getDisplayMetrics().density);
            setGravity(Gravity.CENTER);
            setOrientation(HORIZONTAL);
            progress = new ProgressBar(context);
            int p = (int) (24 * context.getResources().getDisplayMetrics().density);
            addView(progress, new LayoutParams(p, p));
            label = new TextView(context);
            label.setTextColor(Color.GRAY);
            label.setPadding(p / 2, 0, 0, 0);
            addView(label);
            setState(PULL);
        }

        int size() {
            return size;
        }

        void setState(int state) {
            progress.setVisibility(state == REFRESHING ? VISIBLE : GONE);
            switch (state) {
                case RELEASE:
                    // The Handmark library shows text labels for pull, release and refreshing,
                    // next to an image; this stub shows arrow characters instead, plus the spinner
                    // while refreshing.
                    label.setText(start ? "↑" : "↓");
                    break;
                case REFRESHING:
                    label.setText("…");
                    break;
                default:
                    label.setText(start ? "↓" : "↑");
                    break;
            }
        }
    }
}
