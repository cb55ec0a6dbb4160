/*
 * Wraps a PopupWindow offering praise, comment and translate actions for one list item. The
 * constructor measures the inflated content once to fix the popup's size. show records the item
 * position and praise state, which the three click handlers pass to the listener before closing
 * the popup. show also switches the praise label between its like and undo wording and places the
 * popup to the left of the anchor, centered on it vertically.
 */
package com.britevio.eccalc.ichat.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;

/**
 * 消息更多处理对话框
 * 翻译文字，点赞，评论
 */
public class MessageMorePopup {
    /**
     * Measured once in the constructor; they size the window and set show's offsets, so a later
     * label change does not resize it.
     */
    private int popupHeight, popupWidth;
    private PopupWindow popupWindow;
    private TextView translateText, praiseText, commentText;
    private Activity activity;
    private MessageMoreListener listener;
    /**
     * Set on each show and read by the click handlers, so a click reports the values of the most
     * recent show.
     */
    private int itemPosition;//保存用户点击的item
    private boolean praised;

    public MessageMorePopup(Activity activity) {
        this.activity = activity;
        //使用activity绑定PopupWindow
        popupWindow = new PopupWindow(this.activity);
        popupWindow.setBackgroundDrawable(new ColorDrawable());//不设置背景图，相应的编辑框外触屏无效
        popupWindow.setFocusable(true);
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        //加载PopupWindow视图
        View popView = LayoutInflater.from(this.activity).inflate(R.layout.p_msg_operation_more_pop_view, null);
        //计算contentView的高宽
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // UNSPECIFIED lets the view report its natural size without any parent limit.
        popView.measure(spec, spec);
        popupHeight = popView.getMeasuredHeight();
        popupWidth = popView.getMeasuredWidth();

        popupWindow.setHeight(popupHeight);
        popupWindow.setWidth(popupWidth);
        popupWindow.setAnimationStyle(R.style.IMAnimation_Popwindow);//设置加载动画
        popupWindow.setContentView(popView);

        praiseText = (TextView) popView.findViewById(R.id.praise_tv);
        commentText = (TextView) popView.findViewById(R.id.comment_tv);
        translateText = (TextView) popView.findViewById(R.id.translate_tv);

        praiseText.setText(InternationalizationHelper.getString("JX_Good"));
        commentText.setText(InternationalizationHelper.getString("JX_Comment"));
        translateText.setText(InternationalizationHelper.getString("LANG_TRANSLATE"));
        //设置按钮监听
        praiseText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes the current praise state, and the listener decides what the tap
                    // means.
                    listener.onPraiseClick(itemPosition, praised);
                }
                dismiss();// 关闭
            }

        });

        commentText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCommentClick(itemPosition);
                }
                dismiss();
            }

        });

        translateText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTranslateClick(itemPosition);
                }
                dismiss();
            }

        });
    }

    /**
     * 在dropDownView左侧弹出PopupWindow，x方向向左偏移PopupWindow的宽度，
     * y方向与dropDownView垂直居中
     *
     * @param dropDownView 依附的View
     */
    public void show(View dropDownView, int pos, boolean praised) {
        // Offsets are measured from the anchor's bottom-left corner. For a 200x80 popup and a
        // 40-tall anchor, x is -210, leaving a 10-pixel gap to the anchor's left edge. y is
        // -(80+40)/2 = -60, which puts the popup's top 20 above the anchor's top and centers it on
        // the anchor.
        itemPosition = pos;
        this.praised = praised;
        // Chooses the undo wording when the item is already praised and the like wording
        // otherwise.
        if (praised) {
            praiseText.setText(InternationalizationHelper.getString("JX_CencalGood"));
        } else {
            praiseText.setText(InternationalizationHelper.getString("JX_Good"));
        }
        //相对于某个控件的位置，参数表示x、y轴上的偏移
        popupWindow.showAsDropDown(dropDownView
                , -popupWidth - 10
                , -(popupHeight + dropDownView.getHeight()) / 2);
    }

    public void setListener(MessageMoreListener listener) {
        this.listener = listener;
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public interface MessageMoreListener {
        void onTranslateClick(int position);

        void onPraiseClick(int position, boolean praised);

        void onCommentClick(int position);
    }
}
