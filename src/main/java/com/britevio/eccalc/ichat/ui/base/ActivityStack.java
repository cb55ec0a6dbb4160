package com.britevio.eccalc.ichat.ui.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open activities in the order they were created. BaseActivity and ActionBackActivity push
 * themselves in onCreate and pop themselves in onDestroy.
 */
public class ActivityStack {

    public interface OnFinishListener {
        /**
         * Called after the top activity was finished, with the activity below it (null when none).
         */
        void onFinish(Activity previous);
    }

    private static final ActivityStack INSTANCE = new ActivityStack();

    private final List<Activity> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public synchronized void push(Activity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    public synchronized void pop(Activity activity) {
        activities.remove(activity);
    }

    public synchronized Activity getTop() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** The activity opened before the given one (below it on the stack), or null. */
    public synchronized Activity getPrevious(Activity activity) {
        int index = activities.indexOf(activity);
        return index > 0 ? activities.get(index - 1) : null;
    }

    public synchronized int size() {
        return activities.size();
    }

    /**
     * Finishes the given activity, or the top one when it is null, and tells the listener which
     * activity is shown next.
     */
    public void finishTop(Activity activity, OnFinishListener listener) {
        Activity previous;
        synchronized (this) {
            Activity top = activity != null ? activity : getTop();
            if (top == null) {
                return;
            }
            activities.remove(top);
            top.finish();
            previous = getTop();
        }
        if (listener != null) {
            listener.onFinish(previous);
        }
    }

    /**
     * Finishes every activity on the stack, newest first.
     */
    public void finishAll() {
        List<Activity> copy;
        synchronized (this) {
            copy = new ArrayList<>(activities);
            activities.clear();
        }
        for (int i = copy.size() - 1; i >= 0; i--) {
            Activity activity = copy.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
