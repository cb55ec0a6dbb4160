/*
 * Shows short toasts on the main thread and reuses one Toast, so a new message replaces the
 * current text instead of queuing another toast. Null or empty text is ignored.
 */
package com.briribex.org.widget.webview.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastUtil {

	private static Toast sToast = null;
	private static Handler mainHandler;

	public static void showToast(final Context context, final String text) {
		if (text == null || text.length() <= 0) {
			return;
		}

		getMainHandler(context).post(new Runnable() {
			@Override
			public void run() {
				if (sToast != null) {
					sToast.setText(text);
					sToast.setDuration(Toast.LENGTH_SHORT);
				} else {
					sToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
				}
				sToast.show();
			}
		});
	}

	private static Handler getMainHandler(Context context) {
		if (mainHandler == null) {
			// Created once from the first caller's context, and later contexts are not used for
			// it.
			mainHandler = new Handler(context.getMainLooper());
		}
		return mainHandler;
	}

}
