/*
 * Callback for SSL errors with their handler, load errors by code, description and URL, and
 * console messages.
 */
package com.briribex.org.widget.webview.listener;

import android.net.http.SslError;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;

public interface ErrorListener {
    void onReceivedSslError(SslErrorHandler handler, SslError error);

    void onReceivedError(int errorCode, String description, String failingUrl);

    boolean onConsoleMessage(ConsoleMessage consoleMessage);
}
