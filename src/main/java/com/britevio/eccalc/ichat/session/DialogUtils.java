/*
 * Static helpers that build and show the app's dialogs from an Activity. Confirmation and input
 * dialogs are created fresh and shown on each call. Progress dialogs instead share one static
 * ProgressDialog slot: the showProgress methods fill it, isProgressShowing and getProgressDialog
 * read it, and dismissProgress dismisses and empties it. Callers are therefore expected to pair
 * each progress show with a dismiss.
 */
package com.britevio.eccalc.ichat.session;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;

import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.dialog.InputDialog;
import com.britevio.eccalc.ichat.ui.dialog.SingleInputDialog;
import com.britevio.eccalc.ichat.ui.dialog.SingleTextDialog;

public class DialogUtils {
    /**
     * Holds only the most recently shown progress dialog. A second show call replaces the
     * reference, and the earlier dialog can then no longer be reached through dismissProgress.
     */
    private static ProgressDialog progressDialog;

    public static void showConfirm(Activity activity, String title, String message, View.OnClickListener confirmListener) {
        new SingleTextDialog(activity, title, message, confirmListener).show();
    }

    public static void showConfirmCancelable(Activity activity, String title, String message, View.OnClickListener confirmListener, boolean cancelable) {
        new SingleTextDialog(activity, title, message, confirmListener, cancelable).show();
    }

    public static void showInputDialog(Activity activity, String title, String message, int min, int max, InputFilter[] filters, View.OnClickListener confirmListener) {
        new InputDialog(activity, title, message, "", min, max, filters, confirmListener).show();
    }

    /**
     * Uses fixed arguments: an empty default text, bound values 20 and 2, and a 400-character
     * length filter on the input.
     */
    public static void showLimitedInputDialog(Activity activity, String title, String message, View.OnClickListener confirmListener) {
        new InputDialog(activity, title, message, "", 20, 2, new InputFilter[]{new InputFilter.LengthFilter(400)}, confirmListener).show();
    }

    public static void showInputDialogMaxLength(Activity activity, String title, String message, int min, int max, int maxLength, View.OnClickListener confirmListener) {
        new InputDialog(activity, title, message, "", min, max, new InputFilter[]{new InputFilter.LengthFilter(maxLength)}, confirmListener).show();
    }

    public static SingleInputDialog showChoiceDialog(Activity activity, String title, String message, String hint, SingleInputDialog.OnInputConfirmListener confirmListener, boolean cancelable) {
        // Returns the dialog so the caller can keep a handle to it; the cast relies on show()
        // returning the SingleInputDialog itself.
        return (SingleInputDialog) new SingleInputDialog(activity, title, message, hint, confirmListener, cancelable).show();
    }

    public static ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public static void showProgress(Activity activity, String message) {
        // Skips the dialog when the activity is finishing, since a window cannot be attached to an
        // activity that is being torn down. In that case the slot is left unchanged.
        if (activity.isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        // Not cancelable, so the back key cannot close it; only dismissProgress removes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static boolean isProgressShowing() {
        // With no dialog in the slot, for instance after dismissProgress, this reports false
        // instead of dereferencing null.
        if (progressDialog == null) {
            return false;
        }
        return progressDialog.isShowing();
    }

    public static void showProgressDefault(Activity activity) {
        showProgress(activity, InternationalizationHelper.getString("please_wait"));
    }

    public static void showProgressCancelable(Activity activity, String message, DialogInterface.OnCancelListener cancelListener) {
        if (activity.isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        // Here the back key still cancels the dialog and triggers cancelListener, but a touch
        // outside does not. After a cancel, the slot keeps the reference until dismissProgress
        // runs.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.show();
    }

    public static void showProgressDefaultCancelable(Activity activity, DialogInterface.OnCancelListener cancelListener) {
        showProgressCancelable(activity, InternationalizationHelper.getString("please_wait"), cancelListener);
    }

    public static void dismissProgress() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
        // Clearing the slot makes repeated dismiss calls harmless and lets isProgressShowing
        // return false.
        progressDialog = null;
    }
}
