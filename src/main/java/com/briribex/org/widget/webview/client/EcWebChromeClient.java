/*
 * Routes page events from the WebView to the listeners registered on an EcWebView, and falls back
 * to a native dialog or the default WebChromeClient behaviour when no listener is set. JavaScript
 * alert and confirm calls go either to the chrome-client listener's onJsDialog or to an
 * AlertDialog. Titles go to the same listener, which may substitute its own text. Progress goes to
 * the progress listener and console output to the error listener. Every handler looks up the
 * listeners on the EcWebView at call time, so listeners set after construction still take effect.
 */
package com.briribex.org.widget.webview.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.briribex.org.widget.webview.EcWebView;
import com.briribex.org.widget.webview.util.EcMode;

/**
 * WebChromeClient that hands dialogs, progress, titles and console messages to the listeners of the EcWebView.
 */
public class EcWebChromeClient extends WebChromeClient {
    /**
     * The EcWebView whose listeners are read on each callback; when it is null, every callback
     * takes the default path.
     */
    private EcWebView webView;

    public EcWebChromeClient(EcWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        if (webView!=null && webView.getEcWebChromeClientListener() != null) {
            webView.getEcWebChromeClientListener().onJsDialog(EcMode.EcMode_Dialog_Alert, webView, url, message, result);
            // With a listener set, the alert is confirmed at once, so page script resumes without
            // waiting for the listener's own UI.
            result.confirm();
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            b.setTitle("提示信息").setMessage(message).setPositiveButton("确定", null);
            b.setCancelable(false);
            b.create().show();
            // The native alert is confirmed as soon as it is shown, which is why its OK button
            // needs no click action.
            result.confirm();
        }
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        if (webView!=null && webView.getEcWebChromeClientListener() != null) {
            // The JsResult is passed on unanswered; the listener must call confirm or cancel on
            // it, or the page script stays blocked on the confirm call.
            webView.getEcWebChromeClientListener().onJsDialog(EcMode.EcMode_Dialog_Confirm, webView, url, message, result);
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            b.setTitle("提示信息").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setNeutralButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
            // Closing the dialog without a button, for example with back, also answers cancel, so
            // every way of closing this dialog resolves the JsResult.
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });
            b.create().show();
        }
        return true;
    }

    @Override
    public boolean onJsTimeout() {
        return super.onJsTimeout();
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }


    private boolean loadingFlag;

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress reaches the listener only while loadingFlag is false; otherwise the default
        // handler receives it.
        if (webView != null && webView.getEcWebViewProgressListener() != null && !loadingFlag) {
            webView.getEcWebViewProgressListener().onProgressChanged(newProgress);
        } else {
            super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (webView != null && webView.getEcWebChromeClientListener() != null) {
            webView.getEcWebChromeClientListener().setTitle(title);
            // The listener first receives the page's own title; if it then returns non-empty
            // default text, that text replaces the title handed to super.
            String customTitle = webView.getEcWebChromeClientListener().getDefaultText();
            if (customTitle != null && customTitle.length() > 0) {
                title = customTitle;
            }
        }
        super.onReceivedTitle(view, title);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (webView != null && webView.getEcWebViewErrorListener() != null) {
            webView.getEcWebViewErrorListener().onConsoleMessage(consoleMessage);
            // Returning true marks the message as handled, so WebView does not also log it itself.
            return true;
        }
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        super.onConsoleMessage(message, lineNumber, sourceID);

        if (webView != null && webView.getEcWebViewErrorListener() != null) {
            // This older overload carries no level, so the message is rewrapped as a
            // ConsoleMessage marked ERROR before it reaches the error listener.
            ConsoleMessage consoleMessage = new ConsoleMessage(message, sourceID, lineNumber, ConsoleMessage.MessageLevel.ERROR);
            webView.getEcWebViewErrorListener().onConsoleMessage(consoleMessage);
        }
    }
}
