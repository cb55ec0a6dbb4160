/*
 * Caches a pair of strings in a static two-slot array, writing them through to az when a Context
 * is given and reloading from az when either slot is empty.
 */
package com.umeng.a;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.a.b.az;

/**
 * 缓存两项字符串，并交给 az 保存 / 读取
 */

public class e_2 {
	private static String[] a = new String[2];

	public static void a(Context ctx, String ak, String sk) {
		a[0] = ak;
		a[1] = sk;

		if (ctx != null)
				az.a(ctx).a(ak, sk);
	}

	public static String[] a(Context ctx) {
		if (TextUtils.isEmpty(a[0]) || TextUtils.isEmpty(a[1])) {
				String[] cs = null;
				if (ctx != null) {
						cs = az.a(ctx).a();
						if (cs != null) {
								a[0] = cs[0];
								a[1] = cs[1];
								return a;
						}
				}

				return null;
		} else {
				// The shared static array itself is returned, so a caller's change to it alters
				// the cache.
				return a;
		}
	}
}
