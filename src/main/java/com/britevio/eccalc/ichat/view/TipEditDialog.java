/*
 * A dialog with a title, a reminder line, one text field and confirm/cancel buttons, whose labels
 * come from InternationalizationHelper. onCreate inflates the layout, binds the annotated views,
 * then routes clicks and text changes to a single caller-supplied listener. Each button dismisses
 * the dialog before notifying the listener, and each non-empty edit of the field is passed on as
 * it is typed.
 */
package com.britevio.eccalc.ichat.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;

public class TipEditDialog extends Dialog {

    @BindView(R.id.remind_content_tv)
    TextView remindContentTv;
    @BindView(R.id.edit_request_view)
    EditText editRequestView;
    @BindView(R.id.confirm_view)
    TextView confirmView;
    @BindView(R.id.cancel_view)
    TextView cancelView;
    @BindView(R.id.tip_view)
    TextView tipView;
    /**
     * Must be set before the user taps a button or types, because every handler below calls it
     * directly.
     */
    private TipEditDialog.TipEditDialogListener listener;

    public interface TipEditDialogListener {
        public void onConfirm();

        public void onCancel();

        void onTextEntered(String text);
    }

    public void setListener(TipEditDialog.TipEditDialogListener listener) {
        this.listener = listener;
    }

    public void clearListener(){
        listener = null;
    }

    public TipEditDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_edit_dialog);
        this.setCanceledOnTouchOutside(true);
        // ButterKnife looks the annotated views up in the dialog's content, so this must follow
        // setContentView or the required lookups fail.
        ButterKnife.bind(this);
        setupViews();
    }

    private void setupViews() {
        tipView.setText(InternationalizationHelper.getString("JX_Tip"));
        remindContentTv.setText(InternationalizationHelper.getString("verify_remind"));
        confirmView.setText(InternationalizationHelper.getString("JX_Confirm"));
        cancelView.setText(InternationalizationHelper.getString("JX_Cancle"));
        //强制弹出键盘光标
        this.editRequestView.setFocusable(true);
        //强制弹出键盘光标
        editRequestView.requestFocus();
        bindListeners();
    }

    private void bindListeners() {
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is already dismissed when the listener runs.
                TipEditDialog.this.dismiss();
                listener.onConfirm();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TipEditDialog.this.dismiss();
                listener.onCancel();
            }
        });
        editRequestView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is not forwarded, so typing "a" and then deleting it sends only "a",
                // and emptying the field never reaches onTextEntered.
                if (TextUtils.isEmpty(s.toString()))
                    return;
                listener.onTextEntered(s.toString());
            }
        });
    }

    public void clearInput() {
        // Clearing fires afterTextChanged with empty text, which returns early, so the listener is
        // not told about the reset.
        editRequestView.getText().clear();
    }

}
