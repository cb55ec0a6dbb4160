/*
 * Wraps calls to cache query results in a CacheManager and to drop cached keys after write
 * commands. For a listed method whose first argument is a Command with caching enabled, it first
 * looks up the command's cache key. A stored list holds per-bean keys that are each resolved, and
 * a stored string points to one bean. On a miss it proceeds, then stores each returned bean under
 * its own key and stores the key list, or the single key, under the query key. After an update,
 * delete, logic or script command it deletes the keys collected in CacheThreadLocal for this
 * thread and clears that slot.
 */
package org.lorrevio.blue.aop.interceptor;

import java.util.ArrayList;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;
import org.lorrevio.blue.cache.CacheManager;
import org.lorrevio.blue.model.Command;
import org.lorrevio.blue.model.DeleteCommand;
import org.lorrevio.blue.model.DynamicBean;
import org.lorrevio.blue.model.LogicCommand;
import org.lorrevio.blue.model.ScriptCommand;
import org.lorrevio.blue.model.UpdateCommand;
import org.lorrevio.core.pagination.PaginatedList;

public class CacheInterceptor implements MethodInterceptor {
    /**
     * Used without a null check on the read and store paths. The invalidation step runs only when
     * this is non-null.
     */
    private CacheManager cacheManager;
    private Logger logger = Logger.getLogger(this.getClass().getName());
    /**
     * Comma-separated names of the methods whose results are cached. Each part is trimmed before
     * comparing, and null switches off both the lookup and the store.
     */
    private String includeMethod = "get,queryForList";
    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Object invoke(MethodInvocation invocation) throws Throwable {
        String method=invocation.getMethod().getName();
        Object[] objs = invocation.getArguments();
        boolean flag = false;
        String cacheKey=null;
        // Only the first argument is inspected. Its type decides both whether caching applies
        // (Command) and whether invalidation runs (the write command types).
        Object obj = objs[0];
        if(includeMethod!=null && isIncluded(method)&& obj instanceof Command){
            Command cmd=(Command)obj;
            if(cmd.isCacheEnabled()){
                cacheKey=cmd.toCacheKey();
                Object cacheObj=cacheManager.get(cacheKey);
                // The cached value holds bean keys, not beans. This branch rebuilds a
                // PaginatedList with the cached total count so paging information survives the
                // cache hit.
                if(cacheObj instanceof PaginatedList){
                    // the cached paginated list holds the cache keys of the beans
                    PaginatedList cacheList=(PaginatedList)cacheObj;
                    int count=cacheList.getTotalCount();
                    PaginatedList<DynamicBean> returnList=new PaginatedList<DynamicBean>();
                    returnList.setTotalCount(count);
                    flag = true;
                    for(Object cObj:cacheList){
                        String key=(String)cObj;
                        DynamicBean bean=(DynamicBean)cacheManager.get(key);
                        // One expired bean discards the whole cached page, so the call falls
                        // through to the real query rather than returning a partial list.
                        if(bean==null){ 
                            logger.warn("======================Cache paginated list expired, key:"+key);
                            flag=false;
                            break;
                        }
                        returnList.add(bean);
                    }
                    if(flag){
                        if(logger.isInfoEnabled()){
                            logger.info("=========================Get paginated list from cache! key:"+cacheKey);
                        }
                        return returnList;
                    }
                    logger.info("======================Cache paginated list expired!");
                }
                else if (cacheObj instanceof List){
                    // This mirrors the paginated case without a total count: every key must still
                    // resolve, or the query runs again.
                    List cacheObjList = (List)cacheObj;
                    if(cacheObjList!=null){
                        List<DynamicBean> returnList=new ArrayList<DynamicBean>();
                        flag=true;
                        for(Object cObj:cacheObjList){
                            String key=(String)cObj;
                            DynamicBean bean=(DynamicBean)cacheManager.get(key);
                            if(bean==null){ 
                                logger.warn("======================Cache list expired, key:"+key);
                                flag=false;
                                break;
                            }
                            returnList.add(bean);
                        }
                        if(flag){
                            if(logger.isInfoEnabled()){
                                logger.info("=========================Get list from cache! key:"+cacheKey);
                            }
                            return returnList;
                        }
                        logger.info("======================Cache list expired!");
                    }
                }
                else if(cacheObj!=null){
                    String key=(String)cacheObj;
                    Object returnDb=cacheManager.get(key);
                    if(returnDb!=null){
                        if(logger.isInfoEnabled()){
                            logger.info("Get from single cache! query key:"+cacheKey+", cacheKey:"+key);
                        }
                        return returnDb;
                    }
                }
            }
        }


        // Reached on every miss, on every expired entry, and for calls that are not cached.
        Object retValue = invocation.proceed();

        if(includeMethod!=null && isIncluded(method) && retValue!=null&& obj instanceof Command){
            Command cmd=(Command)obj;
            if(cmd.isCacheEnabled()){
                if(retValue instanceof PaginatedList){
                    // Beans are stored one by one under keys built from the command's table and id
                    // field, so a row shared by several queries is stored only once. The query key
                    // then maps to the list of those keys with the total count. For example, a
                    // page of 2 beans produces 3 set calls.
                    PaginatedList<DynamicBean> returnList=(PaginatedList<DynamicBean>)retValue;
                    int count=returnList.getTotalCount();
                    PaginatedList<String> cacheKeyList=new PaginatedList<String>();
                    cacheKeyList.setTotalCount(count);
                    for(DynamicBean bean:returnList){
                        String key=bean.toCacheKey(cmd.getModuleTable(), cmd.getIdField());
                        cacheKeyList.add(key);
                        cacheManager.set(key, cmd.getCacheExpire(), bean);
                    }
                    if(returnList!=null){
                        String key=cmd.toCacheKey();
                        cacheManager.set(key, cmd.getCacheExpire(), cacheKeyList);
                    }
                }
                else if (retValue instanceof List){
                    List<DynamicBean> returnList = (List<DynamicBean>)retValue;
                    List<String> cacheKeyList=new ArrayList<String>();
                    for(DynamicBean bean:returnList){
                        String key=bean.toCacheKey(cmd.getModuleTable(), cmd.getIdField());
                        cacheKeyList.add(key);
                        cacheManager.set(key, cmd.getCacheExpire(), bean);
                    }
                    if(returnList!=null){
                        String key=cmd.toCacheKey();
                        cacheManager.set(key, cmd.getCacheExpire(), cacheKeyList);
                    }

                }else if(retValue!=null && retValue instanceof DynamicBean){
                    // The query key stores the bean's key and the bean is stored under that key,
                    // which is the shape the string branch of the lookup expects.
                    String queryKey=cmd.toCacheKey();
                    String key=((DynamicBean)retValue).toCacheKey(cmd.getModuleTable(), cmd.getIdField());
                    cacheManager.set(queryKey, cmd.getCacheExpire(), key);
                    cacheManager.set(key, cmd.getCacheExpire(), retValue);
                }
            }
        }

        // This runs whether or not the method name is in includeMethod; only the command type of
        // the first argument matters.
        if(cacheManager!=null && (obj instanceof UpdateCommand||obj instanceof DeleteCommand||obj instanceof LogicCommand||obj instanceof ScriptCommand)){
            // The keys are collected on the current thread before this point. Setting the slot to
            // null afterwards makes the next write on this thread start with no stale keys.
            List<String> cacheKeys = CacheThreadLocal.cacheKeyThreadLocal.get();
            if(cacheKeys!=null){
                for(String ckey:cacheKeys){
                    logger.info("======================Cache expired, key:"+ckey);
                    cacheManager.delete(ckey);
                }
            }
            CacheThreadLocal.cacheKeyThreadLocal.set(null);
        }

        return retValue;
    }

    /**
     * Splits includeMethod on every call. For example, "get, queryForList" matches "queryForList"
     * because each part is trimmed.
     */
    private boolean isIncluded(String method) {
        for (String m : includeMethod.split(",")) {
            if (m.trim().equals(method)) {
                return true;
            }
        }
        return false;
    }

    public String getIncludeMethod() {
        return includeMethod;
    }

    public void setIncludeMethod(String includeMethod) {
        this.includeMethod = includeMethod;
    }
}
