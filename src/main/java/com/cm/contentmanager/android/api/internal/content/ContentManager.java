package com.cm.contentmanager.android.api.internal.content;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;

import com.cm.contentmanager.android.api.ContentType;
import com.cm.contentmanager.android.api.ThumbnailTypeImage;
import com.cm.contentmanager.android.api.ThumbnailTypeVideo;
import com.cm.contentmanager.android.api.download.DownloaderService;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsHelper;
import com.cm.contentmanager.android.api.internal.gcm.GcmManager;
import com.cm.contentmanager.android.api.internal.util.BitmapDrawableCache;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.BitmapScaler;
import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * <p>
 * <li>This class can be used to fetch all the contents available in the Content Manager.</li>
 * <li>Returns {@link com.cm.contentmanager.android.api.Content} objects.</li>
 * <li>Contents can be fetched based on their content group id.</li>
 * <li>Contents can be filtered based on their content type.</li>
 * <li>A list of contents fetched based on tag.</li>
 * <li>Also, the creatives corresponding to the given content id can be fetched.</li>
 * </p>
 */
public class ContentManager implements com.cm.contentmanager.android.api.ContentManager {

    private Context mContext;
    private String mClientKey;
    private String mTrackingId;
    private ContentDbAdapter mContentDbAdapter;
    private GcmManager mGcmManager;
    /**
     * Shared instance from getInstance(). It is keyed by content id as a string and holds only
     * full-size decoded images.
     */
    private BitmapDrawableCache mBitmapDrawableCache;
    private ContentStatsHelper mContentStatsHelper;

    /**
     * Instantiate.
     *
     * @param context Android context
     */
    public ContentManager(Context context, String clientKey, String trackingId) {
        // These three fields must be assigned before register(), because it writes the tracking id
        // and client key to shared preferences and hands all three to GcmManager.
        mContext = context;
        mClientKey = clientKey;
        mTrackingId = trackingId;

        // register() sets mBitmapDrawableCache, which every image getter reads. mContentDbAdapter
        // and mContentStatsHelper are assigned only after register() and startAlarms() have run,
        // so neither of those two may touch them.
        register();
        startAlarms();

        mContentDbAdapter = new ContentDbAdapter(mContext);
        mContentStatsHelper = ContentStatsHelper.getInstance(mContext);
    }

