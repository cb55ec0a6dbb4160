/*
 * Dialog and title hooks: notified when a dialog closes, asked to handle a JS dialog with its
 * EcMode and JsResult, given titles, and asked for default text.
 */
package com.briribex.org.widget.webview.listener;

import android.webkit.JsResult;
import android.webkit.WebView;

import com.briribex.org.widget.webview.util.EcMode;

public interface WebChromeListener {
    public void onDialogDismissed();

    public boolean onJsDialog(EcMode ecMode, WebView view, String url, String message, final JsResult result);

    public void setTitle(String title);

    public String getDefaultText();
}
