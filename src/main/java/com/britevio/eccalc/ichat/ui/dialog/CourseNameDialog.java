/*
 * Builds the course-name prompt in code and stores it as BaseDialog's contentView, so the
 * constructor must finish before showDialog, which only forwards to show(). Cancel dismisses
 * without calling the listener. Confirm reads the field when it is clicked, so the listener gets
 * whatever text is there at that moment.
 */
package com.britevio.eccalc.ichat.ui.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.dialog.base.BaseDialog;

/**
 * Asks for the name of a new course (a saved set of chat messages); confirm with a name closes
 * the dialog and hands the trimmed name to the listener.
 */
public class CourseNameDialog extends BaseDialog {

    public interface OnConfirmListener {
        void onConfirm(String courseName);
    }

    public CourseNameDialog(Activity activity, final OnConfirmListener listener) {
        this.activity = activity;
        // Sizes are dp converted to pixels. At density 2.0 the padding is 32 px on three sides and
        // half that, 16 px, at the bottom.
        float d = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * d);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        TextView title = new TextView(activity);
        title.setText(InternationalizationHelper.getString("JX_CourseName"));
        title.setTextSize(17);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        final EditText nameEdit = new EditText(activity);
        nameEdit.setSingleLine(true);
        root.addView(nameEdit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(activity);
        Button cancel = new Button(activity);
        cancel.setText(InternationalizationHelper.getString("JX_Cancel"));
        cancel.setOnClickListener(v -> dismiss());
        Button confirm = new Button(activity);
        confirm.setText(InternationalizationHelper.getString("JX_Confirm"));
        // An empty or whitespace-only entry makes the click do nothing: the dialog stays open and
        // shows no message. Otherwise the dialog is dismissed before the listener runs, and a null
        // listener is allowed.
        confirm.setOnClickListener(v -> {
            String name = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                return;
            }
            dismiss();
            if (listener != null) {
                listener.onConfirm(name);
            }
        });
        // Both buttons have width 0 and weight 1, so the row splits into two equal halves whatever
        // the label lengths.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        contentView = root;
    }

    public BaseDialog showDialog() {
        return show();
    }
}
