/*
 * Video thumbnail kinds, each carrying the MediaStore.Video.Thumbnails constant that getType
 * returns.
 */
package com.cm.contentmanager.android.api;

import android.provider.MediaStore;

/**
 * Kind of video thumbnail, as MediaStore names it.
 */
public enum ThumbnailTypeVideo {
    THUMBNAIL_MICRO_KIND(MediaStore.Video.Thumbnails.MICRO_KIND),
    THUMBNAIL_MINI_KIND(MediaStore.Video.Thumbnails.MINI_KIND);

    /**
     * Fixed per constant by the constructor.
     */
    private final int mType;

    ThumbnailTypeVideo(int pType) {
        mType = pType;
    }

    public int getType() {
        return mType;
    }
}
