/*
 * Caches string values in two layers: a ConcurrentHashMap in memory keyed by a namespaced key, and
 * MDSharedPreference storage. Unscoped keys become "DEF:" + key. Scoped keys become
 * "MAPP:<scopeId>:" + key, where scopeId is the widget id when the context is a MobActivity whose
 * loader is a WidgetUpdateManager, and "mainApp" otherwise. Writes update memory first, then
 * persist, and roll memory back if persisting fails. Reads check memory first and fall back to
 * storage, filling memory on a hit. A single instance is shared through getInstance.
 */
package com.pelronor;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.ui.mob.MobActivity;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
    public final Context appContext;
    /**
     * Volatile so that the double-checked read in getInstance sees a fully constructed instance.
     */
    public static volatile CacheManager instance; // 单例实例
    public final MDSharedPreference preferences;
    // 双层缓存：内存缓存 + 持久化存储
    public final ConcurrentHashMap<String, String> memoryCache = new ConcurrentHashMap<>();


    public CacheManager(Context context) {
        // Keeps only the application context, so the cache does not hold on to the Activity it was
        // created from.
        this.appContext = context.getApplicationContext();
        this.preferences = new MDSharedPreference(appContext, true );
    }

    // 获取单例实例
    public static CacheManager getInstance(Context context) {
        // Double-checked locking: only the first caller creates the instance, and the context
        // passed in later calls is ignored.
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager(context);
                }
            }
        }
        return instance;
    }

    // 保存值到缓存
    public boolean putValue(Context ctx, String key, String value) {
        // Null is rejected up front because ConcurrentHashMap does not accept null values.
        if (value == null) {
            return false;
        }
        // 更新内存缓存
        String fullKey = buildKey(ctx, key, false);
        memoryCache.put(fullKey, value);
        // 持久化
        boolean success = preferences.put(appContext, key, value);
        if (!success) {
            // 持久化失败时回滚内存缓存
            memoryCache.remove(fullKey, value);
        }
        return success;
    }

    // 保存值到缓存
    public boolean putScoped(Context ctx, String key, String value , boolean isScoped) {
        if (value == null) {
            return false;
        }
        // 更新内存缓存
        String fullKey = buildKey(ctx, key, isScoped);
        memoryCache.put(fullKey, value);
        // 持久化
        boolean success = preferences.put(ctx, key, value , isScoped);
        if (!success) {
            // 持久化失败时回滚内存缓存
            memoryCache.remove(fullKey, value);
        }
        return success;
    }

    // 从缓存获取值（优先内存缓存）
    public String getValue(Context ctx, String key) {
        String fullKey = buildKey(ctx, key, false);
        String cachedValue = memoryCache.get(fullKey);
        if (cachedValue != null) {
            return cachedValue; // 直接返回内存缓存
        }
        // 从持久化存储读取并更新缓存
        String persistedValue = preferences.get(appContext, key);
        if (persistedValue != null) {
            // putIfAbsent keeps any value another thread cached between the miss and the storage
            // read.
            memoryCache.putIfAbsent(fullKey, persistedValue);
        }
        return persistedValue;
    }

    // 从缓存获取值（优先内存缓存）
    public String getScoped(Context ctx, String key , boolean isScoped) {
        String fullKey = buildKey(ctx, key, isScoped);
        String cachedValue = memoryCache.get(fullKey);
        if (cachedValue != null) {
            return cachedValue; // 直接返回内存缓存
        }
        // 从持久化存储读取并更新缓存
        String persistedValue = preferences.get(ctx, key , isScoped);
        if (persistedValue != null) {
            memoryCache.putIfAbsent(fullKey, persistedValue);
        }
        return persistedValue;
    }

    // 移除缓存值
    public boolean removeValue(Context ctx, String key) {
        String fullKey = buildKey(ctx, key, false);
        // Memory is cleared whatever happens in storage, and the returned flag reflects only the
        // storage removal.
        memoryCache.remove(fullKey);
        return preferences.remove(appContext, key);
    }

    // 移除缓存值
    public boolean removeScoped(Context ctx, String key, boolean isScoped) {
        String fullKey = buildKey(ctx, key, isScoped);
        memoryCache.remove(fullKey);
        return preferences.remove(ctx, key, isScoped);
    }

    // 清空所有缓存
    public boolean clearAll(Context ctx) {
        // Empties every namespace in memory, both DEF and MAPP, before clearing storage.
        memoryCache.clear();
        return preferences.removeAll(appContext);
    }

    // 命名空间清理（删除前缀匹配的子集）
    public boolean clearScope(Context ctx , boolean isScoped) {
        String prefix;
        // The prefix matches the one buildKey produces. For example, a MobActivity whose widget
        // loader has id "w7" gives "MAPP:w7:", and any other context gives "MAPP:mainApp:".
        if(!isScoped){
            prefix = "DEF:";
        }else {
            String scopeId;
            // 根据调用方确定作用域ID
            if (ctx instanceof MobActivity) {
                LaunchModel launchModel = ((MobActivity)ctx).getAppLoader();
                if (launchModel instanceof WidgetUpdateManager) {
                    scopeId = ((WidgetUpdateManager)launchModel).getWidgetId();
                } else {
                    scopeId = "mainApp";
                }
            } else {
                scopeId = "mainApp";
            }
            prefix = "MAPP:"+scopeId+":";
        }
        List<String> keysToRemove = new ArrayList<>();

        // Only memory keys under the chosen prefix are dropped. Storage is cleared through
        // removeAll using the isScoped flag, with ctx for the scoped case and appContext
        // otherwise.
        for (String key : memoryCache.keySet()) {
            if (key.startsWith(prefix)) {
                keysToRemove.add(key);
            }
        }
        for (String key : keysToRemove) {
            memoryCache.remove(key);
        }
        return preferences.removeAll(isScoped ? ctx: appContext, isScoped);
    }

    //  wdg版本记录
    public String getWdgVersion(Context ctx) {
        // The version is stored under the plain key "wdgVersion" through appContext, bypassing the
        // memory cache, and ctx is not used.
        return preferences.get(appContext, "wdgVersion");
    }
    // wdg版本记录
    public boolean saveWdgVersion(Context ctx, String value) {
        // Null or empty versions are refused without touching storage.
        if(TextUtils.isEmpty(value)) return false;
        return preferences.put(appContext, "wdgVersion", value);
    }

    /**
     * For example, ("token", false) gives "DEF:token", and a scoped call from a non-MobActivity
     * context gives "MAPP:mainApp:token".
     */
    public final String buildKey(Context context, String key , boolean isScoped) {
        if(!isScoped){
            return "DEF:" + key;
        }
        // 根据调用方确定作用域ID
        String scopeId;
        if (context instanceof MobActivity) {
            LaunchModel launchModel = ((MobActivity)context).getAppLoader();
            if (launchModel instanceof WidgetUpdateManager) {
                scopeId = ((WidgetUpdateManager)launchModel).getWidgetId();
            } else {
                scopeId = "mainApp";
            }
        } else {
            scopeId = "mainApp";
        }
        return "MAPP:"+scopeId+":" + key;
    }
}
