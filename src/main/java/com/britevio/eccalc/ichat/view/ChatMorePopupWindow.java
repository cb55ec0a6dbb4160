/*
 * Builds, in code, a two-row popup menu for a chat screen and sizes it to its content. The first
 * row reports clicks to the listener passed in, by the id btn_send_picture. The second row gets no
 * click handler here, so the caller must attach one through getReadDeleteButton. Both labels come
 * from InternationalizationHelper.
 */
package com.britevio.eccalc.ichat.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;

/**
 * Drop-down menu of a one-to-one chat's "more" button: "create a group with this friend" (id
 * btn_send_picture, reported to the given listener) and the burn-after-reading switch, whose
 * button the chat wires itself through getReadDeleteButton(); its text follows readDeleteMode
 * (0 off, 1 on).
 */
public class ChatMorePopupWindow extends PopupWindow {

    private final TextView readDeleteButton;

    /**
     * Only a readDeleteMode of exactly 1 adds the check mark. Any other value shows the plain
     * label.
     */
    public ChatMorePopupWindow(Activity activity, View.OnClickListener listener, int readDeleteMode) {
        super(activity);
        float d = activity.getResources().getDisplayMetrics().density;
        // Padding is 16 dp across and 12 dp down; at density 3 that is 48 px and 36 px.
        int padH = (int) (16 * d), padV = (int) (12 * d);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF333333);

        TextView group = new TextView(activity);
        group.setId(R.id.btn_send_picture);
        group.setText(InternationalizationHelper.getString("JXRelay_CreateNewChat"));
        group.setTextColor(Color.WHITE);
        group.setGravity(Gravity.CENTER_VERTICAL);
        group.setPadding(padH, padV, padH, padV);
        group.setOnClickListener(listener);
        root.addView(group, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        readDeleteButton = new TextView(activity);
        String label = InternationalizationHelper.getString("JX_ReadDelete");
        // The check mark is fixed when the popup is built. Changing the mode later does not update
        // this text unless the caller sets it.
        readDeleteButton.setText(readDeleteMode == 1 ? "✓ " + label : label);
        readDeleteButton.setTextColor(Color.WHITE);
        readDeleteButton.setGravity(Gravity.CENTER_VERTICAL);
        readDeleteButton.setPadding(padH, padV, padH, padV);
        root.addView(readDeleteButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        // With an UNSPECIFIED spec each row measures at its natural size, so the popup is as wide
        // as its widest label plus padding.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        root.measure(spec, spec);
        setWidth(root.getMeasuredWidth());
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // A fully transparent background drawable is set, so the window adds no colour of its own
        // around the dark root.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Returns the switch row so the caller can attach its own click handling and change its text.
     */
    public View getReadDeleteButton() {
        return readDeleteButton;
    }
}
