/*
 * Stores and reads strings in the private SharedPreferences file "webeasycalc", looking it up
 * again on every call.
 */
package com.briribex.org.widget.webview.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

	public static void putString(Context context,String key,String value) {
		// Both methods must name the same file, or getString cannot find what putString wrote.
		SharedPreferences sp = context.getSharedPreferences("webeasycalc",
				Context.MODE_PRIVATE);
		android.content.SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		// commit() writes synchronously on the calling thread.
		editor.commit();
	}
	
	public static String getString(Context context,String key) {
		SharedPreferences sp = context.getSharedPreferences("webeasycalc",
				Context.MODE_PRIVATE);
		// A missing key returns "", never null.
		return sp.getString(key, "");
	}
}
