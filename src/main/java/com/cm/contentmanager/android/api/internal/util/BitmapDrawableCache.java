/*
 * One process-wide LruCache sits behind get and put and evicts the least recently used bitmaps
 * when over budget.
 */
package com.cm.contentmanager.android.api.internal.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The process's cache of decoded images by key, bounded by an eighth of the heap, counted in bytes.
 */
public class BitmapDrawableCache {

    private static final BitmapDrawableCache INSTANCE = new BitmapDrawableCache();

    private final LruCache<String, Bitmap> mCache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String pKey, Bitmap pBitmap) {
                    // Counted in bytes to match the budget; for example, a 64x48 RGB_565 bitmap
                    // counts as 6144.
                    return pBitmap.getByteCount();
                }
            };

    private BitmapDrawableCache() {
    }

    public static BitmapDrawableCache getInstance() {
        return INSTANCE;
    }

    public Bitmap get(String pKey) {
        return mCache.get(pKey);
    }

    /**
     * Keeps the bitmap under the key; a null bitmap is not kept.
     */
    public void put(String pKey, Bitmap pBitmap) {
        // LruCache rejects null values with an exception, hence the check.
        if (pBitmap != null) {
            mCache.put(pKey, pBitmap);
        }
    }
}
