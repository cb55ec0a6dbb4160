/*
 * A plain dialog that shows a layout with one confirm button. Neither a touch outside nor the back
 * key closes it. A confirm click passes through a duplicate-action check and then calls onConfirm,
 * which is empty here and does something only when a subclass overrides it.
 */
package com.britevio.eccalc.ichat.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.util.DuplicateActionFilter;

/**
 * Uses the MyDialogStyleTop theme. The ButterKnife binding for the confirm view is created in
 * onCreate, so clicks are wired only after the dialog has been shown.
 */
public class ApplyLiveDialog extends Dialog {
    public ApplyLiveDialog(Context context) {
        super(context, R.style.MyDialogStyleTop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_apply_live);
        ButterKnife.bind(this);
        // The dialog stays cancelable through cancel(), but touching outside the window does not
        // close it.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }

    @OnClick({R.id.tv_dialog_apply_live_confirm})
    public void onClick(View view) {
        // A click is handled only when DuplicateActionFilter.allowAction accepts this view id;
        // otherwise it is dropped without effect.
        if (DuplicateActionFilter.allowAction(view.getId())) {
            switch (view.getId()) {
                case R.id.tv_dialog_apply_live_confirm:
                    onConfirm();
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the back key's down event keeps it from Dialog's own back handling,
        // which would otherwise cancel the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The body is empty, so a confirm click does nothing unless an override supplies the
     * behaviour.
     */
    public void onConfirm() {

    }
}
