/*
 * Sizes for the createThumbnail overloads that take images.
 */
package com.cm.contentmanager.android.api;

/**
 * Kind of image thumbnail: micro is 96x96, mini is 512x384.
 */
public enum ThumbnailTypeImage {
    THUMBNAIL_MICRO_KIND, THUMBNAIL_MINI_KIND
}
