/*
 * Memory cache of bitmaps keyed by string that adapts LruMemoryCache to the ImageCache interface.
 * Each bitmap is weighed by its pixel bytes.
 */
package com.pelronor;

import android.graphics.Bitmap;

/**
 * Usage:
 *    图片的内存 LRU 缓存
 */

public class BitmapLruCache extends LruMemoryCache<String, Bitmap> implements ConfigManager.ImageCache {

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public void remove(String key) {
        super.evict(key);
    }

    @Override
    public int sizeOf(String key, Bitmap value) {
        // Bytes per row times the number of rows: a 100×100 ARGB_8888 bitmap has 400-byte rows and
        // weighs 40,000.
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public void clear() {
        super.evictAll();
    }

    @Override
    public Bitmap get(String key) {
        return super.get(key);
    }

    @Override
    public void put(String key, Bitmap value) {
        super.put(key, value);
    }
}
