/*
 * Extends WebView and applies fixed settings when it is built. It keeps its own list of loaded
 * URLs alongside the browser history, and it sends loads to WebCache local URLs whenever a cache
 * mode is set. Native results reach page JavaScript by building "javascript:" URLs that are posted
 * to the UI thread. callBack looks up the call id stored for an action through putCallId, and
 * excCallBack formats the call. onLayoutChange records the bottom edges that handleBackPress and
 * dispatchKeyEvent read to decide whether to send and then swallow one back key.
 */
package com.briribex.org.widget.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briribex.org.widget.webview.listener.ErrorListener;
import com.briribex.org.widget.webview.listener.JsResultCallBack;
import com.briribex.org.widget.webview.listener.KeyScriptListener;
import com.briribex.org.widget.webview.listener.PriceCallListener;
import com.briribex.org.widget.webview.listener.ProgressListener;
import com.briribex.org.widget.webview.listener.WebChromeListener;
import com.briribex.org.widget.webview.bridge.JsBridge;
import com.briribex.org.widget.webview.protocol.PriceAction;
import com.briribex.org.widget.webview.client.EcWebChromeClient;
import com.briribex.org.widget.webview.client.EcWebViewClient;
import com.briribex.org.widget.webview.util.WebCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EcWebView extends WebView
        implements View.OnLayoutChangeListener, View.OnTouchListener {

    /**
     * URLs recorded by the load methods and popped by goBack; javascript: URLs are never added,
     * and duplicates are allowed.
     */
    private List<String> loadUrlHistoryList;
    private WebChromeListener ecWebChromeClientListener;
    private JsResultCallBack ecWebViewJavaScriptCallBack;
    private KeyScriptListener ecWebViewClientListener;
    private ProgressListener ecWebViewProgressListener;
    private ErrorListener ecWebViewErrorListener;
    private PriceCallListener ecWebPriceCallBack;
    /**
     * Call id per action, written by putCallId and read by getCallId, which returns -1 for an
     * action with no entry.
     */
    private Map<PriceAction, Integer> priceCallIdMap;
    private boolean scrollToTop = true;
    /**
     * Any value other than LOAD_NO_CACHE makes loadUrl and loadDataWithBaseURL rewrite their URL
     * through WebCache.toLocalUrl.
     */
    private int cacheMode = WebSettings.LOAD_NO_CACHE;
    private EcWebViewClient ecWebViewClient;
    private EcWebChromeClient ecWebChromeClient;
    /**
     * Bottom edges from the last onLayoutChange; 0 means no layout has been seen yet, and the
     * back-key check then stays off.
     */
    private int bottom = 0;
    private int oldBottom = 0;
    /**
     * Set by handleBackPress so that dispatchKeyEvent consumes exactly one back key afterwards.
     */
    private boolean backPending = false;


    /**
     * Each constructor creates both collections before initSettings, so they exist before any load
     * can record history.
     */
    public EcWebView(Context context) {
        super(context);
        priceCallIdMap = new HashMap<>();
        loadUrlHistoryList = new ArrayList<>();
        initSettings(context);
    }

    public EcWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        priceCallIdMap = new HashMap<>();
        loadUrlHistoryList = new ArrayList<>();
        initSettings(context);
    }


    public EcWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        priceCallIdMap = new HashMap<>();
        loadUrlHistoryList = new ArrayList<>();
        initSettings(context);
    }


    private void initSettings(Context context) {
        // WebCache is configured through static calls, so the base path comes from the context of
        // whichever view was constructed last.
        WebCache.setBasePath(WebCache.getCacheDir(context));
        addOnLayoutChangeListener(this);
        //设置UA
        String userAgent = getSettings().getUserAgentString();
        // The marker is appended only when absent, so the user agent never carries it twice.
        if (userAgent.indexOf("Hlkj/Price") < 0) {
            getSettings().setUserAgentString(userAgent + "; Hlkj/Price");
        }
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        getSettings().setGeolocationEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setDomStorageEnabled(true);
    }


    /**
     * 在原来的webview后面 加 ua
     */
    public void setUserAgentString(String userAgent) {
        // The text is appended with no separator, so callers must include their own, e.g. "; X"
        // gives "...; Hlkj/Price; X".
        String old = getSettings().getUserAgentString();
        getSettings().setUserAgentString(old + userAgent);
    }


    public void loadUrlWithoutHistory(String loadurl) {
        // Browser history is cleared before the load starts; the attached client, if any, also
        // gets its clear-history flag set.
        clearHistory();
        if (getEcWebViewClient() != null)
            getEcWebViewClient().setClearHistory(true);
        loadUrl(loadurl);
    }

    @Override
    public void goBack() {
        super.goBack();
        // Keeps the recorded URL list in step with the browser by dropping its last entry.
        popLoadUrlHistory();
    }

    @Override
    public void loadUrl(String url) {
        // The file query is encoded first and the encoded URL is recorded, while the
        // cache-rewritten form is only what gets loaded.
        url = encodeFileUrlQuery(url);
        Log.d("price out", "url:" + url);
        addLoadUrlHistory(url);
        if (cacheMode != WebSettings.LOAD_NO_CACHE)
            super.loadUrl(WebCache.toLocalUrl(url));
        else
            super.loadUrl(url);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (cacheMode != WebSettings.LOAD_NO_CACHE)
            baseUrl = WebCache.toLocalUrl(baseUrl);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // Unlike the one-argument loadUrl, this overload skips query encoding and records the URL
        // after the cache rewrite.
        if (cacheMode != WebSettings.LOAD_NO_CACHE)
            url = WebCache.toLocalUrl(url);
        addLoadUrlHistory(url);
        super.loadUrl(url, additionalHttpHeaders);
    }


    /**
     * 特殊处理html文件路径带参数含中文
     */
    private String encodeFileUrlQuery(String url) {
        if (url.startsWith("file://")) {
            int position = url.indexOf("?");
            if (position > 0) {
                String baseUrl = url.substring(0, position);
                String query = url.substring(position + 1);
                if (query.length() > 0) {
                    try {
                        query = Uri.encode(query, "=&");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                url = baseUrl + "?" + query;
            }
        }
        return url;
    }


    @Override
    public void setWebViewClient(WebViewClient client) {
        // setWebViewClient and setEcWebViewClient call each other, and the null check ends the
        // loop because setEcWebViewClient assigns the field first. Once a client is stored, a
        // later EcWebViewClient passed here reaches WebView but does not replace the field.
        if (ecWebViewClient == null && (client instanceof EcWebViewClient))
            setEcWebViewClient((EcWebViewClient) client);
        super.setWebViewClient(client);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Guards the mutual call with setEcWebChromeClient the same way as setWebViewClient.
        if (ecWebChromeClient == null && (client instanceof EcWebChromeClient))
            setEcWebChromeClient((EcWebChromeClient) client);
        super.setWebChromeClient(client);
    }

    public void setJavascript(boolean bol) {
        // File access, JavaScript and automatic window opening all follow the flag, and a new
        // JsBridge is exposed to the page as "briribex" on every call.
        getSettings().setAllowFileAccess(bol);
        getSettings().setJavaScriptEnabled(bol);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(bol);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        addJavascriptInterface(new JsBridge(this), "briribex");
    }


    public void setCacheMode(int cacheMode) {
        // The value is stored as well as applied because the load methods check it to decide on
        // the WebCache rewrite.
        this.cacheMode = cacheMode;
        getSettings().setCacheMode(cacheMode);
    }

    public WebChromeListener getEcWebChromeClientListener() {
        return ecWebChromeClientListener;
    }

    public void setEcWebChromeClientListener(WebChromeListener ecWebChromeClientListener) {
        this.ecWebChromeClientListener = ecWebChromeClientListener;
    }

    public EcWebViewClient getEcWebViewClient() {
        return ecWebViewClient;
    }

    public void setEcWebViewClient(EcWebViewClient ecWebViewClient) {
        this.ecWebViewClient = ecWebViewClient;
        setWebViewClient(ecWebViewClient);
    }

    public EcWebChromeClient getEcWebChromeClient() {
        return ecWebChromeClient;
    }

    public void setEcWebChromeClient(EcWebChromeClient ecWebChromeClient) {
        this.ecWebChromeClient = ecWebChromeClient;
        setWebChromeClient(ecWebChromeClient);
    }

    public JsResultCallBack getEcWebViewJavaScriptCallBack() {
        return ecWebViewJavaScriptCallBack;
    }

    public void setEcWebViewJavaScriptCallBack(JsResultCallBack ecWebViewJavaScriptCallBack) {
        this.ecWebViewJavaScriptCallBack = ecWebViewJavaScriptCallBack;
    }

    public KeyScriptListener getEcWebViewClientListener() {
        return ecWebViewClientListener;
    }

    public void setEcWebViewClientListener(KeyScriptListener ecWebViewClientListener) {
        this.ecWebViewClientListener = ecWebViewClientListener;
    }

    public ProgressListener getEcWebViewProgressListener() {
        return ecWebViewProgressListener;
    }

    public void setEcWebViewProgressListener(ProgressListener ecWebViewProgressListener) {
        this.ecWebViewProgressListener = ecWebViewProgressListener;
    }

    public ErrorListener getEcWebViewErrorListener() {
        return ecWebViewErrorListener;
    }

    public void setEcWebViewErrorListener(ErrorListener ecWebViewErrorListener) {
        this.ecWebViewErrorListener = ecWebViewErrorListener;
    }

    public boolean isScrollToTop() {
        return scrollToTop;
    }

    public void setScrollToTop(boolean scrollToTop) {
        this.scrollToTop = scrollToTop;
    }

    public void executeJavascript(String script) {
        // Null or empty scripts are dropped. Otherwise "f()" becomes "f();" and then
        // "javascript:f();", while "a=1" becomes "javascript:a=1;".
        if (script == null || script.length() <= 0)
            return;
        if (script.endsWith(")"))
            script = script + ";";
        final String javascript;
        if (!script.endsWith(");") && !script.endsWith(";")) {
            javascript = String.format("javascript:%s;", script);
        } else {
            javascript = String.format("javascript:%s", script);
        }
        // The load is posted to the view's UI thread, so callers on other threads can use this
        // method.
        post(new Runnable() {
            @Override
            public void run() {
                loadUrl(javascript);
            }
        });
    }


    /**
     * Each entry becomes "key: 'value',", with only the value escaped, e.g. {a: x} gives "a:
     * 'x',", whose trailing comma excCallBack strips; a null map sends no callback at all.
     */
    public void callbackWithMap(PriceAction action, int returncode, String returnmsg, Map<String, String> bridgeArgs) {
        if (bridgeArgs != null) {
            String body = "";
            Set<Map.Entry<String, String>> entrySet = bridgeArgs.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                body += String.format("%s: '%s',", entry.getKey(), escapeJs(entry.getValue()));
            }
            callBack(action, returncode, returnmsg, body);
        }

    }

    /**
     * A null list is sent as "photos:[]"; ["p1","p2"] becomes photos:["p1","p2"], and the paths
     * are quoted but not escaped.
     */
    public void callbackPhotos(int returncode, List<String> photos) {
        if (photos == null)
            photos = new ArrayList<>();
        String urlList = "";
        for (String picSrc : photos) {
            urlList += String.format("\"%s\"", picSrc) + ",";
        }
        if (urlList.endsWith(","))
            urlList = urlList.substring(0, urlList.length() - 1);
        callBack(PriceAction.Price_GetPhoto, returncode, "getPhoto", String.format("photos:[%s]", urlList));
    }


    public void excCallBack(int callid, int returncode, String returnmsg, String body) {
        // The body is spliced into the object literal after returnmsg, e.g. body "a: 'x'," becomes
        // ",a: 'x'" and the call is window.price.excCallBack({callid: 3, returncode: 0, returnmsg:
        // 'ok' ,a: 'x'}).
        if (body != null && body.endsWith(","))
            body = body.substring(0, body.length() - 1);
        if (body != null && body.length() > 0) {
            body = "," + body;
        }
        if (body == null) {
            body = "";
        }
        executeJavascript(String.format("window.price.excCallBack({callid: %d, returncode: %d, returnmsg: '%s' %s});",
                callid, returncode, escapeJs(returnmsg), body));
    }

    private static String escapeJs(String s) {
        if (s == null)
            return null;
        // Backslashes are replaced first so that the backslashes added for quotes and newlines are
        // not doubled again.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }


    public void callBack(PriceAction action, int returncode, String returnmsg, String body) {
        // Gives callid -1 when the page never registered an id for this action.
        int callid = getCallId(action);
        excCallBack(callid, returncode, returnmsg, body);
    }

    public void sendEventCallBack(String name, String data) {
        System.out.println("发送回调：" + name + " 数据:" + data);
        if (name == null || name.length() <= 0)
            return;
        // The data is passed raw as the second argument, and the name is not escaped, e.g.
        // ("login", "{a:1}") gives window.price.excEventCallBack('login' ,{a:1});.
        if (data != null && data.length() > 0) {
            data = "," + data;
        }
        if (data == null) {
            data = "";
        }
        executeJavascript(String.format("window.price.excEventCallBack('%s' %s);", name, data));
    }


    public void setEcWebPriceCallBack(PriceCallListener jsBridgeCallBack) {
        this.ecWebPriceCallBack = jsBridgeCallBack;
    }

    public PriceCallListener getEcWebPriceCallBack() {
        return ecWebPriceCallBack;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so that no touch event is consumed.
        return false;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        System.out.println(String.format("left: %d; top: %d; right: %d; bottom: %d; oldLeft: %d; oldTop: %d; oldRight: %d; oldBottom: %d;",
                left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        // These edges drive the back-key check in handleBackPress and dispatchKeyEvent.
        this.bottom = bottom;
        this.oldBottom = oldBottom;
    }

    public interface BackPressedListener {
        void onBackPressed();
    }

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * The page asked to be closed (its bridge calls come off the UI thread): on the UI thread the
     * page stops loading and drops the soft keyboard, then the listener closes its screen.
     */
    public void close(final OnCloseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                stopLoading();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }

    public boolean handleBackPress(final BackPressedListener listener) {
        // The branch runs only when both edges are known and the bottom moved up in the last
        // layout, e.g. 1200 to 700. A back key is then sent and swallowed by dispatchKeyEvent, and
        // the listener runs 500 ms later on the main looper, returning true. Otherwise the
        // listener runs at once and the method returns false.
        if (bottom != 0 && oldBottom != 0 && bottom < oldBottom) {
            backPending = true;
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            new Handler(getContext().getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (listener != null)
                        listener.onBackPressed();
                }
            }.sendEmptyMessageDelayed(0, 500);
            return true;
        } else {
            if (listener != null)
                listener.onBackPressed();
            return false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is consumed only while the layout is still shrunk and a handleBackPress key
        // is pending; every other event goes to WebView.
        if (bottom != 0 && oldBottom != 0 && bottom < oldBottom) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && backPending) {
                backPending = false;
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public int getCallId(PriceAction action) {
        Integer id = priceCallIdMap.get(action);
        return id == null ? -1 : id;
    }

    public void putCallId(PriceAction action, int callId) {
        priceCallIdMap.put(action, callId);
    }

    public Map<PriceAction, Integer> getPriceCallIdMap() {
        return priceCallIdMap;
    }

    public void setPriceCallIdMap(Map<PriceAction, Integer> priceCallIdMap) {
        this.priceCallIdMap = priceCallIdMap;
    }

    /**
     * 弹出 加载url 记录 一条
     */
    public boolean popLoadUrlHistory() {
        // Removes the newest entry and returns false when there is nothing to remove.
        if (loadUrlHistoryList != null && loadUrlHistoryList.size() > 0) {
            int pos = loadUrlHistoryList.size() - 1;
            loadUrlHistoryList.remove(pos);
            return true;
        }
        return false;
    }

    /**
     * 增加加载url记录 一条
     */
    public boolean addLoadUrlHistory(String url) {
        // Null or empty URLs and anything starting with "javascript" are rejected, so
        // executeJavascript loads never enter the list.
        if (url == null || url.length() == 0) {
            return false;
        }
        if (url.startsWith("javascript")) {
            return false;
        }
        // Recreates the list if setLoadUrlHistoryList left it null.
        if (loadUrlHistoryList == null)
            loadUrlHistoryList = new ArrayList<>();
        loadUrlHistoryList.add(url);
        return true;
    }

    public List<String> getLoadUrlHistoryList() {
        return loadUrlHistoryList;
    }

    public void setLoadUrlHistoryList(List<String> loadUrlHistoryList) {
        this.loadUrlHistoryList = loadUrlHistoryList;
    }
}
