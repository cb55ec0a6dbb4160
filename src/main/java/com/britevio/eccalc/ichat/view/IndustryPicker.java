/*
 * Each show call builds a fresh two-list PopupWindow and keeps the latest one in popupWindow,
 * which pick dismisses. The left list is bound once to the given industries. On each left click,
 * the right adapter and the children list are refilled from the same sub-list, so a right-hand
 * position indexes the matching child. Row labels come from names.
 */
package com.britevio.eccalc.ichat.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.britevio.eccalc.ichat.bean.Industry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Bottom popup for picking an industry: the top-level industries on the left, the children of
 * the touched one on the right. Picking a child, or a top-level industry that has none, hands
 * that Industry to the ItemSelectListener and closes the popup.
 */
public class IndustryPicker {

    public interface ItemSelectListener {
        void onItemSelected(Object obj);
    }

    private final Activity activity;
    private final ItemSelectListener listener;
    private PopupWindow popupWindow;

    public IndustryPicker(Activity activity, ItemSelectListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void show(final List<Industry> industries, View parent) {
        // Null or empty input shows nothing and leaves any earlier popup as it was.
        if (industries == null || industries.isEmpty()) {
            return;
        }
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        final ListView left = new ListView(activity);
        final ListView right = new ListView(activity);
        right.setBackgroundColor(0xFFF5F5F5);
        root.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        root.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        left.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names(industries)));
        // Mirrors the right adapter's rows one for one; the adapter only holds names, so the right
        // click handler looks up the Industry here.
        final List<Industry> children = new ArrayList<>();
        final ArrayAdapter<String> rightAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        right.setAdapter(rightAdapter);
        left.setOnItemClickListener((p, v, position, id) -> {
            Industry industry = industries.get(position);
            List<Industry> sub = industry.getChildIndustryList();
            // A top-level industry without children is picked at once, and the right list keeps
            // its previous rows.
            if (sub == null || sub.isEmpty()) {
                pick(industry);
                return;
            }
            children.clear();
            children.addAll(sub);
            rightAdapter.clear();
            rightAdapter.addAll(names(sub));
            rightAdapter.notifyDataSetChanged();
        });
        right.setOnItemClickListener((p, v, position, id) -> pick(children.get(position)));

        // Two fifths of the screen height, e.g. a 2400px screen gives 960px.
        int height = activity.getResources().getDisplayMetrics().heightPixels * 2 / 5;
        popupWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // With a background drawable set and outside touches allowed, tapping outside the popup
        // closes it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Dismisses before notifying, so the listener runs with the popup already closing. It receives
     * the Industry as a plain Object.
     */
    private void pick(Industry industry) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        if (listener != null) {
            listener.onItemSelected(industry);
        }
    }

    private static List<String> names(List<Industry> list) {
        // Any language other than Chinese prefers the English name. An empty English name falls
        // back to getName(), and a null result becomes "" so the adapter never gets a null label.
        boolean english = !Locale.getDefault().getLanguage().startsWith("zh");
        List<String> names = new ArrayList<>();
        for (Industry i : list) {
            String name = english && !TextUtils.isEmpty(i.getEnName()) ? i.getEnName() : i.getName();
            names.add(name == null ? "" : name);
        }
        return names;
    }
}
