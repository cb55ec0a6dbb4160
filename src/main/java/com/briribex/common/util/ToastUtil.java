/*
 * Shows toasts on the main thread by posting to a lazily created main-looper Handler. One static
 * Toast is reused, with its text and duration updated on each call.
 */
package com.briribex.common.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.briribex.activity.application.ApplicationBase;

/**
 * Toast显示工具类
 * <br>
 * 使用方法，可采用
 * <ul>
 * <li>{@link #showShortToast(Context, String)}</li>
 * <li>{@link #showLongToast(Context, String)}</li>
 * </ul>
 */
public class ToastUtil {

    private static Handler mainHandler; // 在主线程显示Toast

    /**
     * Read and written only inside posted Runnables, which run on the main thread.
     */
    private static Toast toast;

    /**
     * 默认short Toast
     * 
     * @param context 可null，自动获取application的context
     * @param message
     */
    public static void showShortToast(final Context context, final String message) {
        // A null or empty message posts nothing.
        if (message != null && message.length() > 0) {

            getMainHandler(context).post(new Runnable() {

                @Override
                public void run() {
                    // The Toast is created once, with the first context passed or the application
                    // context; later calls change only its text and duration and keep that first
                    // context.
                    if (toast != null) {
                        toast.setText(message);
                        toast.setDuration(Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(context != null ? context
                                : ApplicationBase.getInstance().getApplicationContext(),
                                message, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }
            });
        }

    }

    /**
     * long Toast
     * 
     * @param context 可null，自动获取application的context
     * @param message
     */
    public static void showLongToast(final Context context, final String message) {
        if (message != null && message.length() > 0) {

            getMainHandler(context).post(new Runnable() {

                @Override
                public void run() {

                    if (toast != null) {
                        toast.setText(message);
                        toast.setDuration(Toast.LENGTH_LONG);
                    } else {
                        toast = Toast.makeText(context != null ? context
                                : ApplicationBase.getInstance().getApplicationContext(),
                                message, Toast.LENGTH_LONG);
                    }
                    toast.show();

                }
            });
        }

    }

    private static Handler getMainHandler(Context context) {

        // 如果context==Null,则获取系统的Context
        if (context == null) {
            context = ApplicationBase.getInstance().getApplicationContext();
        }

        // 创建主线程下的handler,用于在主线程运行代码
        if (mainHandler == null) {
            // Built from the main looper on the first call, then shared by every later call,
            // whatever context those calls pass.
            mainHandler = new Handler(context.getMainLooper());
        }

        return mainHandler;
    }

}
