/*
 * Exposes methods that page JavaScript can call on an EcWebView and forwards each one to the view.
 * They show toasts, report loading as progress 0 or 100 to the view's progress listener, hand a
 * value to its JavaScript callback, and send back requests to its chrome-client listener.
 * Listeners are looked up at each call and skipped when absent.
 */
package com.briribex.org.widget.webview.bridge;

import android.webkit.JavascriptInterface;

import com.briribex.org.widget.webview.EcWebView;
import com.briribex.org.widget.webview.util.ToastUtil;

/**
 * ec内建的双向绑定JS中间桥梁类。
 */
public class JsBridge {

	private EcWebView webView;

	public JsBridge(EcWebView webView) {
		this.webView = webView;
	}

	@JavascriptInterface
	public void showToast(String msg) {
		ToastUtil.showToast(webView.getContext(), msg);
	}

	@JavascriptInterface
	public void showLoading() {
		if (webView.getEcWebViewProgressListener() != null) {
			webView.getEcWebViewProgressListener().onProgressChanged(0);
		}
	}

	@JavascriptInterface
	public void hideLoading() {
		if (webView.getEcWebViewProgressListener() != null) {
			webView.getEcWebViewProgressListener().onProgressChanged(100);
		}
	}

	@JavascriptInterface
	public void getTextValue(Object value) {
		if (webView != null && webView.getEcWebViewJavaScriptCallBack() != null) {
			webView.getEcWebViewJavaScriptCallBack().onResult(value);
		}
	}

	@JavascriptInterface
	public void goBack() {
		// Posted to the view because JavaScript interface calls arrive off the UI thread.
		webView.post(new Runnable() {
			@Override
			public void run() {
				if (webView.getEcWebChromeClientListener() != null) {
					webView.getEcWebChromeClientListener().onDialogDismissed();
				}
			}
		});
	}
}
