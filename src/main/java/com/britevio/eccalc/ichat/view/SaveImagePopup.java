/*
 * Full-screen popup listing image actions (collect, save, send to friend, share, cancel), each
 * wired to one click listener from the caller that tells them apart by view id. The constructor
 * inflates the layout, attaches the listener and configures a focusable, animated window with the
 * show_background color. hideShareOptions removes the send-to-friend and share rows for callers
 * that do not offer them.
 */
package com.britevio.eccalc.ichat.view;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.britevio.eccalc.ichat.R;

/**
 * 保存图片提示
 */
public class SaveImagePopup extends PopupWindow {
    private View contentView;
    private TextView saveImageText, cancelText, sendToFriendText, shareText, collectionText;

    public SaveImagePopup(FragmentActivity activity, View.OnClickListener listener) {
        // Nothing here dismisses the popup on a click, so the shared listener must do that.
        super(activity);

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.save_to_galley, null);

        collectionText = (TextView) contentView.findViewById(R.id.collection);
        saveImageText = (TextView) contentView.findViewById(R.id.save_image);
        cancelText = (TextView) contentView.findViewById(R.id.cancel);
        sendToFriendText = (TextView) contentView.findViewById(R.id.send_to_friend_view);
        shareText = (TextView) contentView.findViewById(R.id.share_view);

        // 设置按钮监听
        collectionText.setOnClickListener(listener);
        saveImageText.setOnClickListener(listener);
        cancelText.setOnClickListener(listener);
        sendToFriendText.setOnClickListener(listener);
        shareText.setOnClickListener(listener);

        // 设置弹出窗体的View
        setContentView(contentView);
        // 设置弹出窗体的宽
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        // 设置弹出窗体可点击
        setFocusable(true);
        // 设置弹出窗体动画效果
        setAnimationStyle(R.style.Buttom_Popwindow);

        // 实例化一个ColorDrawable
        ColorDrawable dw = new ColorDrawable(activity.getResources().getColor(R.color.show_background));

        // 设置弹出窗体的背景
        setBackgroundDrawable(dw);

    }

    /**
     * GONE rather than INVISIBLE, so the two rows take no space and the others close up; nothing
     * here makes them visible again, so they stay hidden for this instance.
     */
    public void hideShareOptions() {
        sendToFriendText.setVisibility(View.GONE);
        shareText.setVisibility(View.GONE);
    }
}
