/*
 * Adapts an xmemcached MemcachedClient to the CacheManager interface. Every client exception is
 * caught and logged rather than thrown, and a failure is reported through the return value.
 */
package org.lorrevio.blue.cache;

import net.rubyeye.xmemcached.MemcachedClient;

import org.apache.log4j.Logger;

public class MemcachedManager implements CacheManager {
    private MemcachedClient memcachedClient;
    protected Logger logger = Logger.getLogger(this.getClass().getName());

    public MemcachedClient getMemcachedClient() {
        return memcachedClient;
    }

    public void setMemcachedClient(MemcachedClient memcachedClient) {
        this.memcachedClient = memcachedClient;
    }

    @Override
    public boolean set(String cacheKey, int timeout, Object model) {
        boolean ret = true;
        try {
            ret = memcachedClient.set(cacheKey, timeout, model);
        } catch (Exception e) {
            ret = false;
            logger.error("MemcachedManager method set {}", e);
        }
        return ret;
    }

    @Override
    public Object get(String cacheKey) {
        Object ret = null;
        try {
            ret = memcachedClient.get(cacheKey);
        } catch (Exception e) {
            logger.error("MemcachedManager method get {}", e);
        }
        return ret;
    }

    @Override
    public boolean delete(String cacheKey) {
        boolean ret = true;
        try {
            memcachedClient.delete(cacheKey);
        } catch (Exception e) {
            ret = false;
            logger.error("MemcachedManager method delete {}", e);
        }
        return ret;
    }

    @Override
    public void flushAll() {
        try {
            memcachedClient.flushAll();
        } catch (Exception e) {
            logger.error("MemcachedManager method flushAll {}", e);
        }
    }
}
