package com.pelronor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Settings of the image side of the request engine: the options bitmaps are decoded with, and
 * the callback that empties or trims the bitmap cache.
 */
public class ConfigManager {

    private static volatile ConfigManager instance;

    private BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    private Callback<? extends ImageCache> callback;

    public static void initConfig() {
        getInstance();
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    public void setBitmapOptions(BitmapFactory.Options options) {
        this.bitmapOptions = options;
    }

    public Callback getCallback() {
        return callback;
    }

    /**
     * A memory cache of bitmaps by key.
     */
    public interface ImageCache {
        Bitmap get(String key);

        void put(String key, Bitmap bitmap);

        void remove(String key);

        void clear();
    }

    /**
     * Acts on a cache: clearCache empties it, evict drops the bitmap of one key.
     */
    public static class Callback<T extends ImageCache> {
        public final T cache;

        public Callback(T cache) {
            this.cache = cache;
        }

        public void clearCache() {
            cache.clear();
        }

        public void evict(String key) {
            cache.remove(key);
        }
    }
}
