/*
 * Lays out the title, the field and a full-width confirm button in code, and stores the result as
 * BaseDialog's contentView. The field and the listener are kept in final fields so the click
 * handler can reach them after the constructor returns. The confirm click is the only path that
 * calls the listener. It checks the trimmed text but passes the EditText, so the listener must
 * read, and trim again if needed, the text itself.
 */
package com.britevio.eccalc.ichat.ui.dialog;

import android.app.Activity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.dialog.base.BaseDialog;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;

/**
 * A dialog with a title, one text field and a confirm button. The field shows between the smaller
 * and the larger of the two line counts given, its filters limit the input (e.g. a length), and
 * confirm with some text closes the dialog and hands the EditText itself to the listener as the
 * clicked view.
 */
public class InputDialog extends BaseDialog {

    private final EditText editText;
    private final View.OnClickListener confirmListener;

    public InputDialog(Activity activity, String title, String hint, String text, int min, int max,
                       InputFilter[] filters, View.OnClickListener confirmListener) {
        this.activity = activity;
        this.confirmListener = confirmListener;
        float d = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * d);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(17);
        titleView.setPadding(0, 0, 0, pad / 2);
        root.addView(titleView);

        editText = new EditText(activity);
        editText.setHint(hint);
        // The line counts are normalized so either order works and neither drops below 1. Min 3
        // and max 1 gives 1 to 3 lines; 0 and 0 gives exactly 1 line.
        editText.setMinLines(Math.max(1, Math.min(min, max)));
        editText.setMaxLines(Math.max(1, Math.max(min, max)));
        // A null array keeps the EditText's own default filters.
        if (filters != null) {
            editText.setFilters(filters);
        }
        // Prefilled text puts the cursor after its last character; for five characters the
        // selection is set to 5.
        if (!TextUtils.isEmpty(text)) {
            editText.setText(text);
            editText.setSelection(text.length());
        }
        root.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button confirm = new Button(activity);
        confirm.setBackground(ThemeUtil.getButtonBackground());
        confirm.setText(InternationalizationHelper.getString("JX_Confirm"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad / 2;
        root.addView(confirm, lp);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only text counts as empty: a toast asks for content and the dialog
                // stays open.
                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    ToastUtils.showToast(InputDialog.this.activity, InternationalizationHelper.getString("JX_InputContent"));
                    return;
                }
                // The dialog closes before the listener runs. The EditText passed to it still
                // holds the entered text.
                dialog.dismiss();
                if (InputDialog.this.confirmListener != null) {
                    InputDialog.this.confirmListener.onClick(editText);
                }
            }
        });
        contentView = root;
    }
}
