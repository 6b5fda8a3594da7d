/*
 * Public face of the library: list queries over the stored contents, creatives handed out as a
 * Bitmap for images or a Uri for videos, and thumbnails. Methods that touch the creatives' folder
 * declare ExternalStorageNotReadyException, which Utils.getStorageDirectory throws when storage is
 * not mounted or the folder cannot be made. Those that also read or scale files declare
 * IOException as well.
 */
package com.cm.contentmanager.android.api;

import android.graphics.Bitmap;
import android.net.Uri;

import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;

import java.io.IOException;
import java.util.List;

/**
 * The Content Manager: the contents that the server lists for this application, and their creatives.
 * Each call that hands out a creative of a content records a stat for it.
 */
public interface ContentManager {

    List<Content> getAllContents();

    List<Content> getAllContentsByType(ContentType contentType);

    List<Content> getAllContentsFromContentGroup(long contentGroupId);

    /**
     * The only list query that declares the storage exception.
     */
    List<Content> getAllContentsFromContentGroupByType(long contentGroupId, ContentType contentType)
            throws ExternalStorageNotReadyException;

    List<Content> getAllContentsByTag(String tag);

    Content getContent(long contentId);

    Bitmap getImage(long contentId) throws ExternalStorageNotReadyException;

    Bitmap getScaledImage(long contentId, int newWidth) throws ExternalStorageNotReadyException, IOException;

    Bitmap getAnyImage() throws ExternalStorageNotReadyException;

    Bitmap getAnyScaledImage(int newWidth) throws ExternalStorageNotReadyException, IOException;

    Bitmap getAnyImageFromContentGroup(long contentGroupId) throws ExternalStorageNotReadyException;

    Bitmap getAnyScaledImageFromContentGroup(long contentGroupId, int newWidth)
            throws ExternalStorageNotReadyException, IOException;

    Uri getVideo(long contentId) throws ExternalStorageNotReadyException;

    Uri getAnyVideo() throws ExternalStorageNotReadyException;

    Uri getAnyVideoFromContentGroup(long contentGroupId) throws ExternalStorageNotReadyException;

    /**
     * The createThumbnail overloads are picked by the enum type of the second argument, video or
     * image, and by whether the first argument is a content id or a file path; the path need not
     * lie under the creatives' folder.
     */
    Bitmap createThumbnail(long contentId, ThumbnailTypeVideo thumbnailTypeVideo) throws ExternalStorageNotReadyException;

    Bitmap createThumbnail(String filePath, ThumbnailTypeVideo thumbnailTypeVideo) throws ExternalStorageNotReadyException;

    Bitmap createThumbnail(long contentId, ThumbnailTypeImage thumbnailTypeImage)
            throws ExternalStorageNotReadyException, IOException;

    Bitmap createThumbnail(String filePath, ThumbnailTypeImage thumbnailTypeImage)
            throws ExternalStorageNotReadyException, IOException;
}
