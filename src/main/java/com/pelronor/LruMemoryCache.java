package com.pelronor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A memory cache that keeps the total size of its values (sizeOf, 1 each unless overridden) within
 * maxSize by dropping the least recently used entries; get and put both count as use.
 */
public class LruMemoryCache<K, V> {
    public final LinkedHashMap<K, V> map = new LinkedHashMap<>(0, 0.75f, true);
    public final int maxSize;
    public int size;

    public LruMemoryCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized void put(K key, V value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }
        V previous = map.put(key, value);
        size += sizeOf(key, value);
        if (previous != null) {
            size -= sizeOf(key, previous);
        }
        trimToSize(maxSize);
    }

    public synchronized void evict(K key) {
        V previous = map.remove(key);
        if (previous != null) {
            size -= sizeOf(key, previous);
        }
    }

    public synchronized void evictAll() {
        map.clear();
        size = 0;
    }

    public int sizeOf(K key, V value) {
        return 1;
    }

    // A single value larger than maxSize is dropped as well.
    public synchronized void trimToSize(int max) {
        Iterator<Map.Entry<K, V>> eldest = map.entrySet().iterator();
        while (size > max && eldest.hasNext()) {
            Map.Entry<K, V> entry = eldest.next();
            eldest.remove();
            size -= sizeOf(entry.getKey(), entry.getValue());
        }
    }
}
