/*
 * Base for dialogs tied to an activity: a subclass sets activity and layoutId, calls inflateView
 * to build contentView, then show wraps that view in an AlertDialog and displays it. The dialog
 * field is cleared once that dialog's window detaches, so dismiss acts only on a dialog still
 * held.
 */
package com.britevio.eccalc.ichat.ui.dialog.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 说明：弹窗基类
 */
public abstract class BaseDialog {
    //上下文
    protected Activity activity;
    //弹出窗
    protected AlertDialog dialog;
    //弹出窗视图
    protected View contentView;
    //弹出窗视图layout ID
    protected int layoutId;
    //是否可以取消
    protected boolean cancelable = true;

    /**
     * A layoutId of 0 leaves contentView unchanged; activity must already be set.
     */
    protected void inflateView() {
        if (layoutId != 0) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            //加载弹出窗视图
            contentView = layoutInflater.inflate(layoutId, null);
        }
    }

    public BaseDialog show() {
        dialog = new AlertDialog.Builder(activity).setView(contentView).create();
        dialog.setCancelable(cancelable);
        // The dialog is built and stored first, but displayed only while the activity is not
        // finishing.
        if (activity != null && !activity.isFinishing()) {
            final AlertDialog created = dialog;
            created.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Comparing with the captured instance stops an older dialog's detach from
                    // clearing a newer one created by a later show call.
                    if (dialog == created) {
                        dialog = null;
                    }
                }
            });
            dialog.show();
        }
        return this;
    }

    /**
     * Closes this dialog, and does nothing if it was never shown.
     */
    public void dismiss(){
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
