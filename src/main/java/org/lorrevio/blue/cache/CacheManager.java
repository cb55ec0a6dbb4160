package org.lorrevio.blue.cache;

/**
 * A key-value cache (memcached through MemcachedManager).
 */
public interface CacheManager {

	/**
	 * Stores model under cacheKey for timeout seconds (0: no expiry).
	 */
	boolean set(String cacheKey, int timeout, Object model);

	Object get(String cacheKey);

	boolean delete(String cacheKey);

	void flushAll();
}
