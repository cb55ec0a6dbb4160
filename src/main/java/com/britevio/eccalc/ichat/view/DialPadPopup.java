/*
 * Shows a bottom keypad popup that builds a dial string one key at a time and reports each change,
 * plus back, call and video presses, to one listener. The constructor inflates the layout and sets
 * up the window first. It then looks up the keys in that inflated view and wires them all to
 * onClick, so initView must run before initViews. Digit, star and hash keys append to a shared
 * buffer, and the delete key trims the buffer's last character. Both paths refresh the on-screen
 * text and pass the whole buffer to onNumberChanged, while a toggle button expands or collapses
 * the key panel and swaps its arrow icon.
 */
package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;

public class DialPadPopup extends PopupWindow implements View.OnClickListener {
    /**
     * Collapsible container holding the keys; its expanded state decides which arrow image
     * expandView shows after a toggle.
     */
    private ExpandLayout panelLayout;
    private View contentView;
    private ImageView expandView;
    private TextView dialValueText;
    /**
     * Current dial string and the only source for both the displayed text and the value passed to
     * onNumberChanged.
     */
    private StringBuilder dialBuffer;
    /**
     * Receives every key event; appendDigit and onClick call it directly, so setListener must be
     * called before any key can be tapped.
     */
    private DialPadListener listener;

    public DialPadPopup(Context context) {
        super(context);
        // Order matters: initViews looks up views inside contentView, which initView inflates.
        initView(context);
        initViews();
    }

