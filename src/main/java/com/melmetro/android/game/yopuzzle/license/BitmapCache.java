/*
 * Keeps decoded bitmaps in an in-memory LRU cache keyed by string, plus one placeholder bitmap
 * decoded from a resource at construction. The cache capacity is a fifth of the VM's maximum heap,
 * measured in kilobytes. Any bitmap leaving the cache through eviction, remove or clear is
 * recycled, so callers must not draw a bitmap after removing it.
 */
package com.melmetro.android.game.yopuzzle.license;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.melmetro.android.game.yopuzzlePenguins.R;

/**
 * Maintain a Bitmap cache.
 */
public class BitmapCache {

    private LruCache<String, Bitmap> cache;

    public Bitmap placeholder;

    public BitmapCache(Context context) {

        // Maximum memory of this VM, in bytes.
        long maxMemory = Runtime.getRuntime().maxMemory();
        // Heap limit in kilobytes, the unit sizeOf reports. With a 64 MB heap this is 65536, which
        // gives a target of 13107 KB.
        int memClass = (int) (maxMemory / 1024L);

        // We'll store images in memory using a fifth of the device memory size.
        int targetSize = memClass / 5;

        cache = new LruCache<String, Bitmap>(targetSize) {

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
                    Bitmap newValue) {
                recycleEvicted(evicted, key, oldValue, newValue);
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return sizeOfBitmap(key, value);
            }

            protected int sizeOfBitmap(String key, Bitmap value) {
                int bytes;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    bytes = value.getByteCount();
                } else {
                    bytes = value.getRowBytes() * value.getHeight();
                }

                // Integer division rounds down, so a bitmap under 1024 bytes counts as 0 KB. A
                // 512x512 ARGB_8888 bitmap is 1048576 bytes, or 1024 KB.
                int kb = bytes / 1024;
                return kb;
            }

            protected void recycleEvicted(boolean evicted, String key, Bitmap oldValue,
                    Bitmap newValue) {
                // Runs for evictions and for explicit remove alike, so the bitmap is recycled in
                // both cases.
                oldValue.recycle();
            }
        };

        placeholder = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ico_image_placeholder);
    }

    public void clear() {
        cache.evictAll();

        if (placeholder != null && ! placeholder.isRecycled()) {
            placeholder.recycle();
            placeholder = null;
        }
    }

    /**
     * An existing entry is kept. For a key already present, bmp is neither stored nor recycled and
     * stays the caller's, and the lookup marks that key as recently used.
     */
    public void put(String key, Bitmap bmp) {
        // Do not override it!
        if (get(key) == null) {
            cache.put(key, bmp);
        }
    }

    public void remove(String key) {
        cache.remove(key);
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

}
