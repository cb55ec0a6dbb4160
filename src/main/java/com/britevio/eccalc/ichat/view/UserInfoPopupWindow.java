/*
 * A pop-up menu of actions on another user's profile, inflated from one layout with its labels
 * fetched by InternationalizationHelper keys. Every action text shares the single click listener
 * passed in, so the caller tells items apart by view id. The remove-from-blacklist item starts
 * hidden. A touch listener on the whole content view closes the popup when a finger lifts above or
 * below the inner pop_layout.
 */
package com.britevio.eccalc.ichat.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.util.LocaleHelper;

import java.util.Locale;

public class UserInfoPopupWindow extends PopupWindow {
    private View contentView;
    private TextView remarkNameText;
    private TextView addBlacklistText;
    private TextView removeBlacklistText;
    private TextView cancelText;
    private TextView deleteText;

    private TextView sendCardText;

    /**
     * itemsOnClick receives taps from all six text items, including cancel, and must tell them
     * apart by view id.
     */
    public UserInfoPopupWindow(FragmentActivity context, View.OnClickListener itemsOnClick, int targetUserId) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // 引入窗口布局
        contentView = inflater.inflate(R.layout.popu_basicinfo, null);
        remarkNameText = (TextView) contentView.findViewById(R.id.set_remark_nameS);
        addBlacklistText = (TextView) contentView.findViewById(R.id.add_blacklist);
        removeBlacklistText = (TextView) contentView.findViewById(R.id.remove_blacklist);
        removeBlacklistText.setVisibility(View.GONE);
        cancelText = (TextView) contentView.findViewById(R.id.btn_cancel);
        deleteText = (TextView) contentView.findViewById(R.id.delete_tv);
        sendCardText = (TextView) contentView.findViewById(R.id.send_card_view);

        remarkNameText.setText(InternationalizationHelper.getString("JXUserInfoVC_SetName"));
        addBlacklistText.setText(InternationalizationHelper.getString("JXUserInfoVC_AddBlackList"));
        removeBlacklistText.setText(InternationalizationHelper.getString("REMOVE"));
        cancelText.setText(InternationalizationHelper.getString("JXUserInfoVC_CancelFollow"));
        deleteText.setText(InternationalizationHelper.getString("JXUserInfoVC_DeleteFirend"));
        // The send-card label joins two translated strings with a single space.
        sendCardText.setText(InternationalizationHelper.getString("JX_Send")+" "+InternationalizationHelper.getString("JX_Card"));


        // zh and tw centre the item texts and en aligns them left. Any other language keeps the
        // layout's own gravity, and cancelText is not changed in any branch.
        if (LocaleHelper.readLanguage(context, Locale.getDefault().getLanguage()).equals("zh")) {
            remarkNameText.setGravity(Gravity.CENTER);
            addBlacklistText.setGravity(Gravity.CENTER);
            removeBlacklistText.setGravity(Gravity.CENTER);
            deleteText.setGravity(Gravity.CENTER);
            sendCardText.setGravity(Gravity.CENTER);
            remarkNameText.setGravity(Gravity.CENTER);
        } else if (LocaleHelper.readLanguage(context, Locale.getDefault().getLanguage()).equals("en")) {
            remarkNameText.setGravity(Gravity.LEFT);
            addBlacklistText.setGravity(Gravity.LEFT);
            removeBlacklistText.setGravity(Gravity.LEFT);
            deleteText.setGravity(Gravity.LEFT);
            sendCardText.setGravity(Gravity.LEFT);
            remarkNameText.setGravity(Gravity.LEFT);
        } else if (LocaleHelper.readLanguage(context, Locale.getDefault().getLanguage()).equals("tw")) {
            remarkNameText.setGravity(Gravity.CENTER);
            addBlacklistText.setGravity(Gravity.CENTER);
            removeBlacklistText.setGravity(Gravity.CENTER);
            deleteText.setGravity(Gravity.CENTER);
            sendCardText.setGravity(Gravity.CENTER);
            remarkNameText.setGravity(Gravity.CENTER);
        }


        // 设置按钮监听
        remarkNameText.setOnClickListener(itemsOnClick);
        addBlacklistText.setOnClickListener(itemsOnClick);
        removeBlacklistText.setOnClickListener(itemsOnClick);
        cancelText.setOnClickListener(itemsOnClick);
        deleteText.setOnClickListener(itemsOnClick);
        sendCardText.setOnClickListener(itemsOnClick);

        // 设置弹出窗体的View
        this.setContentView(contentView);
        // 设置弹出窗体的宽
        this.setWidth(LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体的高
        this.setHeight(LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体的动画和背景
        this.setAnimationStyle(R.style.Buttom_Popwindow);
        // A transparent background, so only the layout's own drawing shows around the items.
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));


        // contentView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        contentView.setOnTouchListener(new View.OnTouchListener() {

            // On finger lift, compares the touch y, taken relative to contentView, with the top
            // and bottom of pop_layout. With a top of 200 and a bottom of 800, a lift at y 150 or
            // 850 closes the popup and a lift at 500 keeps it open. Horizontal position is not
            // checked.
            public boolean onTouch(View v, MotionEvent event) {

                int height = contentView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                int yy = contentView.findViewById(R.id.pop_layout).getBottom();

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    } else if (y > yy) {
                        dismiss();
                    }
                }
                // Returning true consumes every touch that reaches the content view itself, not
                // only the lifts that close the popup.
                return true;
            }
        });
    }
}
