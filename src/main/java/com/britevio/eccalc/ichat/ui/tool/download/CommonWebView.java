package com.britevio.eccalc.ichat.ui.tool.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView set up for the app's web pages: JavaScript, DOM storage and the database on, pages
 * fitted to the screen with pinch zoom (no zoom buttons), mixed content allowed, and the text
 * size kept from the system font scale.
 */
public class CommonWebView extends WebView {

    public CommonWebView(Context context) {
        super(context);
        setup();
    }

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CommonWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setup() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setAllowFileAccess(true);
    }
}
