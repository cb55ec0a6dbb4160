/*
 * Builds a popup in code that shows the login user's friend entries with room flag 0 as a
 * multiple-choice list, and on confirm passes the checked entries to an OnShareListener. The
 * constructor loads the entries once from FriendDao and keeps them in friends. It builds names
 * from them in the same order, so list row i is always friends.get(i). Cancel only dismisses;
 * confirm dismisses and then reports the selection. Callers show it through showAtLocation.
 */
package com.britevio.eccalc.ichat.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup listing the login user's friends (people, not groups) with check marks; confirm hands
 * the checked friends to the OnShareListener (the chat then sends each one's card).
 */
public class SharePopupWindow {

    /**
     * Receives the checked Friend objects in list order; it is never called with an empty list.
     */
    public interface OnShareListener {
        void onShareToFriends(List<Friend> selectedIDList);
    }

    private final PopupWindow window;

    public SharePopupWindow(Activity activity, final OnShareListener listener) {
        window = new PopupWindow(activity);
        // Padding of 12 dp converted to pixels: at density 2 this is 24 px.
        float d = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * d);
        final List<Friend> friends = new ArrayList<>();
        List<Friend> all = FriendDao.getInstance().getAllFriends(MyApplication.getApp().getUserId());
        // A null result from the DAO leaves the list empty, and the popup still opens with no
        // rows.
        if (all != null) {
            for (Friend f : all) {
                if (f.getRoomFlag() == 0) {
                    friends.add(f);
                }
            }
        }
        List<String> names = new ArrayList<>();
        for (Friend f : friends) {
            names.add(f.getShowName());
        }

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(activity);
        title.setText(InternationalizationHelper.getString("JX_SelectFriends"));
        title.setTextSize(17);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        final ListView listView = new ListView(activity);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_multiple_choice, names));
        // Height 0 with weight 1 gives the list only the space left between the title and the
        // buttons, so the buttons stay visible however many rows there are.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(activity);
        Button cancel = new Button(activity);
        cancel.setText(InternationalizationHelper.getString("JX_Cancel"));
        cancel.setOnClickListener(v -> window.dismiss());
        Button confirm = new Button(activity);
        confirm.setText(InternationalizationHelper.getString("JX_Confirm"));
        confirm.setOnClickListener(v -> {
            List<Friend> selected = new ArrayList<>();
            // Row positions match friends indexes because names was built from friends in the same
            // order.
            for (int i = 0; i < friends.size(); i++) {
                if (listView.isItemChecked(i)) {
                    selected.add(friends.get(i));
                }
            }
            // The popup closes before the listener runs; a confirm with nothing checked just
            // closes it.
            window.dismiss();
            if (!selected.isEmpty() && listener != null) {
                listener.onShareToFriends(selected);
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        window.setContentView(root);
        // The popup is 85% of the screen width and 60% of its height, e.g. 918 x 1152 px on a 1080
        // x 1920 screen.
        window.setWidth((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85f));
        window.setHeight((int) (activity.getResources().getDisplayMetrics().heightPixels * 0.6f));
        window.setFocusable(true);
        // Focusable plus outside-touchable, with a background drawable set, lets Back or a touch
        // outside the popup dismiss it.
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        window.showAtLocation(parent, gravity, x, y);
    }
}
