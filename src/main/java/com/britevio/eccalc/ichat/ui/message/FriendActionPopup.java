/*
 * Builds the sheet's views in code. Both buttons share the one listener, so the caller tells them
 * apart by view id. Nothing in the popup dismisses it on a button click; that is left to the
 * listener. A null friend leaves the name blank and the avatar empty.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.session.ImageLoader;

/**
 * Bottom sheet asking whether to send to the chosen friend or group: it shows the avatar and
 * name, and a send button (id btn_send) and a cancel button (id btn_cancle), both reported to
 * the given click listener.
 */
public class FriendActionPopup extends PopupWindow {

    public FriendActionPopup(Activity activity, View.OnClickListener listener, Friend friend) {
        super(activity);
        float d = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * d);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView avatar = new ImageView(activity);
        int size = (int) (48 * d);
        head.addView(avatar, new LinearLayout.LayoutParams(size, size));
        TextView name = new TextView(activity);
        name.setTextSize(16);
        name.setPadding(pad, 0, 0, 0);
        head.addView(name);
        root.addView(head);
        if (friend != null) {
            name.setText(friend.getShowName());
            // Only roomFlag 0 loads an avatar by user id. Any other value shows the fixed group
            // picture.
            if (friend.getRoomFlag() == 0) {
                ImageLoader.getInstance().displayAvatar(friend.getUserId(), avatar, true);
            } else {
                avatar.setImageResource(R.drawable.groupdefault);
            }
        }

        Button send = new Button(activity);
        send.setId(R.id.btn_send);
        send.setText(InternationalizationHelper.getString("JX_Send"));
        send.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad;
        root.addView(send, lp);
        Button cancel = new Button(activity);
        cancel.setId(R.id.btn_cancle);
        cancel.setText(InternationalizationHelper.getString("JX_Cancel"));
        cancel.setOnClickListener(listener);
        root.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable let the back key or a tap outside close the sheet. The
        // background is a fully transparent ColorDrawable (colour 0).
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
    }
}
