/*
 * Checks that BitmapLruCache limits the bytes its bitmaps use, not the number of entries, evicting
 * the least recently used ones once a 1000-byte limit would be passed.
 */
package com.pelronor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapLruCacheTest {

    // 10 x 10 ARGB_8888: 400 bytes
    private static Bitmap bitmap() {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void theLeastRecentlyUsedBitmapsGoWhenTheBytesExceedTheLimit() {
        BitmapLruCache cache = new BitmapLruCache(1000);
        Bitmap a = bitmap();
        cache.put("a", a);
        cache.put("b", bitmap());
        // Reading a makes b the oldest, so putting c (1200 bytes in total) evicts b and leaves
        // 800.
        cache.get("a");
        cache.put("c", bitmap());
        assertNull(cache.get("b"));
        assertSame(a, cache.get("a"));
        assertNotNull(cache.get("c"));

        // replacing a value frees the old one's bytes
        cache.put("c", bitmap());
        // Replacing c twice keeps the total at 800 because each old 400 bytes is released;
        // otherwise a would be evicted.
        cache.put("c", bitmap());
        assertSame(a, cache.get("a"));

        cache.remove("a");
        // With a removed, c and d total 800 and both fit.
        cache.put("d", bitmap());
        assertNotNull(cache.get("c"));
        assertNotNull(cache.get("d"));

        cache.clear();
        assertNull(cache.get("d"));
        // a bitmap bigger than the whole cache is not kept
        cache.put("big", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("big"));
    }
}
