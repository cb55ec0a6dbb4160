/*
 * Confirm/cancel message dialog whose title, content and confirm action are stored by setters and
 * applied to the views when onCreate runs. Cancel always dismisses, while the confirm button only
 * gets the stored listener, which must handle any dismissal. show() then sets the window width to
 * 80% of the screen width.
 */
package com.britevio.eccalc.ichat.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;

/**
 * 消息提示对话框
 */
public class MessageDialog extends Dialog {

    TextView titleText, contentText, sureText, cancelText;
    private String title;
    private String content;
    private View.OnClickListener confirmListener;

    public MessageDialog(Context context) {
        super(context, R.style.BottomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_message);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.tv_dialog_title);
        contentText = (TextView) findViewById(R.id.tv_dialog_content);
        sureText = (TextView) findViewById(R.id.tv_dialog_sure);
        cancelText = (TextView) findViewById(R.id.tv_dialog_cancel);

        sureText.setText(InternationalizationHelper.getString("JX_Confirm"));
        cancelText.setText(InternationalizationHelper.getString("JX_Cancel"));

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Stored values are copied to the views only here, so setters called after the first show
        // do not change what is displayed.
        if (title != null) {
            titleText.setText(title);
        }
        if (content != null) {
            contentText.setText(content);
        }
        // Without a listener the confirm text has no click handler, and tapping it does nothing.
        if (confirmListener != null) {
            sureText.setOnClickListener(confirmListener);
        }
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void show() {
        super.show();
        // Width is set after show() so the window's default width does not replace it.
        adjustWidth();
    }

    private void adjustWidth() {
        int width = getDisplay().getWidth();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // A 1080-pixel-wide display gives 864; the cast truncates any fraction.
        params.width = (int) (width * 0.8);
        getWindow().setAttributes(params);
    }

    //获取屏幕信息
    public Display getDisplay() {
        // Reads the default display through the application context, not the dialog's own context.
        return ((WindowManager) MyApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }


}
