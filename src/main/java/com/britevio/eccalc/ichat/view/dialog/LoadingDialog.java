/*
 * Shows a loading dialog with a single text line, which onCreate fills from the message given to
 * the constructor.
 */
package com.britevio.eccalc.ichat.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;

public class LoadingDialog extends Dialog {
    private String message;

    public LoadingDialog(Context context, String message) {
        super(context, R.style.MyDialogStyleTop1);
        this.message = message;
    }

    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common_loading);
        textView = (TextView) findViewById(R.id.tv_dialog);
        setCanceledOnTouchOutside(false);
        // A null or empty message falls back to the default loading text, so the label is never
        // blank.
        if (TextUtils.isEmpty(message)) {
            message = "正在加载中...";
        }
        textView.setText(message);
    }
}
