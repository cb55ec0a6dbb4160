package com.britevio.eccalc.ichat.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.britevio.eccalc.ichat.db.InternationalizationHelper;

/**
 * Short toasts from any thread (posted to the main thread when needed). The standard failure texts
 * come from the language table.
 */
public class ToastUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void showToast(final Context context, final String text) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /** A request failed: the network error text. */
    public static void showToast(Context context) {
        showNetError(context);
    }

    public static void showToastResId(Context context, int resId) {
        if (context != null) {
            showToast(context, context.getString(resId));
        }
    }

    /** The server answered with data that could not be used. */
    public static void showDataError(Context context) {
        showToast(context, InternationalizationHelper.getString("JX_data_exception"));
    }

    public static void showUnknownError(Context context) {
        showToast(context, InternationalizationHelper.getString("Unknown_error"));
    }

    public static void showNetError(Context context) {
        showToast(context, InternationalizationHelper.getString("JX_NetWorkError"));
    }
}