    private void startAlarms() {
        // The alarms are set on a new thread. The constructor can return before they are in place,
        // and this work overlaps with the rest of construction.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Each alarm is set in its own try block, so a failure on one does not stop the
                // others from being set. Throwable is caught because nothing else handles errors
                // on this thread, and an uncaught exception on an Android background thread ends
                // the process.
                try {
                    // Content Download Stats Alarm.
                    Intent lService = new Intent(mContext, DownloaderService.class);

                    Bundle lBundle = new Bundle();
                    lBundle.putString("MESSAGE_TYPE", "contentdownloadstats_sync");
                    lService.putExtras(lBundle);

                    // All three PendingIntents target DownloaderService and differ only in their
                    // extras, which Intent equality ignores, so the distinct request codes are
                    // what keep them apart. If two shared a code, FLAG_UPDATE_CURRENT would
                    // overwrite the first one's MESSAGE_TYPE and only one sync type would ever be
                    // delivered. Reusing the same code on a later construction updates the
                    // existing alarm instead of adding a second one.
                    PendingIntent lPendingIntent = PendingIntent.getService(mContext, 736984, lService, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

                    // setInexactRepeating lets the system shift and batch deliveries, so the real
                    // spacing can drift. ELAPSED_REALTIME_WAKEUP counts time spent asleep and
                    // wakes the device when the alarm is due.
                    long interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
                    Logger.flog("Setting Content Download Stats alarm every %d ms", interval);

                    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
                            interval, lPendingIntent);
                } catch (Throwable t) {
                    Logger.error(t.getMessage());
                }

                try {
                    // Content Stats Alarm.
                    Intent lService = new Intent(mContext, DownloaderService.class);

                    Bundle lBundle = new Bundle();
                    lBundle.putString("MESSAGE_TYPE", "contentstats_sync");
                    lService.putExtras(lBundle);

                    PendingIntent lPendingIntent = PendingIntent.getService(mContext, 87658, lService, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

                    long interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
                    Logger.flog("Setting Content Stats alarm every %d ms", interval);

                    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
                            interval, lPendingIntent);
                } catch (Throwable t) {
                    Logger.error(t.getMessage());
                }

                try {
                    // Handshake Alarm.
                    Intent lService = new Intent(mContext, DownloaderService.class);

                    Bundle lBundle = new Bundle();
                    lBundle.putString("MESSAGE_TYPE", "handshake");
                    lService.putExtras(lBundle);

                    PendingIntent lPendingIntent = PendingIntent.getService(mContext, 89768769, lService, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

                    long interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
                    Logger.flog("Setting Handshake alarm every %d ms", interval);

                    // Unlike the two stats alarms, the handshake first fires 2000 ms after this
                    // call rather than one full interval later. After that it repeats every 900000
                    // ms like the others.
                    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000,
                            interval, lPendingIntent);
                } catch (Throwable t) {
                    Logger.error(t.getMessage(), t);
                }
            }
        }).start();
    }

    /**
     * Saves the tracking id and client key to private shared preferences, then starts GCM
     * registration asynchronously.
     */
    private void register() {
        SharedPreferences lSharedPreferences = mContext.getSharedPreferences("com.cm.contentmanager.android.api.SHARED_PREFERENCES", Context.MODE_PRIVATE);

        mBitmapDrawableCache = BitmapDrawableCache.getInstance();
        // commit() writes to disk synchronously on the calling thread, so the constructor waits
        // for both writes. Each key gets its own edit and its own commit.
        lSharedPreferences.edit().putString("com.cm.contentmanager.android.api.tracking_id", mTrackingId).commit();
        lSharedPreferences.edit().putString("com.cm.contentmanager.android.api.client_key", mClientKey).commit();

        mGcmManager = new GcmManager(mContext, mClientKey, mTrackingId);
        mGcmManager.asyncRegister(false);
    }

    /************************
     * Content Manager Methods
     ************************/
    /**
     * Get all the contents.
     *
     * @return List of {@link com.cm.contentmanager.android.api.Content} object.
     */
    @Override
    public List<com.cm.contentmanager.android.api.Content> getAllContents() {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            return convert(mContentDbAdapter.fetchAllContents());
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Get the Image for the given content id.
     * <p>
     * The Statistics will be captured for the content id supplied here.
     * </p>
     *
     * @param contentId Id of the content.
     * @return Image.
     * @throws ExternalStorageNotReadyException
     */
    @Override
    public Bitmap getImage(long contentId) throws ExternalStorageNotReadyException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }
        if (Logger.isLogEnabled()) {
            Logger.log("Content Id is " + contentId);
        }

        try {
            // An id of 0 is treated as "no content". The method returns null before any lookup,
            // and no stat is recorded.
            if (contentId == 0) {
                Logger.warn("Content Id is NULL or 0");
                return null;
            }

            // Cache keys are the decimal content id, so id 42 uses "42". getAnyImage and
            // getAnyImageFromContentGroup share these keys, and only full-size decodes are ever
            // stored under them.
            Bitmap lBitmap = mBitmapDrawableCache.get(String.valueOf(contentId));

            if (lBitmap == null) {
                if (Logger.isLogEnabled()) {
                    Logger.log("Cache miss");
                }

                File lCreativeFile = getCreativeFile(contentId);
                if (lCreativeFile != null) {
                    // The whole file is decoded at full resolution, with no scaling.
                    lBitmap = BitmapFactory.decodeFile(lCreativeFile.getAbsolutePath());
                    mBitmapDrawableCache.put(String.valueOf(contentId), lBitmap);
                }
            } else if (Logger.isLogEnabled()) {
                Logger.log("Cache hit");
            }

            // The stat is saved on cache hits too, and whether or not a bitmap was found.
            mContentStatsHelper.saveContentStat(contentId);

            return lBitmap;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Get the Image for the given content id, scaled to the given width.
     * <p>
     * The Statistics will be captured for the content id supplied here.
     * </p>
     *
     * @param contentId Id of content.
     * @param newWidth  The new width to be scaled to.
     * @return Scaled Image.
     * @throws ExternalStorageNotReadyException
     *
     * @throws IOException
     */
    @Override
    public Bitmap getScaledImage(long contentId, int newWidth) throws ExternalStorageNotReadyException, IOException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            if (contentId == 0) {
                Logger.warn("Content Id is NULL or 0");
                return null;
            }

            Bitmap lBitmap = null;
            File lCreativeFile = getCreativeFile(contentId);
            if (lCreativeFile != null) {
                // Scaled bitmaps are not cached, so each call decodes the file again. Cache
                // entries keyed by id therefore always hold full-size images.
                BitmapScaler lBitmapScaler = new BitmapScaler(lCreativeFile, newWidth);
                lBitmap = lBitmapScaler.getScaled();
            }

            mContentStatsHelper.saveContentStat(contentId);

            return lBitmap;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Get any Image.
     *
     * @return Image
     * @throws ExternalStorageNotReadyException
     *
     */
    @Override
    public Bitmap getAnyImage() throws ExternalStorageNotReadyException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            Bitmap lBitmap = null;

            com.cm.contentmanager.android.api.Content lContent = getAnyContent(ContentType.IMAGE);
            if (lContent != null) {
                lBitmap = mBitmapDrawableCache.get(String.valueOf(lContent.getId()));

                if (lBitmap == null) {
                    if (Logger.isLogEnabled()) {
                        Logger.log("Cache miss");
                    }

                    File lCreativeFile = getCreativeFile(lContent.getId());
                    if (lCreativeFile != null) {
                        lBitmap = BitmapFactory.decodeFile(lCreativeFile.getAbsolutePath());
                        mBitmapDrawableCache.put(String.valueOf(lContent.getId()), lBitmap);
                    }
                } else if (Logger.isLogEnabled()) {
                    Logger.log("Cache hit");
                }
            }

            return lBitmap;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Get any Image, scaled to the given width.
     *
     * @param newWidth The width to be scaled to.
     * @return Scaled Image.
     * @throws ExternalStorageNotReadyException
     *
     * @throws IOException
     */
    @Override
    public Bitmap getAnyScaledImage(int newWidth) throws ExternalStorageNotReadyException, IOException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            Bitmap lBitmap = null;

            // No stat is saved here because getAnyCreativeFile records one for the content it
            // picks.
            File lCreativeFile = getAnyCreativeFile(ContentType.IMAGE);
            if (lCreativeFile != null) {
                BitmapScaler lBitmapScaler = new BitmapScaler(lCreativeFile, newWidth);
                lBitmap = lBitmapScaler.getScaled();
            }

            return lBitmap;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Get any Image from the content group.
     *
     * @param contentGroupId Id of the content group.
     * @return Image
     * @throws ExternalStorageNotReadyException
     *
     */
    @Override
    public Bitmap getAnyImageFromContentGroup(long contentGroupId) throws ExternalStorageNotReadyException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {

            // A group id of 0 is treated as "no group", and null is returned before any query.
            if (contentGroupId == 0) {
                Logger.error("Content Group Id is NULL");
                return null;
            }

            Bitmap lBitmap = null;

            com.cm.contentmanager.android.api.Content lContent = getAnyContentFromContentGroup(contentGroupId, ContentType.IMAGE);
            if (lContent != null) {
                lBitmap = mBitmapDrawableCache.get(String.valueOf(lContent.getId()));

                if (lBitmap == null) {
                    if (Logger.isLogEnabled()) {
                        Logger.log("Cache miss");
                    }

                    File lCreativeFile = getCreativeFile(lContent.getId());
                    if (lCreativeFile != null) {
                        lBitmap = BitmapFactory.decodeFile(lCreativeFile.getAbsolutePath());
                        mBitmapDrawableCache.put(String.valueOf(lContent.getId()), lBitmap);
                    }
                } else if (Logger.isLogEnabled()) {
                    Logger.log("Cache hit");
                }
            }

            return lBitmap;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Get any Image from the content group, scaled to the given width.
     *
     * @param contentGroupId The id of the content group.
     * @param newWidth       The width to be scaled to.
     * @return Scaled Image.
     * @throws ExternalStorageNotReadyException
     *
     */
    @Override
    public Bitmap getAnyScaledImageFromContentGroup(long contentGroupId, int newWidth) throws ExternalStorageNotReadyException, IOException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            // A group id of 0 is treated as "no group", and null is returned before any query.
            if (contentGroupId == 0) {
                Logger.error("Content Group Id is NULL or 0");
                return null;
            }

            Bitmap lBitmap = null;

            File lCreativeFile = getAnyCreativeFileFromContentGroup(contentGroupId, ContentType.IMAGE);
            if (lCreativeFile != null) {
                BitmapScaler lBitmapScaler = new BitmapScaler(lCreativeFile, newWidth);
                lBitmap = lBitmapScaler.getScaled();
            }

            return lBitmap;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Get the video uri for the given content id.
     * <p>
     * The Statistics will be captured for the content id supplied here.
     * </p>
     *
     * @param contentId Id of the content.
     * @return Video Uri.
     * @throws ExternalStorageNotReadyException
     *
     */
    @Override
    public Uri getVideo(long contentId) throws ExternalStorageNotReadyException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            if (contentId == 0) {
                Logger.warn("Content Id is NULL or 0");
                return null;
            }

            Uri lUri = null;
            File lCreativeFile = getCreativeFile(contentId);
            if (lCreativeFile != null) {
                lUri = Uri.parse(lCreativeFile.getAbsolutePath());
            }

            mContentStatsHelper.saveContentStat(contentId);

            return lUri;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Get any video uri.
     *
     * @return Video Uri.
     * @throws ExternalStorageNotReadyException
     *
     */
    @Override
    public Uri getAnyVideo() throws ExternalStorageNotReadyException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            Uri lUri = null;

            File lCreativeFile = getAnyCreativeFile(ContentType.VIDEO);
            if (lCreativeFile != null) {
                lUri = Uri.parse(lCreativeFile.getAbsolutePath());
            }

            return lUri;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Get any video uri from the content group.
     *
     * @param contentGroupId The id of the content group.
     * @return Video Uri
     * @throws ExternalStorageNotReadyException
     *
     */
    @Override
    public Uri getAnyVideoFromContentGroup(long contentGroupId) throws ExternalStorageNotReadyException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            // A group id of 0 is treated as "no group", and null is returned before any query.
            if (contentGroupId == 0) {
                Logger.error("Content Group Id is NULL or 0");
                return null;
            }

            Uri lUri = null;

            File lCreativeFile = getAnyCreativeFileFromContentGroup(contentGroupId, ContentType.VIDEO);
            if (lCreativeFile != null) {
                lUri = Uri.parse(lCreativeFile.getAbsolutePath());
            }

            return lUri;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Get the content for the given id.
     *
     * @param contentId Id of the content.
     * @return Content Object.
     */
    @Override
    public com.cm.contentmanager.android.api.Content getContent(long contentId) {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            if (contentId == 0) {
                Logger.warn("Content Id is NULL or 0");
                return null;
            }

            return convert(mContentDbAdapter.fetchContent(contentId));
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Extract a thumbnail of the video.
     *
     * @param contentId           Id of the content.
     * @param thumbnailTypeVideo
     * @return Thumbnail of the video.
     * @throws ExternalStorageNotReadyException
     *
     */
    @Override
    public Bitmap createThumbnail(long contentId, ThumbnailTypeVideo thumbnailTypeVideo) throws ExternalStorageNotReadyException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            if (contentId == 0) {
                Logger.warn("Content Id is NULL or 0");
                return null;
            }
            com.cm.contentmanager.android.api.Content lContent = getContent(contentId);
            if (lContent == null) {
                return null;
            }

            // The path is built the same way as in convert and getCreativeFile: the storage
            // directory, a separator, then the content id. The file's existence is not checked
            // here, and createVideoThumbnail returns null when it cannot produce a thumbnail.
            // thumbnailTypeVideo must not be null, since getType() is called on it.
            return ThumbnailUtils.createVideoThumbnail(Utils.getStorageDirectory() + File.separator + String.valueOf(lContent.getId()), thumbnailTypeVideo.getType());
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Extract a thumbnail of the local video that is in the disk.
     * <p>
     * The Statistics will not be captured here.
     * </p>
     *
     * @param filePath            Path of the File.
     * @param thumbnailTypeVideo
     * @return Thumbnail of the video.
     * @throws ExternalStorageNotReadyException
     */
    @Override
    public Bitmap createThumbnail(String filePath, ThumbnailTypeVideo thumbnailTypeVideo) throws ExternalStorageNotReadyException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            // filePath is used as given, with no content lookup, so no stat is recorded.
            return ThumbnailUtils.createVideoThumbnail(filePath, thumbnailTypeVideo.getType());
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Create a thumbnail of an Image for the given ContentId.
     *
     * @param contentId           Id of the content.
     * @param thumbnailTypeImage
     * @return Thumbnail of the image.
     * @throws ExternalStorageNotReadyException
     *
     * @throws IOException
     */
    @Override
    public Bitmap createThumbnail(long contentId, ThumbnailTypeImage thumbnailTypeImage) throws ExternalStorageNotReadyException, IOException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }
        if (Logger.isLogEnabled()) {
            Logger.log("Content Id is " + contentId);
        }

        try {
            if (contentId == 0) {
                Logger.warn("Content Id is NULL or 0");
                return null;
            }

            // Get the Screen Size.
            Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();

            display.getSize(size);

            int width = size.x;

            Bitmap lBitmap = getScaledImage(contentId, width);

            // extractThumbnail scales and centre-crops the bitmap to exactly 96x96 for the micro
            // kind or 512x384 for the mini kind. Any other type returns null, but only after the
            // image has been decoded and the stat recorded through getScaledImage.
            if (thumbnailTypeImage == ThumbnailTypeImage.THUMBNAIL_MICRO_KIND) {
                return ThumbnailUtils.extractThumbnail(lBitmap, 96, 96);
            } else if (thumbnailTypeImage == ThumbnailTypeImage.THUMBNAIL_MINI_KIND) {
                return ThumbnailUtils.extractThumbnail(lBitmap, 512, 384);
            } else {
                return null;
            }
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }

    }

    /**
     * Create a thumbnail of a local Image that is in the disk.
     * <p>
     * The Statistics will not be captured here.
     * </p>
     *
     * @param filePath            Path of the File.
     * @param thumbnailTypeImage
     * @return Thumbnail of the image.
     * @throws ExternalStorageNotReadyException
     *
     * @throws IOException
     */
    @Override
    public Bitmap createThumbnail(String filePath, ThumbnailTypeImage thumbnailTypeImage) throws ExternalStorageNotReadyException, IOException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            // Get the Screen Size.
            Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();

            display.getSize(size);

            int width = size.x;

            // The file is read straight from filePath, with no database lookup and no stat.
            BitmapScaler lBitmapScaler = new BitmapScaler(new File(filePath), width);
            Bitmap lBitmap = lBitmapScaler.getScaled();

            if (thumbnailTypeImage == ThumbnailTypeImage.THUMBNAIL_MICRO_KIND) {
                return ThumbnailUtils.extractThumbnail(lBitmap, 96, 96);
            } else if (thumbnailTypeImage == ThumbnailTypeImage.THUMBNAIL_MINI_KIND) {
                return ThumbnailUtils.extractThumbnail(lBitmap, 512, 384);
            } else {
                return null;
            }
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Get all the contents based on the ContentType.
     *
     * @param contentType Type of the content.
     * @return List of {@link com.cm.contentmanager.android.api.Content} objects.
     */
    @Override
    public List<com.cm.contentmanager.android.api.Content> getAllContentsByType(ContentType contentType) {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            return convert(mContentDbAdapter.fetchContentsByType(contentType));
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Get all the contents for the given content group id.
     *
     * @param contentGroupId The contentGroupId supplied by the user.
     * @return List of {@link com.cm.contentmanager.android.api.Content} objects.
     */
    @Override
    public List<com.cm.contentmanager.android.api.Content> getAllContentsFromContentGroup(long contentGroupId) {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            return convert(mContentDbAdapter.fetchContentByContentGroupId(contentGroupId));
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Get all the contents for the given content group id and of the given type.
     *
     * @param contentGroupId  The content group id supplied by the user.
     * @param contentType     The content type to filter.
     * @return List of {@link com.cm.contentmanager.android.api.Content} objects.
     * @throws ExternalStorageNotReadyException
     *
     */
    @Override
    public List<com.cm.contentmanager.android.api.Content> getAllContentsFromContentGroupByType(long contentGroupId,
                                                                                                ContentType contentType)
            throws ExternalStorageNotReadyException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            return convert(mContentDbAdapter.fetchContentByContentGroupIdAndType(contentGroupId, contentType));
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Get all the contents for the given tag.
     *
     * @param tag The tag for which, the content list is returned.
     * @return List of {@link com.cm.contentmanager.android.api.Content} objects.
     */
    @Override
    public List<com.cm.contentmanager.android.api.Content> getAllContentsByTag(String tag) {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            return convert(mContentDbAdapter.fetchContentsByTag(tag));
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Maps database rows to public Content objects. A null list gives null, not an empty list. An
     * empty list gives an empty list, and the input order is kept.
     */
    private List<com.cm.contentmanager.android.api.Content> convert(List<Content> pContents)
            {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            if (pContents  == null) {
                return null;
            }

            List<com.cm.contentmanager.android.api.Content> lContents =
                    new ArrayList<com.cm.contentmanager.android.api.Content>();

            for (Content lContent : pContents) {
                lContents.add(convert(lContent));
            }

            return lContents;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Copies the row fields into a new public Content and attaches the creative file and Uri
     * derived from the id. A null row gives null.
     */
    private com.cm.contentmanager.android.api.Content convert(Content pContent)
            {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            if (pContent == null) {
                return null;
            }

            com.cm.contentmanager.android.api.Content lContent = new com.cm.contentmanager.android.api.Content();

            lContent.setId(pContent.getContentId());
            lContent.setApplicationId(pContent.getApplicationId());
            lContent.setContentGroupId(pContent.getContentGroupId());
            lContent.setName(pContent.getName());
            lContent.setTimeCreatedMs(pContent.getTimeCreatedMs());
            lContent.setTimeUpdatedMs(pContent.getTimeUpdatedMs());
            lContent.setType(pContent.getType());

            try {
                // The file and Uri are derived only from the id, and the file is not checked for
                // existence here. If storage is not ready, the error is logged and the content is
                // still returned without a file or Uri set.
                File lCreativeFile = new File(Utils.getStorageDirectory() + File.separator + String.valueOf(lContent.getId()));

                lContent.setFile(lCreativeFile);
                lContent.setUri(Uri.parse(lCreativeFile.getAbsolutePath()));
            } catch (ExternalStorageNotReadyException ex) {
                Logger.error(ex.getMessage(), ex);
            }

            return lContent;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Returns the creative file for a content id, or null when there is no row for the id or the
     * file check fails. No stat is saved here, since each caller records its own.
     */
    private File getCreativeFile(long pContentId) throws ExternalStorageNotReadyException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }
        if (Logger.isLogEnabled()) {
            Logger.log("Content Id is " + pContentId);
        }

        try {
            // The content must exist in the database before any file path is built from its id.
            com.cm.contentmanager.android.api.Content lContent = convert(mContentDbAdapter.fetchContent(pContentId));
            if (lContent == null) {
                if (Logger.isWarnEnabled()) {
                    Logger.warn("Content not Found for content id " + pContentId);
                }
                return null;
            }

            File lCreativeFile = new File(Utils.getStorageDirectory() + File.separator + String.valueOf(lContent.getId()));
            if (!lCreativeFile.exists() && !lCreativeFile.isFile()) {
                Logger
                        .error("Either the file does not exist or is not a File"
                                + lCreativeFile.getAbsolutePath());
                return null;
            }

            return lCreativeFile;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Picks one content of the given type at random and records a stat for it. Returns null, with
     * no stat, when there are no contents of that type.
     */
    private com.cm.contentmanager.android.api.Content getAnyContent(ContentType pContentType) throws ExternalStorageNotReadyException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            List<com.cm.contentmanager.android.api.Content> lContentList = convert(mContentDbAdapter.fetchContentsByType(pContentType));

            if (lContentList == null || lContentList.size() == 0) {
                if (Logger.isWarnEnabled()) {
                    Logger.warn("No contents found");
                }
                return null;
            }

            // Generate a random number.
            int index = new Random().nextInt(lContentList.size());
            com.cm.contentmanager.android.api.Content lContent = lContentList.get(index);

            mContentStatsHelper.saveContentStat(lContent.getId());

            return lContent;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Same as getAnyContent, but limited to one content group and type. Returns null, with no
     * stat, when nothing matches.
     */
    private com.cm.contentmanager.android.api.Content getAnyContentFromContentGroup(long pContentGroupId,
                                                                                    ContentType pContentType)
            throws ExternalStorageNotReadyException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            List<com.cm.contentmanager.android.api.Content> lContentList =
                    convert(mContentDbAdapter.fetchContentByContentGroupIdAndType(pContentGroupId, pContentType));

            if (lContentList == null || lContentList.size() == 0) {
                if (Logger.isWarnEnabled()) {
                    Logger.warn("No contents found");
                }
                return null;
            }

            // Generate a random number.
            int index = new Random().nextInt(lContentList.size());
            com.cm.contentmanager.android.api.Content lContent = lContentList.get(index);

            mContentStatsHelper.saveContentStat(lContent.getId());

            return lContent;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Picks one content of the given type at random and returns its creative file. A stat is saved
     * only when the file passes the check.
     */
    private File getAnyCreativeFile(ContentType pContentType)
            throws ExternalStorageNotReadyException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            List<com.cm.contentmanager.android.api.Content> lContentList = convert(mContentDbAdapter.fetchContentsByType(pContentType));
            if (lContentList == null || lContentList.size() == 0) {
                if (Logger.isWarnEnabled()) {
                    Logger.warn("No contents found");
                }
                return null;
            }

            // Generate a random number.
            int index = new Random().nextInt(lContentList.size());
            com.cm.contentmanager.android.api.Content lContent = lContentList.get(index);

            File lCreativeFile = new File(Utils.getStorageDirectory() + File.separator + String.valueOf(lContent.getId()));
            if (!lCreativeFile.exists() && !lCreativeFile.isFile()) {
                Logger.error("Either the file does not exist or is not a File"
                        + lCreativeFile.getAbsolutePath());
                return null;
            }

            mContentStatsHelper.saveContentStat(lContent.getId());

            return lCreativeFile;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Same as getAnyCreativeFile, but limited to one content group and type.
     */
    private File getAnyCreativeFileFromContentGroup(long pContentGroupId,
                                                    ContentType pContentType)
            throws ExternalStorageNotReadyException {
        if (Logger.isLogEnabled()) {
            Logger.log("Entering");
        }

        try {
            List<com.cm.contentmanager.android.api.Content> lContentList =
                    convert(mContentDbAdapter.fetchContentByContentGroupIdAndType(pContentGroupId, pContentType));

            if (lContentList == null || lContentList.size() == 0) {
                if (Logger.isWarnEnabled()) {
                    Logger.warn("No contents found");
                }
                return null;
            }

            // Generate a random number.
            int index = new Random().nextInt(lContentList.size());
            com.cm.contentmanager.android.api.Content lContent = lContentList.get(index);

            File lCreativeFile = new File(Utils.getStorageDirectory() + File.separator + String.valueOf(lContent.getId()));
            if (!lCreativeFile.exists() && !lCreativeFile.isFile()) {
                Logger.error("Either the file does not exist or is not a File"
                        + lCreativeFile.getAbsolutePath());
                return null;
            }

            mContentStatsHelper.saveContentStat(lContent.getId());

            return lCreativeFile;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

}
