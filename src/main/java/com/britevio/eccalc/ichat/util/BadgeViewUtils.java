/*
 * Sets a row's unread badge from a count, and a null view is ignored.
 */
package com.britevio.eccalc.ichat.util;

import android.view.View;
import android.widget.TextView;

/**
 * The unread-count badge of a list row: hidden at 0, "99+" above 99.
 */
public class BadgeViewUtils {

    public static void setBadgeCount(TextView badge, int count) {
        if (badge == null) {
            return;
        }
        if (count <= 0) {
            badge.setVisibility(View.GONE);
        } else {
            // A count of 101 shows "99+" and 99 shows "99"; the text is set only when the badge is
            // shown, so a hidden badge keeps its old text.
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        }
    }
}
