/*
 * A single callback that receives one JavaScript result as an untyped Object.
 */
package com.briribex.org.widget.webview.listener;

public interface JsResultCallBack {
    void onResult(Object result);
}
