/*
 * Renders a row of digit boxes in code and stacks a transparent numeric EditText over it, whose
 * text is the only state: the watcher redraws every box from it and then calls the listener, and
 * getTextContent reads it back.
 */
package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Input for a verification code: six boxes that each show one digit, filled from left to right
 * by one hidden EditText (typing and deleting move along the boxes). The listener hears every
 * change, and onInputComplete once all boxes are filled.
 */
public class IdentifyingCodeView extends FrameLayout {

    public interface InputCompleteListener {
        void onInputComplete();

        void onInputChanged();
    }

    /**
     * Sets the number of boxes and the maximum text length at once, so the LengthFilter is what
     * makes the length check in the watcher a completion test.
     */
    private static final int COUNT = 6;
    private final TextView[] boxes = new TextView[COUNT];
    private final EditText editText;
    private InputCompleteListener listener;

    public IdentifyingCodeView(Context context) {
        this(context, null);
    }

    public IdentifyingCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pixels per dp; at density 3 a box is (int)(44*3) = 132px tall with a 3px border and 12px
        // side margins.
        float d = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < COUNT; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextSize(20);
            box.setTextColor(0xFF333333);
            GradientDrawable bg = new GradientDrawable();
            bg.setStroke((int) d, 0xFFCCCCCC);
            bg.setCornerRadius(4 * d);
            box.setBackground(bg);
            // Width 0 with weight 1 splits the row evenly among the boxes, whatever the view's
            // width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (44 * d), 1);
            lp.setMargins((int) (4 * d), 0, (int) (4 * d), 0);
            row.addView(box, lp);
            boxes[i] = box;
        }
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(COUNT)});
        editText.setCursorVisible(false);
        editText.setBackgroundColor(Color.TRANSPARENT);
        // Hiding text, background and cursor leaves only the boxes visible, while the EditText
        // still takes focus and keyboard input.
        editText.setTextColor(Color.TRANSPARENT);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every box is rewritten on each change, so deleting also clears trailing boxes:
                // with "123", boxes 0-2 show 1, 2, 3 and boxes 3-5 become empty.
                for (int i = 0; i < COUNT; i++) {
                    boxes[i].setText(i < s.length() ? String.valueOf(s.charAt(i)) : "");
                }
                if (listener != null) {
                    // One callback per change: reaching six digits fires onInputComplete instead
                    // of onInputChanged, and deleting back below six fires onInputChanged.
                    if (s.length() == COUNT) {
                        listener.onInputComplete();
                    } else {
                        listener.onInputChanged();
                    }
                }
            }
        });
        // Added after the row, so it lies on top and receives touches over the whole view.
        addView(editText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        this.listener = listener;
    }

    public String getTextContent() {
        return editText.getText().toString();
    }
}
