/*
 * Keeps string pairs in a concurrent in-memory map backed by a KeyValueStore. init loads every
 * stored pair into memory; reads are served from memory first, and writes update memory at once
 * while persisting on the executor. init must run before any other method, because it creates the
 * map, the store and the executor that every other method uses. Removals and clears hit the store
 * at once and again through the executor.
 */
package com.pelronor;

import android.content.Context;

import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.cache.ThreadPoolUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description: 实现向客户端持久化存储键值对的功能，同时提供内存缓存加速功能
 */
public class PersistentKeyValueCache {
    public int threadCount;
    public int maxSize;
    public int timeout;
    public ThreadPoolUtils executor;
    public Map<String, String> memoryCache;
    public KeyValueStore persistentStore;
    public Context context;

    public PersistentKeyValueCache(Context context) {
        this.context = context;
    }

    public void init(int threadCount,int maxSize,int timeout){
        this.threadCount=threadCount;
        this.maxSize=maxSize;
        this.timeout=timeout;
        executor=new ThreadPoolUtils(1,threadCount);
        memoryCache=new ConcurrentHashMap<>();
        persistentStore=new MDSharedPreference(context);
        // Preloading the whole store means a later get for a stored key hits memory without
        // touching the store.
        memoryCache.putAll(persistentStore.getAll(context));
    }

    public boolean remove(final String key) {
        memoryCache.remove(key);
        persistentStore.remove(context,key);
        // Removed again behind any write put has queued, so that write cannot bring the key back.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                persistentStore.remove(context, key);
            }
        });
        return true;
    }

    public boolean clearAll() {
        memoryCache.clear();
        persistentStore.removeAll(context);
        // Cleared again behind any write put has queued.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                persistentStore.removeAll(context);
            }
        });
        return true;
    }

    public boolean put(final String key, String value) {
        // A null value is kept as "", so a later get returns "" rather than null for that key.
        if(value ==null) value = "";
        if (memoryCache.containsKey(key)) {
            // 如果数据相同，直接返回
            if(memoryCache.get(key).equals(value)) {
                // Only an unchanged value returns true, and every path that schedules a write
                // returns false; for example, put("a","1") twice gives false and then true.
                return true;
            }
            // 如果数据不相同，更新内存缓存
            memoryCache.put(key, value);
            // 后台更新持久化缓存
            final String valueCopy = value;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    persistentStore.put(context, key, valueCopy);
                }
            });
            return false;
        } else {
            // 内存中没有，放进去
            memoryCache.put(key, value);
            // 后台更新持久化缓存
            final String valueCopy = value;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    persistentStore.put(context, key, valueCopy);
                }
            });
            return false;
        }
    }

    public String get(String key) {
        // 如果内存中有，就从内存中获取
        if (memoryCache.containsKey(key)) {
            return memoryCache.get(key);
        }
        // 如果内存中没有，就从持久化存储中获取
        String value = persistentStore.get(context,key);
        // Misses are not cached, so repeated gets for an absent key read the store each time.
        if (value != null) {
            memoryCache.put(key, value);
            return value;
        } else {
            return null;
        }
    }

    /**
     * 清理内存中的缓存数据
     */
    public void clearMemory(){
        // The store is left untouched, and later gets refill memory from it one key at a time.
        memoryCache.clear();
    }

}
