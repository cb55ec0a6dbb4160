/*
 * A bottom-style menu dialog with a delete row and a cancel row. Clicks are wired in onCreate,
 * after the layout is set. The caller should supply the delete callback with setOnDeleteListener
 * before the user taps.
 */
package com.britevio.eccalc.ichat.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.util.CheckUtils;

public class KnowledgeDeleteDialog extends Dialog {

    private OnDeleteListener deleteListener;

    public KnowledgeDeleteDialog(Context context) {
        super(context, R.style.baseDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_knowledge_delete);
        findViewById(R.id.ll_dialog_knowledge_delete).setOnClickListener(this::onDeleteClick);
        findViewById(R.id.tv_dialog_knowledge_cancel).setOnClickListener(this::onCancelClick);
    }

    /**
     * With no listener set, a delete tap does nothing and the dialog stays open.
     */
    private void onDeleteClick(View view) {
        if (CheckUtils.isNotNull(deleteListener)) {
            // The dialog is dismissed before the callback runs, so the listener can safely open
            // another dialog or screen.
            dismiss();
            deleteListener.onDeleteClickListener();
        }
    }

    /**
     * Cancel only dismisses the dialog and never notifies the listener.
     */
    private void onCancelClick(View view) {
        dismiss();
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        deleteListener = listener;
    }

    public interface OnDeleteListener {
        void onDeleteClickListener();
    }

}
