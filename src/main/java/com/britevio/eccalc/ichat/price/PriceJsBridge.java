/*
 * Bridges calls from an embedded web page (EcWebView) to native Android work, picking the branch
 * by PriceAction and, for Price_Trigger, by a command-name string. Most branches read string
 * values from the params map, then do one of these: start an activity, fetch order info and pay,
 * share, clear the cache, or drive the Bluetooth lock singletons. The page hears back through
 * view.callBack or callbackWithMap, or through a named event pushed with sendEventCallBack.
 * Bluetooth commands first hand the web view to BleLockController and BluetoothLockManager, so
 * that results arriving later reach that page. Separate helpers serve local file requests, answer
 * synchronous value lookups, and tell the web page below a closing one that it resumed, using
 * ActivityStack.
 */
package com.britevio.eccalc.ichat.price;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.briribex.activity.application.ApplicationBase;
import com.briribex.common.CacheUtil;
import com.briribex.common.image.AsyncImageLoader;
import com.briribex.common.net.JsonUtil;
import com.briribex.common.share.ShareContent;
import com.briribex.common.share.ShareUtil;
import com.briribex.common.storage.StorageUtil;
import com.briribex.common.util.HashUtil;
import com.briribex.common.util.StringUtil;
import com.briribex.data.bean.KxChatModelBean;
import com.briribex.data.config.ServerConfig;
import com.briribex.org.widget.webview.EcWebView;
import com.briribex.org.widget.webview.protocol.PriceAction;
import com.britevio.eccalc.ichat.ui.base.ActivityStack;
import com.briribex.org.widget.webview.util.EcMode;
import com.briribex.org.widget.webview.util.PreferenceStore;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.KeyValuePair;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.BluetoothBean;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.UploadFileResult;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.events.NumberHolder;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.callback.ResultCallback;
import com.britevio.eccalc.ichat.chat.HttpModel;
import com.britevio.eccalc.ichat.net.BaseResponse;
import com.britevio.eccalc.ichat.pay.PayHandler;
import com.britevio.eccalc.ichat.sortlist.PinyinUtil;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.BleLockController;
import com.britevio.eccalc.ichat.util.BluetoothLockManager;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.selectphoto.PhotoSelectMode;
import com.britevio.eccalc.selectphoto.intent.PhotoPickerIntent;
import com.sellaren.sdkdemo.ProductConfig;
import com.umeng.message.PushAgent;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds only static methods and keeps no fields of its own, but it writes shared state into
 * singletons: the webView fields of BleLockController and BluetoothLockManager, the current
 * BluetoothBean, and ProductConfig.productId.
 */
public class PriceJsBridge {

