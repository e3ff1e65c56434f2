package com.pelronor;

import android.content.Context;

import java.util.Map;

/**
 * 键值存储接口
 */
public interface KeyValueStore {
    /**
     * 获取指定键值
     */
    String get(Context context, String key);

    /**
     * 获取所有键值
     */
    Map<String, String> getAll(Context context);

    /**
     * 放入键值
     */
    boolean put(Context context, String key, String value);

    /**
     * 删除指定键值
     */
    boolean remove(Context context,String key);

    /**
     * 删除所有键值
     */
    boolean removeAll(Context context);
}
