package com.britevio.eccalc.ichat.util;

import com.alibaba.fastjson.JSONObject;

/**
 * Reads values of JSON objects without failing on absent keys.
 */
public class JsonUtils {

    /** The key's value as text; "" when the object or the key is absent. */
    public static String getStringSafe(JSONObject object, String key) {
        if (object == null || key == null) {
            return "";
        }
        String value = object.getString(key);
        return value == null ? "" : value;
    }
}
