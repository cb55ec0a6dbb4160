/*
 * Wraps an AlertDialog showing a loading layout in a window fixed at 140x110 dp. showLoading shows
 * the dialog and then sizes its window. hideLoading dismisses only while the dialog is showing, so
 * repeated calls have no effect.
 */
package com.britevio.eccalc.ichat.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.britevio.eccalc.ichat.R;

/*
*
*加载中对话框
*
* */
public class LoadingAlertDialog {
    AlertDialog dialog;
    Context context;
    public LoadingAlertDialog(Context context){
        this.context=context;
        View view= LayoutInflater.from(context).inflate(R.layout.dialog_loading,null);
        dialog=new AlertDialog.Builder(context).setView(view).create();
    }
    public int dpToPx(int dp){
       // Rounds to the nearest pixel: at density 2.75, 110 dp is 302.5, plus 0.5 gives 303.
       return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
    public void showLoading() {
        // Sizing after show() keeps the fixed size from being replaced by the window's default
        // width.
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        int width_px=dpToPx(140);
        int height_px=dpToPx(110);
        layoutParams.width = width_px;
        layoutParams.height = height_px;
        window.setAttributes(layoutParams);
        // No dimming behind the dialog; the back key cancels it, but taps outside do not.
        dialog.getWindow().setDimAmount(0.0f);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
    }

    public void hideLoading() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
