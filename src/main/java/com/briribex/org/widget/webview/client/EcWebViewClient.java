/*
 * Handles navigation, loading, errors, key events and resource requests for an EcWebView, and
 * bridges the page's price-protocol URLs to native code. PriceProtocol parses a URL it recognises
 * into an action, call id, name and params. dispatchPriceEvent then runs the call: it answers some
 * actions directly through the EcWebView's callBack, such as stored key-value data and the loading
 * indicator, and forwards the others to the price callback registered on the EcWebView. Page
 * lifecycle and error events go to the progress, error and client listeners, which are read from
 * the EcWebView on each call. A one-shot clearHistory flag, set from outside, makes the next
 * history update wipe the back list.
 */
package com.briribex.org.widget.webview.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briribex.org.widget.webview.EcWebView;
import com.briribex.org.widget.webview.protocol.PriceAction;
import com.briribex.org.widget.webview.protocol.PriceCallback;
import com.briribex.org.widget.webview.protocol.PriceProtocol;
import com.briribex.org.widget.webview.util.HtmlTemplate;
import com.briribex.org.widget.webview.util.PreferenceStore;
import com.briribex.org.widget.webview.util.WebCache;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EcWebViewClient extends WebViewClient {
    /**
     * May be null; the overrides then fall back to WebViewClient defaults.
     */
    private EcWebView webView;

    /**
     * Set by callers before a navigation, and consumed by doUpdateVisitedHistory.
     */
    private boolean clearHistory = false;

    public EcWebViewClient(EcWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (webView != null) {
            Log.d("price in","url:"+url);
            if (PriceProtocol.isPriceUrl(url)) {
                // PriceProtocol parses the URL and invokes this callback with its parts; returning
                // true stops WebView from loading the protocol URL itself.
                PriceProtocol.dispatch(url, new PriceCallback() {

                    @Override
                    public void onPriceCall(PriceAction action, int callId, String callName, Map<String, Object> params) {
                        if (webView != null) {
                            // The call id is stored on the EcWebView under this action before the
                            // event is handled.
                            webView.putCallId(action, callId);
                        }
                        dispatchPriceEvent(action, callId, callName, params);
                    }

                });
                return true;
            }
            if (url.startsWith("tel:")) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                webView.getContext().startActivity(intent);
                return true;
            }
            boolean result = false;
            if (webView != null && webView.getEcWebPriceCallBack() != null) {
                result = webView.getEcWebPriceCallBack().shouldOverrideUrl(view, url);
            }

            // When no price callback claims the URL, it is loaded into this EcWebView and false is
            // returned.
            if (!result) {
                webView.loadUrl(url);
            }
            return result;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (webView != null && webView.getEcWebViewProgressListener() != null) {
            webView.getEcWebViewProgressListener().onPageStart();
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (webView != null) {
            if (webView.isScrollToTop()) {
                // After each finished load, the page is scrolled back to the top when the
                // EcWebView asks for it.
                webView.scrollTo(0, 0);
            }
            if (webView.getEcWebViewProgressListener() != null) {
                webView.getEcWebViewProgressListener().onPageFinish();
            }
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (webView != null) {
            // Stops the failed load and shows a generated error page instead. For example, the
            // description "timeout" with code -8 gives the text "timeout(-8)", shown along with
            // the failing URL. The asset base URL lets that page refer to files in the app's
            // assets.
            webView.stopLoading();
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            webView.loadDataWithBaseURL("file:///android_asset/", HtmlTemplate.buildErrorPage(String.format("%s(%d)", description, errorCode), failingUrl), "text/html", "UTF-8", "");

            if (webView.getEcWebViewErrorListener() != null) {
                webView.getEcWebViewErrorListener().onReceivedError(errorCode, description, failingUrl);
                // With an error listener present, super is skipped once the listener has been
                // told.
                return;
            }
        }
        super.onReceivedError(view, errorCode, description, failingUrl);

    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (webView != null && webView.getEcWebViewErrorListener() != null) {
            // certificate errors are not accepted
            handler.cancel();
            webView.getEcWebViewErrorListener().onReceivedSslError(handler, error);
            return;
        }
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (webView != null && webView.getEcWebViewClientListener() != null) {
            // The listener's return value decides whether WebView skips its own handling of the
            // key.
            return webView.getEcWebViewClientListener().onKeyEvent(event);
        }
        return super.shouldOverrideKeyEvent(view, event);
    }

    /**
     * Runs one price-protocol call. Put and get data are answered at once with callBack code 0.
     * Loading and open/close calls are answered with -1 after their side effect. Photo, date,
     * address and trigger calls first refine the action or check their params, then go to the
     * price callback. Any other action goes straight to the price callback.
     */
    private void dispatchPriceEvent(PriceAction action, int callId, String callName, Map<String, Object> params) {
        switch (action) {
            case Price_PutData: {
                Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Object> entry = iter.next();

                    // Each entry is stored under its own key in PreferenceStore, and its value is
                    // cast to String.
                    PreferenceStore.putString(webView.getContext(), entry.getKey(), (String) entry.getValue());
                }
                if (webView != null) {
                    webView.callBack(action, 0, "success", "");
                }
                break;
            }
            case Price_GetData: {
                Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator();
                String paramsStr = "";
                while (iter.hasNext()) {
                    Map.Entry<String, Object> entry = iter.next();
                    // For a get, each param value names the stored key to read; the param's own
                    // key is not used.
                    String key = (String) entry.getValue();

                    String result = PreferenceStore.getString(webView.getContext(), key);
                    // When the stored value is missing or empty, the price callback is asked
                    // instead, and it receives the whole params map rather than just this key.
                    if ((result == null || result.length() == 0) && webView.getEcWebPriceCallBack() != null) {
                        Object obj = webView.getEcWebPriceCallBack().handleCall(action, callId, callName, params);
                        if (obj != null && obj instanceof String) {
                            result = (String) obj;
                        }
                    }
                    if (result == "") {
                        result = "\"\"";
                    } else {
                        // A value that parses as a JSON object is passed on as-is; anything else
                        // is wrapped in quotes. So a stored abc becomes "abc", while {"a":1} stays
                        // unquoted.
                        try {
                            new JSONObject(result);
                        } catch (JSONException e) {
                            result = String.format("\"%s\"", result);
                        }
                    }
                    // Entries are joined as value:X pairs. Two keys holding {"a":1} and abc give
                    // value:{"a":1},value:"abc" once the trailing comma is cut below.
                    paramsStr += "value:" + result + ",";
                }
                if (paramsStr.endsWith(",")) {
                    paramsStr = paramsStr.substring(0, paramsStr.length() - 1);
                }
                if (webView != null) {
                    webView.callBack(action, 0, "success", paramsStr);
                }
                break;
            }
            case Price_ShowLoading:
                if (webView.getEcWebViewProgressListener() != null) {
                    // Show and hide loading are mapped to progress 0 and 100 on the progress
                    // listener.
                    webView.getEcWebViewProgressListener().onProgressUpdate(0);
                }
                if (webView != null) {
                    webView.callBack(action, -1, "success", "");
                }
                break;
            case Price_HideLoading:
                if (webView.getEcWebViewProgressListener() != null) {
                    webView.getEcWebViewProgressListener().onProgressUpdate(100);
                }
                if (webView != null) {
                    webView.callBack(action, -1, "success", "");
                }
                break;
            case Price_OpenWeb:
            case Price_CloseWeb: {
                // Open and close are forwarded to the price callback and acknowledged straight
                // away, without waiting for it.
                if (webView.getEcWebPriceCallBack() != null) {
                    webView.getEcWebPriceCallBack().handleCall(action, callId, callName, params);
                }
                if (webView != null) {
                    webView.callBack(action, -1, "success", "");
                }
                break;
            }
            case Price_GetPhoto: {
                Object value = params.get("type");
                if (value != null) {
                    String type = (String) value;
                    //价格模块调用的入参，定义为all camera album
                    if (type.equals("all")) {
                        action = PriceAction.Price_GetPhoto_All;
                    } else if (type.equals("camera")) {
                        action = PriceAction.Price_GetPhoto_Camera;
                    } else if (type.equals("album")) {
                        action = PriceAction.Price_GetPhoto_Album;
                    }
                } else {
                    webView.callBack(action, -1, "type is null", "");
                    return;
                }
                // No success callBack is sent here; answering the photo call is left to the price
                // callback.
                if (webView.getEcWebPriceCallBack() != null) {
                    webView.getEcWebPriceCallBack().handleCall(action, callId, callName, params);
                }
                break;
            }
            case Price_GetDate: {
                Object value = params.get("format");

                if (value == null) {
                    webView.callBack(action, -1, "format is null", "");
                    return;
                }
                // Only the presence of format is checked here; the value itself is interpreted by
                // the price callback.
                if (webView.getEcWebPriceCallBack() != null) {
                    webView.getEcWebPriceCallBack().handleCall(action, callId, callName, params);
                }
                break;
            }
            case Price_GetAddr: {
                Object value = params.get("type");
                //价格模块调用，定义为1，2，3
                int type = -1;
                if (value != null) {
                    // The value's string form is parsed, so both 2 and "2" select
                    // Price_GetAddr_City. A missing type, or a number outside 1 to 3, keeps
                    // Price_GetAddr.
                    type = Integer.valueOf(value.toString());
                }
                if (type == 1) {
                    action = PriceAction.Price_GetAddr_Province;
                } else if (type == 2) {
                    action = PriceAction.Price_GetAddr_City;
                } else if (type == 3) {
                    action = PriceAction.Price_GetAddr_Area;
                }
                if (webView.getEcWebPriceCallBack() != null) {
                    webView.getEcWebPriceCallBack().handleCall(action, callId, callName, params);
                }
                break;
            }
            case Price_Trigger: {
                Object value = params.get("eventName");
                if (value == null) {
                    webView.callBack(action, -1, "type is null", "");
                    return;
                } else {
                    // eventName becomes the call name and is removed from params, so the callback
                    // sees only the event's own arguments under that name.
                    callName = (String) value;
                }
                params.remove("eventName");
                if (webView.getEcWebPriceCallBack() != null) {
                    webView.getEcWebPriceCallBack().handleCall(action, callId, callName, params);
                }
                break;
            }
            default:
                // Unrecognised actions are forwarded unchanged, and no callBack is sent from here.
                if (webView.getEcWebPriceCallBack() != null) {
                    webView.getEcWebPriceCallBack().handleCall(action, callId, callName, params);
                }
                break;
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // For URLs under the asset prefix, the matching asset is first copied to the local path
        // derived from the URL, before any interception decision is made.
        if (view instanceof EcWebView) {
            String localPrefix = WebCache.getAssetPrefix();
            if (WebCache.startsWithPrefix(url, localPrefix)) {
                String pathAssets = WebCache.getPathAfterRemoving(url, localPrefix);
                String pathLocation = WebCache.getPathOf(url);
                WebCache.copyAsset(view.getContext(), pathAssets, pathLocation);
            }
        }
        WebResourceResponse result = null;
        if (webView != null && webView.getEcWebViewClientListener() != null) {
            try {
                // The listener sees the percent-decoded URL, for example %20 becomes a space, and
                // this decoded form is also what super receives.
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The listener may return a WebResourceResponse, which is served as-is, or a String,
            // which replaces the URL passed to the default handler.
            Object obj = webView.getEcWebViewClientListener().callScript(url);
            if (obj != null) {
                if (obj instanceof WebResourceResponse) {
                    result = (WebResourceResponse) obj;
                } else if (obj instanceof String) {
                    url = (String) obj;
                }
            }
            if (result == null) {
                result = super.shouldInterceptRequest(view, url);
            }
        }
        // When there is no listener, or no response was produced, the default WebViewClient result
        // is returned.
        return result == null ? super.shouldInterceptRequest(view, url) : result;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);

        // The flag is reset here so only the first history update after it is set clears the list.
        // Clearing after super keeps the newly visited page as the current entry.
        if (isClearHistory()) {
            setClearHistory(false);
            view.clearHistory();
        }
    }

    public boolean isClearHistory() {
        return clearHistory;
    }

    public void setClearHistory(boolean clearHistory) {
        this.clearHistory = clearHistory;
    }
}
