/*
 * Builds the two-tab bar in code; the caller places the root from getView in its own layout. Each
 * tab cell holds a title that fills the height and, below it, a 48x2 dp underline in the theme's
 * title colour. select is the one place that repaints the tabs and, for taps, notifies the
 * listener.
 */
package com.britevio.eccalc.ichat.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.util.ThemeUtil;

/**
 * Two tabs side by side (index 0: my groups, index 1: group chats); the selected one is
 * underlined. A tap selects a tab and reports its index to the OnSwitchListener. The second
 * constructor argument selects tab 1 at start instead of tab 0.
 */
public class GroupSwitchBar {

    public interface OnSwitchListener {
        void onSwitch(int index);
    }

    private final LinearLayout root;
    private final TextView[] tabs = new TextView[2];
    private final View[] lines = new View[2];
    private OnSwitchListener listener;
    /**
     * Starts at -1 so the constructor's first select always applies its colours.
     */
    private int selected = -1;

    public GroupSwitchBar(Activity activity, boolean secondSelected) {
        float d = activity.getResources().getDisplayMetrics().density;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        // 44 dp high; the two cells get equal widths through weight 1 each.
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (44 * d)));
        String[] titles = {InternationalizationHelper.getString("JXGroupVC_MyRoom"),
                InternationalizationHelper.getString("JXMessageObject_GroupChat")};
        for (int i = 0; i < 2; i++) {
            final int index = i;
            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView tab = new TextView(activity);
            tab.setText(titles[i]);
            tab.setTextSize(15);
            tab.setGravity(Gravity.CENTER);
            // Height 0 with weight 1 gives the title all the cell height left above the underline.
            cell.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            View line = new View(activity);
            line.setBackgroundColor(ThemeUtil.getTitleTextColor());
            cell.addView(line, new LinearLayout.LayoutParams((int) (48 * d), (int) (2 * d)));
            cell.setOnClickListener(v -> select(index, true));
            root.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tabs[i] = tab;
            lines[i] = line;
        }
        // Not reported to the listener: notify is false.
        select(secondSelected ? 1 : 0, false);
    }

    public View getView() {
        return root;
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    private void select(int index, boolean notify) {
        // A tap on the tab already selected does nothing and does not call the listener.
        if (index == selected) {
            return;
        }
        selected = index;
        for (int i = 0; i < 2; i++) {
            tabs[i].setTextColor(i == index ? 0xFF333333 : 0xFF999999);
            // INVISIBLE rather than GONE keeps the underline's space, so the titles do not shift
            // when the selection changes.
            lines[i].setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
        }
        if (notify && listener != null) {
            listener.onSwitch(index);
        }
    }
}
