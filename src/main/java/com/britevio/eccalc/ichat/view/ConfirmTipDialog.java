/*
 * Shows a single message with one confirm button in a dialog styled by R.style.MyDialog. The text
 * and the confirm callback come from setContent, which may run before or after the views exist: it
 * stores the message, and once onCreate has inflated the layout, initViews applies any stored
 * message. The touch-outside flag is read only in onCreate, so setCancelOnTouchOutside must be
 * called before the dialog is first shown.
 */
package com.britevio.eccalc.ichat.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.util.ScreenUtils;

/**
 * A tip dialog with one confirm button, showing the message that setContent gave last.
 */
public class ConfirmTipDialog extends Dialog {
    private TextView tipText;
    private String message;
    private TextView confirmButton;
    private OnConfirmListener listener;

    public interface OnConfirmListener {
        void onConfirm();
    }

    private boolean cancelOnTouchOutside = false;

    public ConfirmTipDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    /**
     * tipText is null until onCreate runs, so early calls only store the text and later calls also
     * update the visible view.
     */
    public void setContent(String content, OnConfirmListener listener) {
        this.message = content;
        this.listener = listener;
        if (tipText != null) {
            tipText.setText(content);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_dialog);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        initViews();
    }

    private void initViews() {
        tipText = findViewById(R.id.tip_tv);
        if (message != null) {
            tipText.setText(message);
        }
        confirmButton = findViewById(R.id.confirm);
        confirmButton.setText(InternationalizationHelper.getString("JX_Confirm"));
        WindowManager.LayoutParams layoutParams=getWindow().getAttributes();
        layoutParams.width=(int) (ScreenUtils.getScreenWidth(getContext())*0.7);
        bindConfirm();
    }

    private void bindConfirm() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then calls the listener from the most recent setContent call.
                dismiss();
                listener.onConfirm();
            }
        });
    }

    public void setCancelOnTouchOutside(boolean cancel) {
        cancelOnTouchOutside = cancel;
    }
}
