/*
 * Keeps at most one app-wide loading dialog on screen through static calls. Each show call first
 * closes the current dialog. It then builds a new one with the nested Builder and stores it in the
 * shared static instance field. The Builder inflates the loading layout, hides the tip text when
 * no message is given, and applies the cancel flags. A self-reposting task on a main-thread
 * handler counts seconds and closes the dialog once the count passes five. dismissLoading cancels
 * that task, resets the counter and closes whatever dialog is showing.
 */
package com.britevio.eccalc.ichat.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;

public class LoadingDialog  extends Dialog {
    /**
     * The one dialog that the static methods manage. Every show call replaces it, and
     * dismissLoading reads it.
     */
    private static LoadingDialog instance;

    /**
     * Bound to the main looper, so posted tasks run on the UI thread, where the dialog can be
     * dismissed.
     */
    private static Handler handler= new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private static int dismissCount;

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String message;
        private boolean showCancelable = true;
        private boolean cancelable = false;
        private boolean canceledOnTouchOutside = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancelable) {
            this.canceledOnTouchOutside = cancelable;
            return this;
        }

        public LoadingDialog build() {
            // instantiate the dialog with the custom Theme
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.loading_layout,
                    null);
            LoadingDialog dialog = new LoadingDialog(context,
                    R.style.MyAppleDialogStyle);
            // set the dialog title
            TextView titleView = (TextView)view.findViewById(R.id.tipTextView);
            // An empty or null message sets the text view to GONE, so it takes no space in the
            // layout.
            if (TextUtils.isEmpty(message)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(message);
            }
            // finally, set the content view
            dialog.setContentView(view);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return dialog;
        }

    }


    /**
     * 显示loading对话框
     *
     * @param context
     */
    public static void showLoading(Context context){
        // Closing first keeps at most one dialog on screen, since instance is overwritten on the
        // next line.
        dismissLoading();
        instance=new Builder(context).setCancelable(true).setCanceledOnTouchOutside(true).build();
        // When the activity is already finishing, the new dialog is stored but not shown. A later
        // dismissLoading finds it not showing and leaves it alone.
        if(context instanceof Activity && ((Activity)context).isFinishing()){
            return;
        }
        instance.show();
    }

    public static void showLoadingWithMessage(Context context, String message) {
        dismissLoading();
        instance=new Builder(context).setMessage(message)
                .setCancelable(true).setCanceledOnTouchOutside(true).build();
        if(context instanceof Activity && ((Activity)context).isFinishing()){
            return;
        }
        instance.show();
    }


    private static DismissTask dismissTask;

    private static class DismissTask implements Runnable{

        @Override
        public void run() {
            // The task reposts itself every second while the count is 0 to 5. After the first run
            // and six reposts, the seventh run sees a count of 6 and closes the dialog, about six
            // seconds after the first run.
            if (dismissCount<=5) {
                handler.postDelayed(this, 1000);
                dismissCount++;
            }else{
                dismissLoading();
            }
        }


    }

    /**
     * 隐藏loading对话框
     */
    public static void dismissLoading(){
        if(dismissTask!=null){
            // Removing pending callbacks before clearing the field stops a queued run from
            // reposting after the dialog has closed.
            handler.removeCallbacks(dismissTask);
        }
        dismissCount=0;
        dismissTask=null;
        if(instance!=null&&instance.isShowing()){
            instance.dismiss();
        }
    }
}
