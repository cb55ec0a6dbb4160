/*
 * Dialog that asks for a name and hands the trimmed text to a listener on confirm. onCreate
 * inflates the layout and binds the cancel and confirm buttons. Confirm needs a listener from
 * setListener and a context that is a BaseActivity, because it casts the context to hide the
 * keyboard.
 */
package com.britevio.eccalc.ichat.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.KeyboardUtils;

public class EditNameDialog extends Dialog {
    private Context context;
    private EditNameListener listener;

    public EditNameDialog(Context context) {
        super(context, R.style.commonDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_name);
        EditText editText = (EditText) findViewById(R.id.et_person_name);
        // Cancel only dismisses; the listener is not told.
        findViewById(R.id.tv_person_cancel).setOnClickListener(this::onCancelClick);
        findViewById(R.id.tv_person_confirm).setOnClickListener(v -> onConfirmClick(editText, v));
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    private void onConfirmClick(EditText editText, View v) {
        // Surrounding spaces are trimmed: "  abc " becomes "abc", and all-space input is passed on
        // as "".
        String text = editText.getText().toString().trim();
        // With no listener set, confirm does nothing: the dialog stays open and the keyboard is
        // not hidden.
        if (CheckUtils.isNotNull(listener)) {
            listener.onNameConfirmed(text);
            // The cast needs the constructor's context to be a BaseActivity, or it throws
            // ClassCastException.
            KeyboardUtils.hideKeyboard((BaseActivity) context);
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void setListener(EditNameListener listener) {
        this.listener = listener;
    }

    public interface EditNameListener {
        void onNameConfirmed(String text);
    }
}
