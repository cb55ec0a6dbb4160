package org.lorrevio.blue.aop.interceptor;

import java.util.ArrayList;
import java.util.List;

/**
 * The cache keys a data change on this thread makes stale. Code that updates or deletes rows adds
 * their keys; CacheInterceptor deletes them from the cache when the change returns, then clears
 * the list.
 */
public class CacheThreadLocal {

	public static final ThreadLocal<List<String>> cacheKeyThreadLocal = new ThreadLocal<List<String>>();

	public static void addCacheKey(String cacheKey) {
		List<String> keys = cacheKeyThreadLocal.get();
		if (keys == null) {
			keys = new ArrayList<String>();
			cacheKeyThreadLocal.set(keys);
		}
		keys.add(cacheKey);
	}
}
