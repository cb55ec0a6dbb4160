/*
 * A bottom sheet of share and delete actions, inflated from one layout and labelled through
 * InternationalizationHelper keys. Both action sections start hidden. showForShare and
 * showForDelete make the inner section and a chosen set of rows visible, then open the sheet at
 * the bottom of the anchor's window. Showing and dismissing set and clear the application's
 * loggedIn flag, so the flag is true while the sheet is open through these overrides. Taps on the
 * send, circle and delete rows are forwarded to an OnActionListener.
 */
package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;

public class ShareDeletePopupWindow extends PopupWindow implements View.OnClickListener{

    private LinearLayout innerShareLayout;

    private LinearLayout outerShareLayout;

    private LinearLayout sendToFriendLayout;

    private LinearLayout shareToCircleLayout;

    private LinearLayout deleteLayout;

    private LinearLayout sendToWechatLayout;

    private LinearLayout shareToWechatCircleLayout;

    private LinearLayout sendToQqLayout;

    /**
     * Callbacks for the three rows that onClick handles. The implementation must be set through
     * setActionListener before any of those rows is tapped.
     */
    public interface OnActionListener{

        void onSendToFriend();

        void onShareToCircle();

        void onDelete();
    }

    private OnActionListener listener;

    public ShareDeletePopupWindow(Context context){
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.bottom_delete_layout,null);
        setContentView(view);

        innerShareLayout = (LinearLayout) view.findViewById(R.id.inner_share);
        outerShareLayout = (LinearLayout) view.findViewById(R.id.outer_share);
        sendToFriendLayout = (LinearLayout) view.findViewById(R.id.send_to_friend_layout);
        shareToCircleLayout = (LinearLayout) view.findViewById(R.id.share_to_circle_layout);
        deleteLayout = (LinearLayout) view.findViewById(R.id.delete_layout);

        sendToWechatLayout = (LinearLayout) view.findViewById(R.id.send_to_wechat_layout);
        shareToWechatCircleLayout = (LinearLayout) view.findViewById(R.id.share_to_wechat_circle_layout);
        sendToQqLayout = (LinearLayout) view.findViewById(R.id.send_to_qq_layout);

        TextView sendToText = (TextView) view.findViewById(R.id.send_to_text_view);
        TextView shareToCircleText = (TextView) view.findViewById(R.id.share_to_circle_text_view);
        TextView deleteText = (TextView) view.findViewById(R.id.delete_text_view);

        TextView sendToWechatText = (TextView) view.findViewById(R.id.send_to_wechat_text_view);
        TextView shareToWechatCircleText = (TextView) view.findViewById(R.id.share_to_wechat_circle_text_view);
        TextView sendToQqText = (TextView) view.findViewById(R.id.send_to_qq_text_view);

        sendToText.setText(InternationalizationHelper.getString("JXSendToFriend"));
        shareToCircleText.setText(InternationalizationHelper.getString("weibo_sharedmemories"));
        deleteText.setText(InternationalizationHelper.getString("JX_Delete"));
        sendToWechatText.setText(InternationalizationHelper.getString("WeChatFriend"));
        shareToWechatCircleText.setText(InternationalizationHelper.getString("WeChat_circle"));
        sendToQqText.setText(InternationalizationHelper.getString("QQ_friends"));

        // Both sections start hidden, so the sheet shows no rows until a show method picks them.
        innerShareLayout.setVisibility(View.GONE);
        outerShareLayout.setVisibility(View.GONE);

        // All six rows route taps to this class's onClick, which decides by view id.
        sendToFriendLayout.setOnClickListener(this);
        shareToCircleLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        sendToWechatLayout.setOnClickListener(this);
        shareToWechatCircleLayout.setOnClickListener(this);
        sendToQqLayout.setOnClickListener(this);

        //宽度铺满
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Not focusable and not outside-touchable, so touches outside pass to the screen below and
        // do not close the sheet. Callers close it with dismiss().
        setFocusable(false);
        setOutsideTouchable(false);
        setTouchable(true);
        setAnimationStyle(R.style.ActivityDialogAnimation);//设置动画

        // An opaque white background fills the full-width sheet behind the rows.
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.white)));
    }

    /**
     * Share mode: the send-to-friend and share-to-circle rows are visible and delete is hidden.
     * The outer section stays hidden.
     */
    public void showForShare(View anchor){
        innerShareLayout.setVisibility(View.VISIBLE);
        outerShareLayout.setVisibility(View.GONE);

        sendToFriendLayout.setVisibility(View.VISIBLE);
        shareToCircleLayout.setVisibility(View.VISIBLE);
        deleteLayout.setVisibility(View.GONE);

        showAtLocation(anchor, Gravity.BOTTOM,0,0);//从底部弹起
    }

    /**
     * Delete mode: the send-to-friend and delete rows are visible and share-to-circle is hidden.
     */
    public void showForDelete(View anchor){
        innerShareLayout.setVisibility(View.VISIBLE);
        outerShareLayout.setVisibility(View.GONE);

        sendToFriendLayout.setVisibility(View.VISIBLE);
        shareToCircleLayout.setVisibility(View.GONE);
        deleteLayout.setVisibility(View.VISIBLE);

        showAtLocation(anchor, Gravity.BOTTOM,0,0);//从底部弹起
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // The flag is set before the window appears. Both mode methods open the sheet through this
        // override, so each of them sets it.
        MyApplication.getApp().loggedIn = true;
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void dismiss(){
        // Cleared on every dismissal made through dismiss(), mirroring the set in showAtLocation.
        MyApplication.getApp().loggedIn = false;
        super.dismiss();
    }

    @Override
    public void onClick(View view){
        // Only three of the six rows that carry this listener have a case here. Taps on the other
        // three rows match no case and do nothing in this method.
        switch (view.getId()){

            case R.id.send_to_friend_layout:{

                listener.onSendToFriend();

                break;
            }

            case R.id.share_to_circle_layout:{

                listener.onShareToCircle();

                break;
            }

            case R.id.delete_layout:{

                listener.onDelete();

                break;
            }
        }
    }

    public void setActionListener(OnActionListener listener) {

        this.listener = listener;
    }
}
