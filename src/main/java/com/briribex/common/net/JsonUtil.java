/*
 * Wraps fastjson parsing and serialisation. Empty input gives null, and any exception is logged
 * under the tag waiter and turned into null.
 */
package com.briribex.common.net;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;

public class JsonUtil {

	public static <T> T fromJson(String content, Class<T> clazz) {
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		T r = null;
		try {
			r = JSON.parseObject(content, clazz);
		} catch (Exception e) {
			Log.e("waiter", e.getLocalizedMessage());
		}
		return r;
	}
	
	
	public static String toJson(Object jobj) {
		// A null object serialises to the empty string, whereas a serialisation failure returns
		// null.
		if (jobj == null) return "";
		String s = null;
		try {
			s = JSON.toJSONString(jobj);
		} catch (Exception e) {
			Log.e("waiter", e.getLocalizedMessage());
			s = null;
		}
		return s;
	}

	
	public static Map<Object, Object> parseMap(String content) {
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		Map<Object, Object> map;
		try {
			// The anonymous TypeReference subclass keeps the generic Map type for fastjson.
			map = JSON.parseObject(content, new TypeReference<Map<Object, Object>>() {});  
		} catch (Exception e) {
			Log.e("waiter", e.getLocalizedMessage());
			map = null;
		}
		return map;
	}

}