    private void initView(Context context) {

        contentView = LayoutInflater.from(context).inflate(R.layout.activity_dial_panel_layout, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not focusable and not outside-touchable, so input focus stays with the window behind and
        // touches outside the popup do not dismiss it.
        setFocusable(false);
        setOutsideTouchable(false);
        setTouchable(true);
        setAnimationStyle(R.style.Buttom_Popwindow);

        // 设置弹出窗体的背景
        ColorDrawable dw = new ColorDrawable(context.getResources().getColor(android.R.color.white));
        setBackgroundDrawable(dw);

    }

    private void initViews() {
        // A fresh buffer per instance, so each new popup starts with an empty number.
        dialBuffer = new StringBuilder();
        LinearLayout keyOneLayout, keyTwoLayout, keyThreeLayout, keyFourLayout;
        LinearLayout keyFiveLayout, keySixLayout, keySevenLayout, keyEightLayout;
        LinearLayout keyNineLayout, keyStarLayout, keyZeroLayout, keyWellLayout;
        ImageView backView, callView, videoView;
        LinearLayout delView;

        panelLayout = (ExpandLayout) contentView.findViewById(R.id.panel_layout);
        dialValueText = (TextView) contentView.findViewById(R.id.dial_value_text);
        expandView = (ImageView) contentView.findViewById(R.id.expand_view);

        keyOneLayout = (LinearLayout) contentView.findViewById(R.id.key_one_layout);
        keyTwoLayout = (LinearLayout) contentView.findViewById(R.id.key_two_layout);
        keyThreeLayout = (LinearLayout) contentView.findViewById(R.id.key_three_layout);
        keyFourLayout = (LinearLayout) contentView.findViewById(R.id.key_four_layout);
        keyFiveLayout = (LinearLayout) contentView.findViewById(R.id.key_five_layout);
        keySixLayout = (LinearLayout) contentView.findViewById(R.id.key_six_layout);
        keySevenLayout = (LinearLayout) contentView.findViewById(R.id.key_seven_layout);
        keyEightLayout = (LinearLayout) contentView.findViewById(R.id.key_eight_layout);
        keyNineLayout = (LinearLayout) contentView.findViewById(R.id.key_nine_layout);
        keyStarLayout = (LinearLayout) contentView.findViewById(R.id.key_star_layout);
        keyZeroLayout = (LinearLayout) contentView.findViewById(R.id.key_zero_layout);
        keyWellLayout = (LinearLayout) contentView.findViewById(R.id.key_well_layout);

        backView = (ImageView) contentView.findViewById(R.id.dial_back);
        callView = (ImageView) contentView.findViewById(R.id.dial_key_call);
        videoView = (ImageView) contentView.findViewById(R.id.dial_key_video);
        delView = (LinearLayout) contentView.findViewById(R.id.dial_key_del);

        // Starts the panel expanded; the arrow image is only changed later, when expand_view is
        // clicked.
        panelLayout.initExpand(true);
        expandView.setOnClickListener(this);

        keyOneLayout.setOnClickListener(this);
        keyTwoLayout.setOnClickListener(this);
        keyThreeLayout.setOnClickListener(this);
        keyFourLayout.setOnClickListener(this);
        keyFiveLayout.setOnClickListener(this);
        keySixLayout.setOnClickListener(this);
        keySevenLayout.setOnClickListener(this);
        keyEightLayout.setOnClickListener(this);
        keyNineLayout.setOnClickListener(this);
        keyStarLayout.setOnClickListener(this);
        keyZeroLayout.setOnClickListener(this);
        keyWellLayout.setOnClickListener(this);

        backView.setOnClickListener(this);
        callView.setOnClickListener(this);
        videoView.setOnClickListener(this);
        delView.setOnClickListener(this);
    }

    /**
     * Appends one key's character, then mirrors the whole buffer into the text view and the
     * listener; pressing 1, 2 and # in turn reports "1", "12", then "12#".
     */
    private void appendDigit(String digit) {
        dialBuffer.append(digit);
        dialValueText.setText(dialBuffer.toString());
        listener.onNumberChanged(dialBuffer.toString());
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: the twelve keypad layouts map to 1 to 9, *, 0 and #, while back,
        // call and video only forward to the listener and leave the buffer unchanged.
        switch (v.getId()) {
            case R.id.key_one_layout:
                appendDigit("1");
                break;
            case R.id.key_two_layout:
                appendDigit("2");
                break;
            case R.id.key_three_layout:
                appendDigit("3");
                break;
            case R.id.key_four_layout:
                appendDigit("4");
                break;
            case R.id.key_five_layout:
                appendDigit("5");
                break;
            case R.id.key_six_layout:
                appendDigit("6");
                break;
            case R.id.key_seven_layout:
                appendDigit("7");
                break;
            case R.id.key_eight_layout:
                appendDigit("8");
                break;
            case R.id.key_nine_layout:
                appendDigit("9");
                break;
            case R.id.key_star_layout:
                appendDigit("*");
                break;
            case R.id.key_zero_layout:
                appendDigit("0");
                break;
            case R.id.key_well_layout:
                appendDigit("#");
                break;
            case R.id.dial_back:
                listener.onBackClick();
                break;
            case R.id.dial_key_call:
                listener.onCallClick();
                break;
            case R.id.dial_key_video:
                listener.onVideoClick();
                break;
            case R.id.dial_key_del:
                // On an empty buffer nothing is removed, but the text and listener are still
                // refreshed below, so onNumberChanged fires with "".
                if (!TextUtils.isEmpty(dialBuffer.toString())) {
                    // Drops the last character, so "12#" becomes "12".
                    dialBuffer.deleteCharAt(dialBuffer.toString().length() - 1);
                }
                dialValueText.setText(dialBuffer.toString());
                listener.onNumberChanged(dialBuffer.toString());
                break;
            case R.id.expand_view:
                // toggleExpand flips the state first, so isExpand reads the new state: expanded
                // shows the down image, collapsed the up image.
                panelLayout.toggleExpand();
                if (panelLayout.isExpand()) {
                    expandView.setImageResource(R.drawable.down);
                } else {
                    expandView.setImageResource(R.drawable.up);
                }
                break;
            default:
                break;
        }
    }

    public void setListener(DialPadListener listener) {
        this.listener = listener;
    }

    public interface DialPadListener {
        void onNumberChanged(String value);

        void onBackClick();

        void onCallClick();

        void onVideoClick();
    }
}