    /**
     * Only Price_GetData returns a value (a string); every other branch does its side effect and
     * returns null. The params map must hold each key a branch reads, because values are cast to
     * String or dereferenced with toString() without a null check. echo must also be non-null,
     * since the branches that read it call equals on it.
     */
    public static Object handleJsBridgeCall(final BaseActivity activity, final EcWebView view, final PriceAction action, final int requestCode, String echo, final Map<String, Object> params) {
        switch (action) {
            case Price_Default: {
                // Price_Default does nothing unless echo is exactly "openGPS".
                if (echo.equals("openGPS")) {
                    reportLocation(view);
                }
            }
            break;
            case Price_ToPay: {
                // The "type" value may arrive as a number or a string, so it goes through
                // toString() before parsing. Type 1 asks the server for order info. Type 3 only
                // parses "data". Any other number matches no case and does nothing.
                switch (Integer.valueOf(params.get("type").toString())) {
                    case 1: {
                        Map<String, String> provinceMap = new HashMap<String, String>();
                        Map<String, String> paramsMap = new HashMap<String, String>();
                        if (params != null && params.size() > 0) {
                            // "data" holds a JSON string. Its "thd_orderid" entry becomes the
                            // outtradeno request parameter, and an empty id sends no request and
                            // no callback.
                            Map<Object, Object> map = JsonUtil.parseMap(params.get("data").toString());
                            String thdOrderId = map.get("thd_orderid").toString();
                            if (!TextUtils.isEmpty(thdOrderId)) {
                                paramsMap.put("outtradeno", thdOrderId);
                                String url = MyApplication.getApp().getMessageHelper().orderInfoUrl;
                                // The request runs asynchronously, so handleJsBridgeCall has
                                // already returned null by the time either callback below answers
                                // the page.
                                ApiClient.getMsg().url(url).params(paramsMap).build().execute(new JsonCallback<String>(String.class) {
                                    @Override
                                    public void onSuccess(DataResponse<String> response) {
                                        // The "code" field is read from the response object's own
                                        // toString() form, and only the string "1" counts as
                                        // success.
                                        JSONObject objectNoConvert = JSON.parseObject(response.toString());
                                        String resultCode = objectNoConvert.getString("code");
                                        if ("1".equals(resultCode)) {

                                            // getInstance carries a JSON object whose "orderinfo"
                                            // string is handed to PayHandler together with the
                                            // activity and web view. The return skips the error
                                            // reply below, so the page gets no callback from this
                                            // method on that path.
                                            String instance = response.getInstance();
                                            if (!TextUtils.isEmpty(instance)) {
                                                JSONObject object = JSON.parseObject(instance);
                                                String orderinfo = object.getString("orderinfo");
                                                PayHandler payHandler = new PayHandler(activity, view);
                                                payHandler.pay(orderinfo);
                                                return;
                                            }
                                        }
                                        // Reached when code is not "1" or instance is empty. The
                                        // page receives status -1 with returncode "-1" and a fixed
                                        // message under returnmsg.
                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put("returncode", "-1");
                                        map.put("returnmsg", "调用支付宝时出错");
                                        view.callbackWithMap(action, -1, "error", map);
                                    }

                                    @Override
                                    public void onError(okhttp3.Call call, Exception e) {
                                        // A network failure sends exactly the same payload as a
                                        // bad server reply, so the page handles one error shape
                                        // for both.
                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put("returncode", "-1");
                                        map.put("returnmsg", "调用支付宝时出错");
                                        view.callbackWithMap(action, -1, "error", map);
                                    }
                                });
                            }
                        }
                    }
                    break;

                    case 3: {
                        Map<Object, Object> stringStringMap = JsonUtil.parseMap(params.get("data").toString());
                        if (stringStringMap != null) {
                            stringStringMap.size();
                        }

                    }
                    break;
                }
            }
            break;
            case Price_OpenWeb: {
                // inputMode must be present because equals is called on it. The value "1" turns on
                // the rich editor, and the raw inputMode string is passed on as richInputMode as
                // well.
                openWebPage(activity, view, (String) params.get("url"), ((String) params.get("inputMode")).equals("1"),
                        (String) params.get("inputMode"), (String) params.get("placeHolder"), (String) params.get("adjustPan"));
            }
            break;
            case Price_GetData: {
                // Each map value is a lookup key for getWebValue, and value is overwritten on
                // every pass, so only the last entry's result is returned. With
                // {"a":"app_version","b":"appLanguage"}, the map's iteration order decides which
                // answer wins. An empty map returns "".
                String value = "";
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    value = getWebValue(activity, (String) entry.getValue());
                }
                return value;
            }
            case Price_CloseWeb: {
                // closeWeb runs from onClose, so the activity is finished only after the web view
                // reports its close. notifyResume is true here, so the web page below receives a
                // "resume" event carrying "data".
                view.close(new EcWebView.OnCloseListener() {
                    @Override
                    public void onClose() {
                        closeWeb(activity, (String) params.get("data"), true);
                    }
                });
            }
            break;
            case Price_CallRichEditor:
            case Price_CloseRichEditor:
                // Both rich-editor actions are only acknowledged with code 0 and an empty payload.
                view.callBack(action, 0, "success", "");
                break;
            case Price_CallIMKaiXin: {
                String netease_mmbid = (String) params.get("netease_mmbid");
                StringUtil.isEmpty(netease_mmbid);
                // The page gets code 0 whatever netease_mmbid holds, including null.
                view.callBack(action, 0, "sueecsss", "");
            }
            break;
            case Price_Call3thLogin:
                // "type" must parse as an integer. Every value reaches default and returns null,
                // so no break is needed after this switch.
                switch (Integer.valueOf(params.get("type").toString())) {
                    default:
                        return null;
                }
            case Price_Trigger:
                // echo is used as the Bluetooth command name, and handleBluetoothCommand sends the
                // action's final callBack itself, so this branch does not answer the page.
                handleBluetoothCommand(activity, view, action, echo, params);
                break;
            case Price_CallPhotoGallery: {
                String photos = (String) params.get("photos");
                String index = (String) params.get("index");
                StringUtil.isEmpty(photos);
            }
            break;
            case Price_GetPhoto_All: {
                if ("getPhoto".equals(echo)) {
                    // "totalcount" must be a numeric string because Integer.valueOf throws
                    // otherwise. It caps how many photos the picker allows, and "from" is passed
                    // straight through.
                    int total = Integer.valueOf((String) params.get("totalcount"));
                    openPhotoPicker(activity, total, (String) params.get("from"));
                }
            }
            break;
            case Price_ClearData: {
                // A missing or non-numeric "type" leaves 0, which clears nothing in clearData, but
                // the page is still answered with code 0.
                int type = 0;
                try {
                    type = Integer.valueOf(params.get("type").toString());
                } catch (Exception e) {

                }
                clearData(view, action, activity, type);
            }
            break;
            case Price_ReplaceWeb: {
                String url = (String) params.get("url");
                // The relative "url" is joined to the "weblocal" URL head. The result goes to
                // loadUrlWithoutHistory, while Price_LoadUrl below uses plain loadUrl, and no
                // callback is sent here.
                view.loadUrlWithoutHistory(StringUtil.buildUrl(ServerConfig.getInstance(activity).getUrlHead("weblocal"), url));
            }
            break;
            case Price_LoadUrl: {
                String url = (String) params.get("url");
                // An empty or missing url sends no callback at all. Otherwise success is reported
                // before the page starts loading, so the callback does not wait for the load to
                // finish.
                if (!StringUtil.isEmpty(url)) {
                    view.callBack(action, 0, "success", "");
                    view.loadUrl(StringUtil.buildUrl(ServerConfig.getInstance(activity).getUrlHead("weblocal"), url));
                }
            }
            break;
            case Price_OpenWindow: {
                // type must be non-null. "scancode" stops the lock manager's scan before posting
                // NumberHolder(1), "showMyQrCode" posts NumberHolder(2), and any other value does
                // nothing.
                String type = (String) params.get("type");
                if (type.equals("scancode")) {
                    BluetoothLockManager.getInstance().stopScan();
                    EventBus.getDefault().post(new NumberHolder(1));
                } else if (type.equals("showMyQrCode")) {
                    EventBus.getDefault().post(new NumberHolder(2));
                }
            }
            break;
            case Price_ShareContent: {
                // "type" chooses the target: 1 to 3 use ShareUtil with a per-target server config
                // from ServerConfig.getShare, 4 builds a chat bean, and 5 opens the system
                // chooser. Other values build the content and share nothing.
                int type = (int) Integer.valueOf(params.get("type").toString());
                String url = (String) params.get("actionurl");
                String thumbimg = (String) params.get("thumbimg");
                String title = (String) params.get("title");
                String description = (String) params.get("descript");

                ShareContent content = new ShareContent();
                content.setUrl(url);
                content.setImageUrl(thumbimg);
                content.setThumbResId(R.drawable.about_2u);
                content.setTitle(title);
                content.setDescription(description);
                // Scene starts at 0, and only type 1 replaces it with the numeric "scene"
                // parameter, which must then be present.
                content.setScene(0);
                if (type == 1) {
                    content.setScene((int) Integer.valueOf(params.get("scene").toString()));
                    content.setServer(ServerConfig.getInstance(activity).getShare("weixin"));
                    ShareUtil.shareToWeChat(activity, content);
                } else if (type == 2) {
                    content.setServer(ServerConfig.getInstance(activity).getShare("weibo"));
                    ShareUtil.shareToSinaWeibo(activity, content);
                } else if (type == 3) {
                    content.setServer(ServerConfig.getInstance(activity).getShare("qq"));
                    ShareUtil.shareToQq(activity, content);
                } else if (type == 4) {
                    KxChatModelBean bean = new KxChatModelBean();
                    bean.setActionurl(content.getUrl());
                    bean.setDescription(content.getDescription());
                    bean.setThumbimg(content.getImageUrl());
                    bean.setTitle(content.getTitle());

                    List<KxChatModelBean> chatModelBeanList = new ArrayList<KxChatModelBean>();
                    chatModelBeanList.add(bean);
                    String share_json = chatModelBeanList.toString();
                } else if (type == 5) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    if (!StringUtil.isEmpty(content.getUrl())) {
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, content.getUrl());
                    } else if (!StringUtil.isEmpty(content.getImageUrl())) {
                        shareIntent.setType("image/jpeg");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(content.getImageUrl()));
                    }
                    activity.startActivity(Intent.createChooser(shareIntent, "分享"));
                }
            }
            break;
            default:
                break;
        }

        // Every branch that breaks instead of returning ends here with null.
        return null;
    }


    /**
     * Coordinates are read right after requestLocation, so the event carries whatever latitude and
     * longitude the location helper holds at that moment. Both are sent as strings under curLat
     * and curLng, with returncode "0", in the "GPSLocation" event.
     */
    private static void reportLocation(EcWebView view) {
        MyApplication.getApp().getLocationHelper().requestLocation();
        double latitude = MyApplication.getApp().getLocationHelper().getLatitude();
        double longitude = MyApplication.getApp().getLocationHelper().getLongitude();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("returncode", "0");
        jsonObject.put("curLng", String.valueOf(longitude));
        jsonObject.put("curLat", String.valueOf(latitude));

        view.sendEventCallBack("GPSLocation", jsonObject.toJSONString());
    }


    /**
     * The switch has only a default case, so the method returns true for every EcMode, URL and
     * message.
     */
    public static boolean allowJsDialog(BaseActivity activity, EcMode ecMode, WebView view, String url, String message, JsResult result) {
        switch (ecMode) {
            default:
                break;
        }


        return true;
    }


    /**
     * Starts OpenWebActivity with the URL and the rich-editor settings as intent extras. done is
     * set to false again before returning, so the result is false on every call.
     */
    public static boolean openWebPage(BaseActivity activity, EcWebView sender, String url, boolean inputRich, String richInputMode, String placeHolder, String adjustPan) {
        boolean done = false;
        Intent intent = new Intent();
        intent.setClass(activity, OpenWebActivity.class);
        intent.putExtra("openType", "iot"); // a page of the web bundle: joined to the "weblocal" head
        intent.putExtra("ec_url", url);
        intent.putExtra("callricheditor", inputRich);
        intent.putExtra("richeditorhint", placeHolder);
        intent.putExtra("richInputMode", richInputMode);
        intent.putExtra("adjustPan", adjustPan);

        activity.startActivity(intent);

        done = false;
        return done;
    }

    /**
     * Images match only by suffix, while the other types match by indexOf > 0, so the marker can
     * appear anywhere after the first character. For example, "a.mp4?t=1" is served as media, but
     * "a.png?t=1" falls through and returns null. ".php" or "isAjax" returns "" instead of a
     * response, and an empty path returns null.
     */
    public static Object openLocalFile(EcWebView view, String filePath) {
        if (StringUtil.isNotEmpty(filePath)) {
            if (filePath.endsWith(".png") || filePath.endsWith(".jpg") || filePath.endsWith(".jpeg") || filePath.endsWith(".bmp")) {
                return buildImageResponse(filePath);
            } else if (filePath.indexOf(".php") > 0 || filePath.indexOf("isAjax") > 0) {
                return "";
            } else if (filePath.indexOf(".mp4") > 0 || filePath.indexOf(".mp3") > 0 || filePath.indexOf(".avi") > 0) {
                return buildMediaResponse(filePath);
            } else if (filePath.endsWith(".apk")) {
                // The Context comes from the view, so NEW_TASK is set for starting an activity
                // from it. The apk branch hands the path to ACTION_VIEW and still returns null.
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(filePath);
                intent.setData(uri);
                view.getContext().startActivity(intent);
            }
        }


        return null;
    }


    /**
     * The cache key is the MD5 of the full URL. If a file for that key is already available, it is
     * streamed with MIME "image/" plus the extension. Otherwise a download into the writable path
     * is started and null is returned, so the WebView loads this request itself, and a later
     * request for the same URL can hit the cache.
     */
    private static WebResourceResponse buildImageResponse(String url) {
        try {
            // The text after the last dot becomes the MIME subtype, so ".../a.jpeg" gives
            // "image/jpeg".
            String type = url.substring(url.lastIndexOf(".") + 1);

            Context context = MyApplication.getApp().getApplicationContext();
            final String hash = HashUtil.md5(url);
            String cachedFile = StorageUtil.getWritablePath(hash, StorageUtil.StorageType.TYPE_IMAGE);
            String mediaFile = StorageUtil.getAvailablePath(hash, StorageUtil.StorageType.TYPE_IMAGE);
            if (!StringUtil.isEmpty(mediaFile)) {
                return new WebResourceResponse("image/" + type, "utf-8", new FileInputStream(mediaFile));
            }

            new AsyncImageLoader(context, url, cachedFile).loadImage(null, new AsyncImageLoader.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(ImageView imageView, String path) {
                    if (StringUtil.isEmpty(path)) {
                        String mediaFile = StorageUtil.getAvailablePath(hash, StorageUtil.StorageType.TYPE_IMAGE);
                    }
                }
            });
        } catch (Exception ev) {
            // Any failure, such as the cached file vanishing between the lookup and the
            // FileInputStream open, is printed, and the method returns null.
            ev.printStackTrace();
        }

        return null;
    }

    /**
     * Same cache-or-download pattern as images, but every media type is stored under TYPE_AUDIO,
     * whatever the extension.
     */
    private static WebResourceResponse buildMediaResponse(String url) {
        try {
            String type = url.substring(url.lastIndexOf(".") + 1);

            Context context = ApplicationBase.getInstance().getApplicationContext();
            String key = type;
            // The MIME type is looked up as a ServerConfig URL head keyed by the bare extension.
            // With no entry, "song.mp3" becomes "video/mp3".
            String mimeType = ServerConfig.getInstance(context).getUrlHead(key);
            if (StringUtil.isEmpty(mimeType)) {
                mimeType = "video/" + type;
            }

            final String hash = HashUtil.md5(url);
            String cachedFile = StorageUtil.getWritablePath(hash, StorageUtil.StorageType.TYPE_AUDIO);
            String mediaFile = StorageUtil.getAvailablePath(hash, StorageUtil.StorageType.TYPE_AUDIO);
            if (!StringUtil.isEmpty(mediaFile)) {
                return new WebResourceResponse(mimeType, "utf-8", new FileInputStream(mediaFile));
            }

            new AsyncImageLoader(context, url, cachedFile).loadImage(null, new AsyncImageLoader.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(ImageView imageView, String path) {
                    if (StringUtil.isEmpty(path)) {
                        String mediaFile = StorageUtil.getAvailablePath(hash, StorageUtil.StorageType.TYPE_AUDIO);
                    }
                }
            });
        } catch (Exception ev) {
            ev.printStackTrace();
        }

        return null;
    }


    /**
     * Type 1 calls CacheUtil.clearCache(context), type 2 calls the overload with an empty String
     * array, and any other type clears nothing. The page is answered with code 0 in every case.
     */
    public static void clearData(EcWebView view, PriceAction action, Context context, int type) {
        switch (type) {
            case 1: {
                CacheUtil.clearCache(context);
            }
            break;
            case 2: {
                CacheUtil.clearCache(context, new String[0]);
            }
            break;
        }

        view.callBack(action, 0, "sueecsss", "");
    }

    /**
     * A null view is skipped without sending anything.
     */
    private static void evaluateJs(EcWebView view, final String eventName, String data) {
        if (view != null) {
            view.sendEventCallBack(eventName, data);
        }
    }

    /**
     * The {"data": ...} payload is built before finishing, with null or empty data sent as "", so
     * {"data":""}. The soft keyboard is hidden first. finishTop finishes the top activity and
     * passes the activity below it to onFinish.
     */
    public static void closeWeb(BaseActivity activity, String data, final boolean notifyResume) {
        JSONObject dataObject = new JSONObject();
        dataObject.put("data", StringUtil.isEmpty(data) ? "" : data);
        final String json = dataObject.toJSONString();
        activity.hideSoftInput();
        ActivityStack.getInstance().finishTop(null, new ActivityStack.OnFinishListener() {
            @Override
            public void onFinish(Activity previous) {
                // With notifyResume false, the top activity is still finished, but no event is
                // sent.
                if (!notifyResume) {
                    return;
                }
                // the web page shown again is told that it resumed
                if (previous instanceof WebBaseActivity) {
                    PriceJsBridge.evaluateJs(((WebBaseActivity) previous).getWebView(), "resume", json);
                }
            }
        });
    }

    /**
     * The given page is about to close: the web page below it is told that it resumed, with data.
     */
    public static void notifyWebResume(Activity activity, String data, boolean notifyResume) {
        if (!notifyResume) {
            return;
        }
        // Unlike closeWeb, nothing is finished here. The previous activity is looked up relative
        // to the given one rather than the top of the stack, and the payload is built only when
        // that activity is a web page.
        Activity previous = ActivityStack.getInstance().getPrevious(activity);
        if (previous instanceof WebBaseActivity) {
            JSONObject dataObject = new JSONObject();
            dataObject.put("data", StringUtil.isEmpty(data) ? "" : data);
            PriceJsBridge.evaluateJs(((WebBaseActivity) previous).getWebView(), "resume", dataObject.toJSONString());
        }
    }

    /**
     * Keys beginning with "db_" go to getDbValue. The fixed keys below each return a value, and
     * any unknown key returns "". sender must be non-null because startsWith is called on it.
     */
    public static String getWebValue(Activity activity, String sender) {
        if (sender.startsWith("db_")) {
            return getDbValue(sender);
        } else {
            if (sender.equals("weixin_installed"))
                return "0";

            if (sender.equals("weibo_installed"))
                return "0";

            if (sender.equals("get_channelid"))
                return ServerConfig.getInstance(MyApplication.getApp().getBaseContext()).getDefaultShare().getChannleid();

            if (sender.equals("app_version"))
                return ApplicationBase.getVersionName(MyApplication.getApp().getBaseContext());

            // The text after the first 10 characters ("image_code" is 10 long) gets a fixed suffix
            // appended and is hashed with MD5. The last 10 characters of the hash plus ".jpg"
            // become the name. For "image_code42", md5("42" + suffix) keeps its final 10 hex
            // digits, and an empty hash gives "".
            if (sender.startsWith("image_code")) {
                String key = sender.substring(10) + "9439kdklskeialsdfsd";
                String md5 = HashUtil.md5(key);
                if (!StringUtil.isEmpty(md5)) {
                    md5 = md5.substring(md5.length() - 10) + ".jpg";
                } else {
                    md5 = "";
                }

                return md5;
            }

            if (sender.equals("appLanguage"))
                return LocaleHelper.getSavedLanguage(activity);

            // "access_token" returns the stored user id with a default of "", while
            // "mall_access_token" returns the stored access token.
            if (sender.equals("access_token"))
                return LoginPrefs.getInstance(activity).getUserId("");

            if ("mall_access_token".equals(sender))
                return LoginPrefs.getInstance(activity).getAccessToken("");

            // Requires a logged-in user, since getLoginUser() is dereferenced to read the accid
            // before hashing it.
            if ("md5accid".equals(sender))
                return HashUtil.md5(MyApplication.getApp().getLoginUser().getAccid());

            // Loads the current user's friends. Each gets a first letter from the first character
            // of its show name's pinyin, or "#" when the pinyin is empty. The letter is written
            // back onto the Friend objects and copied into FriendItem records, so a show name
            // whose pinyin starts "zhang" yields "z".
            if ("getFriends".equals(sender)) {
                List<Friend> friendsList = FriendDao.getInstance().getAllFriendsForBusiness(MyApplication.getApp().getUserId());
                List<FriendItem> list = new ArrayList<FriendItem>();

                for (int i = 0; i < friendsList.size(); i++) {
                    String pinyin = PinyinUtil.toPinyin(friendsList.get(i).getShowName());

                    if (!TextUtils.isEmpty(pinyin)) {
                        char first = pinyin.charAt(0);
                        String firstLetter = Character.toString(first);
                        friendsList.get(i).setFirstLetter(firstLetter);
                    } else {
                        friendsList.get(i).setFirstLetter("#");
                    }

                    FriendItem friendItem = new FriendItem();
                    friendItem.setAccid(friendsList.get(i).getAccid());
                    friendItem.setUserId(friendsList.get(i).getUserId());
                    friendItem.setFirstLetter(friendsList.get(i).getFirstLetter());
                    friendItem.setNickName(friendsList.get(i).getNickName());

                    list.add(friendItem);
                }

                // The list is wrapped by hand into an object with one "list" key holding the
                // fastjson array.
                return String.format("{\"list\": %s}", JSON.toJSONString(list));
            }

            return "";
        }
    }

    /**
     * Drops the "db_" prefix (3 characters) and takes the text before the first "_" as the type.
     * For "db_catalog_12", text2 is "catalog_12", idx is 7, type is "catalog", and it is then
     * reassigned to "12". Only "mobinfo" returns a non-empty string, the device info from
     * StorageUtil, and every other type returns "".
     */
    public static String getDbValue(String text) {
        String sql = "";

        String text2 = text.substring(3);
        String type = null;
        int idx = text2.indexOf("_");
        // idx must be above 0, so "db_mobinfo" (no underscore, idx -1) uses the whole rest as the
        // type. "db__x" (idx 0) does the same, giving "_x".
        if (idx > 0) {
            type = text2.substring(0, idx);
        } else {
            type = text2;
        }

        if (type.equals("catalog")) {
            type = text2.substring(idx + 1);
            sql = "";
        } else if (type.equals("board")) {
            sql = "";
        } else if (type.equals("hotsearchword")) {
            sql = "";
        } else if (type.equals("brand")) {
            sql = "";
        } else if (type.equals("mobinfo")) {
            sql = StorageUtil.buildDeviceInfo(ApplicationBase.getInstance().getApplicationContext());
        }

        return sql;
    }

    /**
     * Each call rebinds both lock singletons to this web view, so results from any later lock
     * operation go to the most recent page. Commands that pass their checks end with callBack code
     * 0. The early returns (Bluetooth off, empty index) skip it and send a "<command>Recv" event
     * with returncode -1 instead. The -1 event keeps the same name even where a Bluetooth failure
     * and an empty index share it.
     */
    public static void handleBluetoothCommand(final BaseActivity activity, final EcWebView webView, PriceAction action, String ec_commandName, Map<String, Object> params) {
        final String commandName = ec_commandName;
        // The web view is stored before init(activity), so the controller has a page to report to
        // from the moment it is set up.
        BleLockController.getInstance().webView = webView;
        BleLockController.getInstance().init(activity);
        BluetoothLockManager.getInstance().webView = webView;

        if (commandName.equals("login")) {
            // The push alias comes from the stored "lst_mmbid" preference. It is registered with
            // the push agent under alias type "userid" only when non-empty, and the callback just
            // prints the alias.
            final String alias = PreferenceStore.getString(webView.getContext(), "lst_mmbid");
            if (!StringUtil.isEmpty(alias)) {
                com.umeng.message.UTrack.ICallBack callback = new com.umeng.message.UTrack.ICallBack() {
                    @Override
                    public void onMessage(boolean isSuccess, String message) {
                        System.out.println("=======================================");
                        System.out.println("==                                   ==");
                        System.out.println("==                                   ==");
                        System.out.println("==                                   ==");
                        System.out.println("          addAlias: " + alias + ("         "));
                        System.out.println("==                                   ==");
                        System.out.println("==                                   ==");
                        System.out.println("==                                   ==");
                        System.out.println("=======================================");

                    }
                };
                PushAgent.getInstance(activity).addAlias(alias, "userid", callback);
            }
        } else if (commandName.equals("logout")) {
            final String alias = PreferenceStore.getString(webView.getContext(), "lst_mmbid");
            StringUtil.isEmpty(alias);

            Context context = activity;
            // Restarts through the package's own launch intent with CLEAR_TOP and finishes the
            // current activity.
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        } else if (commandName.equals("changeheadimage")) {

        } else if (commandName.equals("recordaudio")) {

        } else if (commandName.equals("livevideo")) {

        } else if (commandName.equals("livegift")) {

        } else if (commandName.equals("adjustPan")) {
            // Only a WebBaseActivity can switch on fitsSystemWindows, and other activities are
            // ignored.
            if (activity instanceof WebBaseActivity) {
                ((WebBaseActivity) activity).enableFitsSystemWindows();
            }

        } else if (commandName.equals("scanningBluetooth")) {
            // Each command below repeats this guard. When isBluetoothEnabled fails, the page gets
            // its "<command>Recv" event with returncode -1 and a localized toast, and no callBack
            // is sent.
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("scanningBluetoothRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            // The target name is blanked before scanning, so a name left by an earlier
            // connectBluetooth call is not kept during this scan.
            BleLockController.getInstance().targetDeviceName = "";
            BleLockController.getInstance().startScan();
        } else if (commandName.endsWith("stopScanBluetooth")) {
            BleLockController.getInstance().stopScan();
        } else if (commandName.equals("connectBluetooth")) {

            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("connectBluetoothRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String deviceName = (String) params.get("deviceName");
            String deviceMac = (String) params.get("deviceMac");
            // The device name, not deviceMac, is both stored as the target and passed to
            // connectByAddress.
            BleLockController.getInstance().targetDeviceName = deviceName;
            BleLockController.getInstance().connectByAddress(deviceName);
        } else if (commandName.equals("firstSetting")) {

            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("firstSettingRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            // Every bean-based command sets a type code that the controller reads after
            // reconnecting: -3 battery, -2 version, -1 first setting, 0 unlock record, 1 create
            // key, 2 delete key, 3 update key, 4 unlock, 5 factory reset, 6 add fingerprint, 7
            // delete fingerprint.
            String virtualkey = (String) params.get("virtualkey");
            String originalkey = (String) params.get("originalkey");
            String curTime = (String) params.get("curTime");
            String keyNumber = (String) params.get("keyNumber");
            String deviceName = (String) params.get("deviceName");

            // keyNumber arrives Base64-encoded and must be present, because getBytes is called on
            // it. It is decoded with the DEFAULT flags into the platform-charset string.
            keyNumber = new String(Base64.decode(keyNumber.getBytes(), Base64.DEFAULT));

            BluetoothBean bean = new BluetoothBean();
            bean.setCurTime(curTime);
            bean.setKeyNumber(keyNumber);
            bean.setOriginalkey(originalkey);
            bean.setVirtualkey(virtualkey);
            bean.setType(-1);
            bean.setDeviceName(deviceName);

            // Integer.valueOf throws NumberFormatException on a decoded key number that is not an
            // integer, so a bad value stops the command before the bean is stored. An empty one
            // skips the connect, but the command still answers the page with code 0.
            if (!StringUtil.isEmpty(keyNumber)) {
                int startAddr = Integer.valueOf(keyNumber).intValue();
                // The bean is stored before the disconnect and reconnect, so the controller
                // already holds it when the new connection to deviceName starts.
                BleLockController.getInstance().setCurrentBean(bean);
                BleLockController.getInstance().disconnect();
                String targetName = deviceName;
                BleLockController.getInstance().connectByAddress(targetName);
            }
        } else if (commandName.equals("getVersion")) {

            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("getVersionRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            // No key number is involved, so unlike the keyed commands, the reconnect always
            // happens.
            String deviceName = (String) params.get("deviceName");
            BluetoothBean bean = new BluetoothBean();
            bean.setType(-2);
            bean.setDeviceName(deviceName);

            BleLockController.getInstance().setCurrentBean(bean);
            BleLockController.getInstance().disconnect();
            String targetName = deviceName;
            BleLockController.getInstance().connectByAddress(targetName);
        } else if (commandName.equals("openUnlockRecord")) {

            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("openUnlockRecordRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String virtualkey = (String) params.get("virtualkey");
            String originalkey = (String) params.get("originalkey");
            String curTime = (String) params.get("curTime");
            String keyNumber = (String) params.get("keyNumber");
            String deviceName = (String) params.get("deviceName");

            keyNumber = new String(Base64.decode(keyNumber.getBytes(), Base64.DEFAULT));

            BluetoothBean bean = new BluetoothBean();
            bean.setCurTime(curTime);
            bean.setKeyNumber(keyNumber);
            bean.setOriginalkey(originalkey);
            bean.setVirtualkey(virtualkey);
            bean.setType(0);
            bean.setDeviceName(deviceName);

            if (!StringUtil.isEmpty(keyNumber)) {
                int startAddr = Integer.valueOf(keyNumber).intValue();
                BleLockController.getInstance().setCurrentBean(bean);
                BleLockController.getInstance().disconnect();
                String targetName = deviceName;
                BleLockController.getInstance().connectByAddress(targetName);
            }
        } else if (commandName.equals("createKey")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("createKeyRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String virtualkey = (String) params.get("virtualkey");
            String originalkey = (String) params.get("originalkey");
            String curTime = (String) params.get("curTime");
            String keyNumber = (String) params.get("keyNumber");

            String newvirtualkey = (String) params.get("newvirtualkey");
            String neworiginalkey = (String) params.get("neworiginalkey");
            String newKeyNumber = (String) params.get("newKeyNumber");
            String newKeyType = (String) params.get("newKeyType");
            String startTime = (String) params.get("startTime");
            String endTime = (String) params.get("endTime");
            String password = (String) params.get("password");
            String deviceName = (String) params.get("deviceName");

            // createKey also Base64-decodes newKeyNumber and newKeyType. All three must be present
            // even though only keyNumber is checked for emptiness.
            keyNumber = new String(Base64.decode(keyNumber.getBytes(), Base64.DEFAULT));
            newKeyNumber = new String(Base64.decode(newKeyNumber.getBytes(), Base64.DEFAULT));
            newKeyType = new String(Base64.decode(newKeyType.getBytes(), Base64.DEFAULT));

            BluetoothBean bean = new BluetoothBean();
            bean.setCurTime(curTime);
            bean.setKeyNumber(keyNumber);
            bean.setOriginalkey(originalkey);
            bean.setVirtualkey(virtualkey);
            bean.setType(1);

            bean.setNewvirtualkey(newvirtualkey);
            bean.setNeworiginalkey(neworiginalkey);
            bean.setNewKeyNumber(newKeyNumber);
            bean.setNewKeyType(newKeyType);
            bean.setStartTime(startTime);
            bean.setEndTime(endTime);
            bean.setPassword(password);
            bean.setDeviceName(deviceName);

            if (!StringUtil.isEmpty(keyNumber)) {
                int startAddr = Integer.valueOf(keyNumber).intValue();
                BleLockController.getInstance().setCurrentBean(bean);
                BleLockController.getInstance().disconnect();
                String targetName = deviceName;
                BleLockController.getInstance().connectByAddress(targetName);
            }
        } else if (commandName.equals("deleteKey")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("deleteKeyRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String virtualkey = (String) params.get("virtualkey");
            String originalkey = (String) params.get("originalkey");
            String curTime = (String) params.get("curTime");
            String keyNumber = (String) params.get("keyNumber");

            String delKeyNumber = (String) params.get("delKeyNumber");
            String deviceName = (String) params.get("deviceName");

            // Both the caller's key number and the key number to delete arrive Base64-encoded.
            keyNumber = new String(Base64.decode(keyNumber.getBytes(), Base64.DEFAULT));
            delKeyNumber = new String(Base64.decode(delKeyNumber.getBytes(), Base64.DEFAULT));

            BluetoothBean bean = new BluetoothBean();
            bean.setCurTime(curTime);
            bean.setKeyNumber(keyNumber);
            bean.setOriginalkey(originalkey);
            bean.setVirtualkey(virtualkey);
            bean.setType(2);

            bean.setDelkeynumber(delKeyNumber);
            bean.setDeviceName(deviceName);

            if (!StringUtil.isEmpty(keyNumber)) {
                int startAddr = Integer.valueOf(keyNumber).intValue();
                BleLockController.getInstance().setCurrentBean(bean);
                BleLockController.getInstance().disconnect();
                String targetName = deviceName;
                BleLockController.getInstance().connectByAddress(targetName);
            }
        } else if (commandName.equals("updateKey")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("updateKeyRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String virtualkey = (String) params.get("virtualkey");
            String originalkey = (String) params.get("originalkey");
            String curTime = (String) params.get("curTime");
            String keyNumber = (String) params.get("keyNumber");

            String newvirtualkey = (String) params.get("newvirtualkey");
            String neworiginalkey = (String) params.get("neworiginalkey");
            String newKeyNumber = (String) params.get("newKeyNumber");
            String newKeyType = (String) params.get("newKeyType");
            String startTime = (String) params.get("startTime");
            String endTime = (String) params.get("endTime");
            String password = (String) params.get("password");
            String deviceName = (String) params.get("deviceName");

            // updateKey carries the same fields and decoding as createKey and differs only in type
            // code 3.
            keyNumber = new String(Base64.decode(keyNumber.getBytes(), Base64.DEFAULT));
            newKeyNumber = new String(Base64.decode(newKeyNumber.getBytes(), Base64.DEFAULT));
            newKeyType = new String(Base64.decode(newKeyType.getBytes(), Base64.DEFAULT));

            BluetoothBean bean = new BluetoothBean();
            bean.setCurTime(curTime);
            bean.setKeyNumber(keyNumber);
            bean.setOriginalkey(originalkey);
            bean.setVirtualkey(virtualkey);
            bean.setType(3);

            bean.setNewvirtualkey(newvirtualkey);
            bean.setNeworiginalkey(neworiginalkey);
            bean.setNewKeyNumber(newKeyNumber);
            bean.setNewKeyType(newKeyType);
            bean.setStartTime(startTime);
            bean.setEndTime(endTime);
            bean.setPassword(password);
            bean.setDeviceName(deviceName);
            if (!StringUtil.isEmpty(keyNumber)) {
                int startAddr = Integer.valueOf(keyNumber).intValue();
                BleLockController.getInstance().setCurrentBean(bean);
                BleLockController.getInstance().disconnect();
                String targetName = deviceName;
                BleLockController.getInstance().connectByAddress(targetName);
            }
        } else if (commandName.equals("openUnlock")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("openUnlockRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String virtualkey = (String) params.get("virtualkey");
            String originalkey = (String) params.get("originalkey");
            String curTime = (String) params.get("curTime");
            String keyNumber = (String) params.get("keyNumber");
            String deviceName = (String) params.get("deviceName");

            keyNumber = new String(Base64.decode(keyNumber.getBytes(), Base64.DEFAULT));

            BluetoothBean bean = new BluetoothBean();
            bean.setCurTime(curTime);
            bean.setKeyNumber(keyNumber);
            bean.setOriginalkey(originalkey);
            bean.setVirtualkey(virtualkey);
            bean.setType(4);
            bean.setDeviceName(deviceName);

            if (!StringUtil.isEmpty(keyNumber)) {
                int startAddr = Integer.valueOf(keyNumber).intValue();
                BleLockController.getInstance().setCurrentBean(bean);
                BleLockController.getInstance().disconnect();
                String targetName = deviceName;
                BleLockController.getInstance().connectByAddress(targetName);
            }
        } else if (commandName.equals("getElectricity")) {

            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("getElectricityRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            // Battery reads need only the device name, so the reconnect is unconditional, as with
            // getVersion.
            String deviceName = (String) params.get("deviceName");

            BluetoothBean bean = new BluetoothBean();
            bean.setType(-3);
            bean.setDeviceName(deviceName);

            BleLockController.getInstance().setCurrentBean(bean);
            BleLockController.getInstance().disconnect();
            String targetName = deviceName;
            BleLockController.getInstance().connectByAddress(targetName);
        } else if (commandName.equals("factorySetting")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("factorySettingRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String virtualkey = (String) params.get("virtualkey");
            String originalkey = (String) params.get("originalkey");
            String curTime = (String) params.get("curTime");
            String keyNumber = (String) params.get("keyNumber");
            String deviceName = (String) params.get("deviceName");

            keyNumber = new String(Base64.decode(keyNumber.getBytes(), Base64.DEFAULT));

            BluetoothBean bean = new BluetoothBean();
            bean.setCurTime(curTime);
            bean.setKeyNumber(keyNumber);
            bean.setOriginalkey(originalkey);
            bean.setVirtualkey(virtualkey);
            bean.setType(5);
            bean.setDeviceName(deviceName);

            if (!StringUtil.isEmpty(keyNumber)) {
                int startAddr = Integer.valueOf(keyNumber).intValue();
                BleLockController.getInstance().setCurrentBean(bean);
                BleLockController.getInstance().disconnect();
                String targetName = deviceName;
                BleLockController.getInstance().connectByAddress(targetName);
            }
        } else if (commandName.equals("addFingerprint")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("addFingerprintRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String virtualkey = (String) params.get("virtualkey");
            String originalkey = (String) params.get("originalkey");
            String curTime = (String) params.get("curTime");
            String keyNumber = (String) params.get("keyNumber");
            // fingerIndex is passed through as a string, and deleteFingerprint below adds
            // deleteIndex the same way.
            String fingerIndex = (String) params.get("fingerIndex");
            String deviceName = (String) params.get("deviceName");

            keyNumber = new String(Base64.decode(keyNumber.getBytes(), Base64.DEFAULT));

            BluetoothBean bean = new BluetoothBean();
            bean.setCurTime(curTime);
            bean.setKeyNumber(keyNumber);
            bean.setOriginalkey(originalkey);
            bean.setVirtualkey(virtualkey);
            bean.setType(6);
            bean.setFingerIndex(fingerIndex);
            bean.setDeviceName(deviceName);

            if (!StringUtil.isEmpty(keyNumber)) {
                int startAddr = Integer.valueOf(keyNumber).intValue();
                BleLockController.getInstance().setCurrentBean(bean);
                BleLockController.getInstance().disconnect();
                String targetName = deviceName;
                BleLockController.getInstance().connectByAddress(targetName);
            }
        } else if (commandName.equals("deleteFingerprint")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("deleteFingerprintRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String virtualkey = (String) params.get("virtualkey");
            String originalkey = (String) params.get("originalkey");
            String curTime = (String) params.get("curTime");
            String keyNumber = (String) params.get("keyNumber");
            String fingerIndex = (String) params.get("fingerIndex");
            String deleteIndex = (String) params.get("deleteIndex");
            String deviceName = (String) params.get("deviceName");

            keyNumber = new String(Base64.decode(keyNumber.getBytes(), Base64.DEFAULT));

            BluetoothBean bean = new BluetoothBean();
            bean.setCurTime(curTime);
            bean.setKeyNumber(keyNumber);
            bean.setOriginalkey(originalkey);
            bean.setVirtualkey(virtualkey);
            bean.setType(7);
            bean.setFingerIndex(fingerIndex);
            bean.setDeleteIndex(deleteIndex);
            bean.setDeviceName(deviceName);

            if (!StringUtil.isEmpty(keyNumber)) {
                int startAddr = Integer.valueOf(keyNumber).intValue();
                BleLockController.getInstance().setCurrentBean(bean);
                BleLockController.getInstance().disconnect();
                String targetName = deviceName;
                BleLockController.getInstance().connectByAddress(targetName);
            }
        } else if (commandName.equals("dynamicCipher")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("dynamicCipherRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String originalkey = (String) params.get("originalkey");
            String curTime = (String) params.get("curTime");

            // Computed locally without any connection. The Base64-decoded original key and the
            // curTime bytes go to generateDynamicPassword, and the result is returned at once
            // under returncode 0 in "dynamicCipherRecv".
            byte[] bytes = BleLockController.getInstance().decodeBase64(originalkey);
            byte[] time = BleLockController.getInstance().timestampToBytes(curTime);
            String password = BleLockController.getInstance().generateDynamicPassword(bytes, time);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("returncode", 0);
            jsonObject.put("password", password);

            webView.sendEventCallBack("dynamicCipherRecv", jsonObject.toJSONString());
        } else if (commandName.equals("startScanBluetooth")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("startScanBluetoothRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            // From here on, commands use BluetoothLockManager instead of BleLockController, and no
            // BluetoothBean is built.
            BluetoothLockManager.getInstance().scanDevices();
        } else if (commandName.equals("selectedBluetooth")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("selectedBluetoothRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String deviceName = (String) params.get("deviceName");
            // ProductConfig.productId is a shared static field set to the device name before each
            // manager call, so every command overwrites it with its own device.
            ProductConfig.productId = deviceName;

            BluetoothLockManager.getInstance().selectDevice(deviceName);
        } else if (commandName.equals("createDoorKey")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("createDoorKeyRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String deviceName = (String) params.get("deviceName");
            String userType = (String) params.get("userType");
            String startTime = (String) params.get("startTime");
            String endTime = (String) params.get("endTime");

            ProductConfig.productId = deviceName;

            // userType, startTime and endTime are passed through as the strings the page sent.
            BluetoothLockManager.getInstance().createDoorKey(deviceName,
                    userType, startTime, endTime);
        } else if (commandName.equals("openDoor")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("openDoorRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String deviceName = (String) params.get("deviceName");
            String deviceCode = (String) params.get("deviceCode");

            ProductConfig.productId = deviceName;

            BluetoothLockManager.getInstance().openDoor(deviceName, deviceCode);
        } else if (commandName.equals("unOpenDoor")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                // A failure here is reported under "openDoorRecv", the same event name openDoor
                // uses.
                webView.sendEventCallBack("openDoorRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String deviceName = (String) params.get("deviceName");
            String deviceCode = (String) params.get("deviceCode");

            ProductConfig.productId = deviceName;

            BluetoothLockManager.getInstance().lockDoor(deviceName, deviceCode);
        } else if (commandName.equals("syncDeviceTime")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("syncDeviceTimeRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String deviceName = (String) params.get("deviceName");
            String deviceCode = (String) params.get("deviceCode");

            ProductConfig.productId = deviceName;

            BluetoothLockManager.getInstance().syncDeviceTime(deviceName, deviceCode);
        } else if (commandName.equals("changeLanguage")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("changeLanguageRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String deviceName = (String) params.get("deviceName");
            String deviceCode = (String) params.get("deviceCode");
            String language = (String) params.get("language");

            ProductConfig.productId = deviceName;

            BluetoothLockManager.getInstance().changeLanguage(deviceName, deviceCode, language);
        } else if (commandName.equals("changeDeviceName")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("changeDeviceNameRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String deviceName = (String) params.get("deviceName");
            String deviceCode = (String) params.get("deviceCode");
            String name = (String) params.get("name");

            ProductConfig.productId = deviceName;

            BluetoothLockManager.getInstance().changeDeviceName(deviceName, deviceCode, name);
        } else if (commandName.equals("dynamicPassword")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("dynamicPasswordRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String deviceName = (String) params.get("deviceName");
            String deviceCode = (String) params.get("deviceCode");
            // The parameter key is read as "passwrod", exactly as spelled.
            String passwrod = (String) params.get("passwrod");

            ProductConfig.productId = deviceName;
            // The validity end is now plus 10 × 60 × 1000 = 600000 ms, sent as a decimal string. A
            // clock of 1,000,000 ms gives "1600000".
            long time = System.currentTimeMillis() + 10 * 60 * 1000;
            String formatted = String.valueOf(time);

            BluetoothLockManager.getInstance().prepareKeyCreation(deviceName, deviceCode, passwrod, formatted);
        } else if (commandName.equals("deviceVersion")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("deviceVersionRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String deviceName = (String) params.get("deviceName");
            String deviceCode = (String) params.get("deviceCode");

            ProductConfig.productId = deviceName;

            BluetoothLockManager.getInstance().ignoreResult(deviceName, deviceCode);
        } else if (commandName.equals("currentPower")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("currentPowerRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String deviceName = (String) params.get("deviceName");
            String deviceCode = (String) params.get("deviceCode");

            ProductConfig.productId = deviceName;

            BluetoothLockManager.getInstance().getCurrentPower(deviceName, deviceCode);
        } else if (commandName.equals("setPassword")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("setPasswordRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String deviceName = (String) params.get("deviceName");
            String deviceCode = (String) params.get("deviceCode");
            String password = (String) params.get("password");

            ProductConfig.productId = deviceName;

            BluetoothLockManager.getInstance().setPassword(deviceName, deviceCode, password);
        } else if (commandName.equals("setFingerprint")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("setFingerprintRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String deviceName = (String) params.get("deviceName");
            String deviceCode = (String) params.get("deviceCode");

            ProductConfig.productId = deviceName;

            BluetoothLockManager.getInstance().setFingerprint(deviceName, deviceCode);
        } else if (commandName.equals("getLockLog")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("getLockLogRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String deviceName = (String) params.get("deviceName");
            String deviceCode = (String) params.get("deviceCode");
            String startIndex = (String) params.get("startIndex");
            // The start index is passed through as a string without parsing.
            System.out.println("开锁记录索引：" + startIndex);
            ProductConfig.productId = deviceName;

            BluetoothLockManager.getInstance().getLockLog(deviceName, deviceCode, startIndex);
        } else if (commandName.equals("resetDevice")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("resetDeviceRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            System.out.println("重置设备。。。。。。。。。。。。。。。");
            String deviceName = (String) params.get("deviceName");
            String deviceCode = (String) params.get("deviceCode");

            ProductConfig.productId = deviceName;

            BluetoothLockManager.getInstance().resetDevice(deviceName, deviceCode);
        } else if (commandName.equals("deleteDeviceKey")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("deleteDeviceKeyRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String deviceName = (String) params.get("deviceName");
            String deviceCode = (String) params.get("deviceCode");
            String virtualkey = (String) params.get("keyIndex");

            // An empty "keyIndex" gets a -1 event but no toast, and no final callBack. Any other
            // value must parse as an int, or parseInt throws.
            if (StringUtil.isEmpty(virtualkey)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("deleteDeviceKeyRecv", jsonObject.toJSONString());
                return;
            }

            int keyIndex = Integer.parseInt(virtualkey);

            ProductConfig.productId = deviceName;

            BluetoothLockManager.getInstance().deleteDeviceKey(deviceName, deviceCode, keyIndex);
        } else if (commandName.equals("queryKeyNumber")) {
            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("queryKeyNumberRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            String deviceName = (String) params.get("deviceName");
            String deviceCode = (String) params.get("deviceCode");
            String keyIndex = (String) params.get("keyIndex");

            // Same empty-index guard as deleteDeviceKey, then the index is parsed to an int.
            if (StringUtil.isEmpty(keyIndex)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                webView.sendEventCallBack("queryKeyNumberRecv", jsonObject.toJSONString());
                return;
            }

            int index = Integer.parseInt(keyIndex);

            ProductConfig.productId = deviceName;

            BluetoothLockManager.getInstance().queryKeyNumber(deviceName, deviceCode, index);
        } else if (commandName.equals("deleteKeyByType")) {
            // keyType is read before the Bluetooth check, so both failure events can echo it back
            // as "usertype".
            String keyType = (String) params.get("keyType");

            if (!isBluetoothEnabled(activity)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                jsonObject.put("usertype", keyType);
                webView.sendEventCallBack("deleteKeyByTypeRecv", jsonObject.toJSONString());

                ToastUtils.showToast(activity,
                        InternationalizationHelper.getString("open_to_bluetooth"));
                return;
            }

            System.out.println("按类型删除钥匙。。。。。。。。。。。。。。。");
            String deviceName = (String) params.get("deviceName");
            String deviceCode = (String) params.get("deviceCode");

            if (StringUtil.isEmpty(keyType)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("returncode", -1);
                jsonObject.put("usertype", keyType);
                webView.sendEventCallBack("deleteKeyByTypeRecv", jsonObject.toJSONString());
                return;
            }

            int userType = Integer.parseInt(keyType);

            ProductConfig.productId = deviceName;

            BluetoothLockManager.getInstance().deleteKeyByType(deviceName, deviceCode, userType);
        } else if (commandName.equals("refreshFriends")) {
            // The whole params map is posted on the EventBus under the key "refreshFriends".
            KeyValuePair keyValuePair = new KeyValuePair("refreshFriends", params);
            EventBus.getDefault().post(keyValuePair);
        } else if (commandName.equals("uploadIdCardImage")) {
            // The progress dialog is dismissed in onSuccess and onError. "image_path_list" must be
            // a List<String>, and the request also sends the current user id and "from".
            activity.showProgressDialogWithCancel();
            List<String> file = (List<String>) params.get("image_path_list");

            Map<String, String> map = new HashMap<String, String>();
            map.put("userId", MyApplication.getApp().getUserId());
            map.put("from", (String) params.get("from"));

            new HttpModel<UploadFileResult>() {
            }.withParams(map).uploadFiles(file, new ResultCallback() {

                @Override
                public void onSuccess(Object result) {
                    activity.dismissDialog();
                    UploadFileResult tresult = (UploadFileResult) result;
                    // A partial upload (successCount below totalCount) still shows the failure
                    // toast. The first image's original URL is then returned through
                    // callbackPhotos with code 0.
                    if (BaseResponse.defaultParser(activity, tresult, true)) {
                        if (tresult.getSuccessCount() != tresult.getTotalCount()) {
                            ToastUtils.showToast(MyApplication.getAppContext(), InternationalizationHelper.getString("JX_uploadFailure"));
                        }
                        if (tresult.getData() != null) {
                            UploadFileResult.Data data = tresult.getData();
                            if (data.getImages() != null && data.getImages().size() > 0) {
                                String orgUrl = data.getImages().get(0).getOriginalUrl();
                                List<String> selectImageUrlList = new ArrayList<>();
                                selectImageUrlList.add(orgUrl);
                                webView.callbackPhotos(0, selectImageUrlList);
                            }

                        } else {
                            ToastUtils.showToast(MyApplication.getAppContext(), InternationalizationHelper.getString("JX_uploadFailure"));
                        }
                    } else {
                        ToastUtils.showToast(MyApplication.getAppContext(), InternationalizationHelper.getString("JX_uploadFailure"));
                    }
                }

                @Override
                public void onFailure(Object t) {

                }

                @Override
                public void onError(String errMsg) {
                    activity.dismissDialog();
                    ToastUtils.showToast(MyApplication.getAppContext(), InternationalizationHelper.getString("JX_uploadFailure"));
                }
            });
        }
        // Sent at once after dispatch, before any lock, scan or upload result arrives. Those
        // results come later through events or callbackPhotos.
        webView.callBack(action, 0, "sucess", "");

        return;
    }


    /**
     * Opens a multi-select picker with the camera shown, at most total photos, and nothing
     * preselected. Request code 100 is what the activity's result handling must match.
     */
    private static void openPhotoPicker(BaseActivity activity, int total, String from) {
        ArrayList<String> imagePaths = new ArrayList<String>();
        PhotoPickerIntent intent = new PhotoPickerIntent(activity);
        intent.setSelectModel(PhotoSelectMode.MULTI);
        intent.setShowCamera(true);
        intent.setMaxTotal(total);
        intent.setSelectedPaths(imagePaths);
        intent.setFrom(from);
        activity.startActivityForResult(intent, 100);
    }


    // enable() switches the adapter on; false means it could not be turned on
    private static boolean isBluetoothEnabled(Activity activity) {
        // The adapter comes from the system BluetoothManager, and enable() is called on every
        // check, so a passing check also attempts to switch Bluetooth on.
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (!bluetoothAdapter.enable()) {
            return false;
        }

        return true;
    }

    /**
     * Record shape that getFriends fills for each friend and passes to fastjson when building the
     * "list" JSON. It has only setters.
     */
    public static class FriendItem {
        private String accid;
        private String userId;
        private String firstLetter;
        private String nickName;

        public void setAccid(String accid) {
            this.accid = accid;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setFirstLetter(String firstLetter) {
            this.firstLetter = firstLetter;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }
    }
}
