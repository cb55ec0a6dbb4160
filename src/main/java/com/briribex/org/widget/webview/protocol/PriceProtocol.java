package com.briribex.org.widget.webview.protocol;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 自定义的price://协议解析
 * <p>
 * 示例: <br>
 * price://putData/?key=aa&value=bb
 */
public class PriceProtocol {

	public static boolean isPriceUrl(String url) {
		if (url == null)
			return false;
		return url.startsWith("price://");
	}

	/**
	 * A URL shorter than 8 characters makes substring throw. A null callback still parses the URL
	 * but calls nothing.
	 */
	public static void dispatch(String url, PriceCallback callback) {
		String temp = url.substring(8);
		// For "putData/?key=aa" the host is "putData", and for "getData?key=aa", which has no "/",
		// the "?" ends the host.
		int hostEnd = temp.indexOf("/");
		if (hostEnd < 0) {
			hostEnd = temp.indexOf("?");
		}
		if (hostEnd < 0) {
			hostEnd = temp.length();
		}
		String host = temp.substring(0, hostEnd);
		PriceAction action = PriceAction.Price_Default;
		// Host matching is case-sensitive, and showloading and hideloading are all lower-case.
		if (host.equals("putData")) {
			action = PriceAction.Price_PutData;
		} else if (host.equals("getData")) {
			action = PriceAction.Price_GetData;
		} else if (host.equals("getPhoto")) {
			action = PriceAction.Price_GetPhoto;
		} else if (host.equals("closeWeb")) {
			action = PriceAction.Price_CloseWeb;
		} else if (host.equals("openWeb")) {
			action = PriceAction.Price_OpenWeb;
		} else if (host.equals("showloading")) {
			action = PriceAction.Price_ShowLoading;
		} else if (host.equals("hideloading")) {
			action = PriceAction.Price_HideLoading;
		} else if (host.equals("getDate")) {
			action = PriceAction.Price_GetDate;
		} else if (host.equals("getAddr")) {
			action = PriceAction.Price_GetAddr;
		} else if (host.equals("trigger")) {
			action = PriceAction.Price_Trigger;
		} else if (host.equals("trigger")) {
			action = PriceAction.Price_Trigger;
		} else if (host.equals("callRichEditor")) {
			action = PriceAction.Price_CallRichEditor;
		} else if (host.equals("closeRichEditor")) {
			action = PriceAction.Price_CloseRichEditor;
		} else if (host.equals("callIMKaiXin")) {
			action = PriceAction.Price_CallIMKaiXin;
		} else if (host.equals("call3thLogin")) {
			action = PriceAction.Price_Call3thLogin;
		} else if (host.equals("toPay")) {
			action = PriceAction.Price_ToPay;
		} else if (host.equals("callPhotoGallery")) {
			action = PriceAction.Price_CallPhotoGallery;
		} else if (host.equals("callAppPwdLock")) {
			action = PriceAction.Price_CallAppPwdLock;
		} else if (host.equals("openWindow")) {
			action = PriceAction.Price_OpenWindow;
		} else if (host.equals("loadUrl")) {
			action = PriceAction.Price_LoadUrl;
		} else if (host.equals("shareContent")) {
			action = PriceAction.Price_ShareContent;
		} else if (host.equals("checkAppVersion")) {
			action = PriceAction.Price_CheckAppVersion;
		} else if (host.equals("httpGet")) {
			action = PriceAction.Price_HttpGet;
		} else if (host.equals("httpPost")) {
			action = PriceAction.Price_HttpPost;
		} else if (host.equals("replaceWeb")) {
			action = PriceAction.Price_ReplaceWeb;
		}

		Map<String, Object> map = new HashMap<String, Object>();
		// The query is found from the first "?" in the whole remainder, separately from where the
		// host ended.
		int pos = temp.indexOf("?");
		if (pos >= 0) {
			String vars = temp.substring(pos + 1);
			String[] varList = vars.split("&");
			for (String item : varList) {
				// A bare item such as "flag" keeps the empty default value.
				String[] itemvalue = { "", "" };
				// The limit of 2 keeps later "=" signs in the value, so "a=b=c" gives key "a" and
				// value "b=c".
				String[] t = item.split("=", 2);
				if (t != null) {
					System.arraycopy(t, 0, itemvalue, 0, t.length);
					try {
						String thekey = URLDecoder.decode(itemvalue[0], "UTF-8");
						// The value is URL-decoded twice, so "%2520" becomes "%20" and then a
						// space.
						String thevalue = URLDecoder.decode(
								URLDecoder.decode(itemvalue[1], "UTF-8"),
								"UTF-8");
						// A repeated key keeps the last value.
						map.put(thekey, thevalue);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// With no callid or an empty one, -1 is passed. A non-numeric callid makes Integer.valueOf
		// throw NumberFormatException.
		int nCallId = -1;
		// Every map value is a decoded String at this point, so the cast holds.
		String callid = (String) map.get("callid");
		if (callid != null && callid.length() > 0) {
			nCallId = Integer.valueOf(callid);
		}

		switch (action) {
		case Price_PutData: {
			// putData narrows the map to one entry, so key=aa&value=bb yields {aa=bb}.
			Map<String, Object> param = new HashMap<String, Object>();
			String key = (String) map.get("key");
			String value = (String) map.get("value");
			// When "key" is absent, the single entry is stored under a null key, which HashMap
			// allows.
			param.put(key, value);

			if (callback != null) {
				callback.onPriceCall(action, nCallId, host, param);
			}
		}
			break;

		case Price_GetData: {

			// getData forwards only the "key" entry and drops callid and any other pairs.
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("key", map.get("key"));

			if (callback != null) {
				callback.onPriceCall(action, nCallId, host, param);
			}
		}
			break;

		default: {
			if (callback != null) {
				// Other actions, unknown hosts included, get the full map with callid, and the raw
				// host string serves as the action name.
				callback.onPriceCall(action, nCallId, host, map);
			}
		}
			break;
		}
	}

}
