/*
 * Stores one string value in the shared preferences file named by the server config's app flag,
 * opened in multi-process mode. commit writes synchronously, so the value is persisted when put
 * returns.
 */
package com.briribex.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.briribex.activity.application.ApplicationBase;
import com.briribex.data.config.ServerConfig;

public class PreferenceUtil {

	public static void put(String key, String value) {

		Context mContext = ApplicationBase.getInstance()
				.getApplicationContext();

		SharedPreferences.Editor mEditor = mContext.getSharedPreferences(
				ServerConfig.getInstance(mContext).getAppFlag(),
				Context.MODE_MULTI_PROCESS)
				.edit();
		mEditor.putString(key, value);
		mEditor.commit();

	}
}
