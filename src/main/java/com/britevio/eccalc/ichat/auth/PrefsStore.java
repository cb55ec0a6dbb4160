/*
 * Wraps one private SharedPreferences file, named by the subclass, with typed get and put methods.
 * Every put opens its own editor and commits that single key. Every get returns the caller's
 * default when the key is absent.
 */
package com.britevio.eccalc.ichat.auth;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

	private SharedPreferences prefs;

	public PrefsStore(Context context, String tableName) {
		// MODE_PRIVATE limits the file to this app. The same name always opens the same file, so
		// two stores built with one name share their data.
		prefs = context.getSharedPreferences(tableName, Context.MODE_PRIVATE);
	}

	/**
	 * The setters use commit(), which writes synchronously and blocks the calling thread until
	 * the write is done.
	 */
	public void putString(String key, String value) {
		// A fresh editor per call means a series of puts is committed one key at a time, never as
		// one batch.
		prefs.edit().putString(key, value).commit();
	}

	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	public void putFloat(String key, float value) {
		prefs.edit().putFloat(key, value).commit();
	}

	public float getFloat(String key, float defaultValue) {
		return prefs.getFloat(key, defaultValue);
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	public long getLong(String key, long defaultValue) {
		return prefs.getLong(key, defaultValue);
	}
}
