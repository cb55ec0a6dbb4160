/*
 * Host hook that gives a boolean for a URL load and handles one PriceAction call with code,
 * message and data, returning an Object.
 */
package com.briribex.org.widget.webview.listener;

import android.webkit.WebView;

import com.briribex.org.widget.webview.protocol.PriceAction;

import java.util.Map;

public interface PriceCallListener {
    boolean shouldOverrideUrl(WebView view, String url);

    Object handleCall(PriceAction action, int code, String msg, Map<String, Object> data);
}
