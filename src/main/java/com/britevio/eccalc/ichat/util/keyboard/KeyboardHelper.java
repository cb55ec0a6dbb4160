/*
 * Shifts the activity's content view up by as much as the soft keyboard hides of one chosen view,
 * measuring again on every global layout of the content. with() gives one helper per activity from
 * a map that holds both the activity and the helper only weakly, so if no caller keeps the helper,
 * a later call builds a fresh one. Call setActionView before register, because register does
 * nothing without an action view, and nothing when it is already registered. unregister removes
 * the listener, puts the content back at zero offset and drops the activity's entry.
 */
package com.britevio.eccalc.ichat.util.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Keeps a screen's action view (e.g. the log-in button) above the soft keyboard: while registered,
 * the content is scrolled up just enough when the keyboard covers the view, and back when it goes.
 */
public class KeyboardHelper {

    private static final WeakHashMap<Activity, WeakReference<KeyboardHelper>> HELPERS = new WeakHashMap<>();

    private final Activity activity;
    private View actionView;
    private ViewTreeObserver.OnGlobalLayoutListener listener;

    private KeyboardHelper(Activity activity) {
        this.activity = activity;
    }

    public static synchronized KeyboardHelper with(Activity activity) {
        WeakReference<KeyboardHelper> ref = HELPERS.get(activity);
        KeyboardHelper helper = ref != null ? ref.get() : null;
        if (helper == null) {
            helper = new KeyboardHelper(activity);
            HELPERS.put(activity, new WeakReference<>(helper));
        }
        return helper;
    }

    public KeyboardHelper setActionView(View view) {
        this.actionView = view;
        return this;
    }

    public void register() {
        if (listener != null || actionView == null) {
            return;
        }
        final View content = activity.findViewById(android.R.id.content);
        listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                content.getWindowVisibleDisplayFrame(visible);
                int[] loc = new int[2];
                actionView.getLocationInWindow(loc);
                // The current translation is taken back out, so this is the unshifted bottom and
                // the shift does not pile up: with an unshifted bottom of 1500 and a visible
                // bottom of 1200, the first pass sets -300, and the next pass reads 1200 - (-300)
                // = 1500 again and keeps -300.
                int bottom = loc[1] + actionView.getHeight() - (int) content.getTranslationY();
                int covered = bottom - visible.bottom;
                // When nothing is covered the content returns to its place rather than keeping the
                // last shift.
                content.setTranslationY(covered > 0 ? -covered : 0);
            }
        };
        content.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    public void unregister() {
        if (listener != null) {
            View content = activity.findViewById(android.R.id.content);
            content.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            content.setTranslationY(0);
            listener = null;
        }
        HELPERS.remove(activity);
    }
}
