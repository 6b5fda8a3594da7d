/*
 * Robolectric tests that put three contents into the database directly and write their creatives
 * into the storage directory, named by content id, then exercise the public ContentManager through
 * its internal implementation. Creative calls also record content stats, which statIds reads back
 * to count the calls and see which ids they were for. setUp builds every fixture anew for each
 * test, so deleting files or unmounting storage in one test doesn't reach the next.
 */
package com.cm.contentmanager.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.cm.contentmanager.android.api.internal.content.ContentDbAdapter;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsHelper;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The queries, images, videos and thumbnails through ContentManager, on contents stored as the
 * handshake stores them: 11 (image, group 1, "sea"), 12 (image, group 2, "sky"), 13 (video, group 1,
 * "sea").
 */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {

    private Context mContext;
    private File mStorageDirectory;
    /**
     * Typed as the public ContentManager; the internal class of the same simple name is written
     * out in full where it is built.
     */
    private ContentManager mContentManager;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mContext = RuntimeEnvironment.getApplication();
        // Stores the rows the way the handshake does, so the queries run without a server.
        new ContentDbAdapter(mContext).replaceContents(Arrays.asList(
                row(11, 1, ContentType.IMAGE, "sea"), row(12, 2, ContentType.IMAGE, "sky"),
                row(13, 1, ContentType.VIDEO, "sea")));
        mStorageDirectory = Utils.getStorageDirectory();
        TestSupport.writePng(new File(mStorageDirectory, "11"), 200, 100);
        TestSupport.writePng(new File(mStorageDirectory, "12"), 300, 150);
        // The video creative is only four bytes, not a playable file; the video calls here need
        // only its path and its existence.
        try (FileOutputStream lOut = new FileOutputStream(new File(mStorageDirectory, "13"))) {
            lOut.write(new byte[]{0, 0, 0, 24});
        }
        // The constructor takes the client key and the tracking id, which StartUpTest shows it
        // stores.
        mContentManager = new com.cm.contentmanager.android.api.internal.content.ContentManager(mContext, "key", "tracking");
    }

    /**
     * Builds an internal content with application id 7, created at 1000 and updated at 2000, in
     * the argument order the internal constructor takes.
     */
    private static com.cm.contentmanager.android.api.internal.content.Content row(long pId, long pGroupId, ContentType pType,
                                                                                  String... pTags) {
        return new com.cm.contentmanager.android.api.internal.content.Content(pId, 7, pGroupId, "content " + pId, pType,
                1000, 2000, Arrays.asList(pTags));
    }

    /**
     * Keeps list order, so the assertions also check the order ContentManager returns.
     */
    private static List<Long> ids(List<Content> pContents) {
        List<Long> lIds = new ArrayList<Long>();
        for (Content lContent : pContents) {
            lIds.add(lContent.getId());
        }
        return lIds;
    }

    /**
     * Element 1 of each stored stat holds the content id.
     */
    private List<Long> statIds() {
        List<Long> lIds = new ArrayList<Long>();
        for (long[] lStat : ContentStatsHelper.getInstance(mContext).getStats(ContentStatsHelper.KIND_CONTENT)) {
            lIds.add(lStat[1]);
        }
        return lIds;
    }

    @Test
    public void queriesFilterByTypeGroupAndTag() {
        // All three come back in id order; the type, group and tag filters each keep only matching
        // rows, and group 1 and tag sea select the same two.
        assertEquals(Arrays.asList(11L, 12L, 13L), ids(mContentManager.getAllContents()));
        assertEquals(Arrays.asList(13L), ids(mContentManager.getAllContentsByType(ContentType.VIDEO)));
        assertEquals(Arrays.asList(11L, 13L), ids(mContentManager.getAllContentsFromContentGroup(1)));
        assertEquals(Arrays.asList(11L, 13L), ids(mContentManager.getAllContentsByTag("sea")));

        Content lContent = mContentManager.getContent(12);
        assertEquals("content 12", lContent.getName());
        assertEquals(2, lContent.getContentGroupId());
        assertEquals(ContentType.IMAGE, lContent.getType());
        assertEquals(2000, lContent.getTimeUpdatedMs());
        assertEquals(new File(mStorageDirectory, "12"), lContent.getFile());
    }

    @Test
    public void queriesGiveNothingForUnknownValues() throws Exception {
        assertEquals(Collections.emptyList(), mContentManager.getAllContentsByTag("unknown"));
        assertEquals(Collections.emptyList(), mContentManager.getAllContentsFromContentGroupByType(2, ContentType.VIDEO));
        // Id 0 and an id never stored give null rather than throwing.
        assertNull(mContentManager.getContent(0));
        assertNull(mContentManager.getContent(99));
    }

    @Test
    public void imagesAreDecodedCachedAndScaled() throws Exception {
        Bitmap lImage = mContentManager.getImage(11);
        assertEquals(200, lImage.getWidth());
        assertEquals(100, lImage.getHeight());
        // Overwriting the file with a 20x10 image doesn't change the next getImage(11): the bitmap
        // is cached per id, so the same object comes back.
        TestSupport.writePng(new File(mStorageDirectory, "11"), 20, 10);
        assertSame(lImage, mContentManager.getImage(11));

        // Scaling keeps the aspect ratio: 300x150 to width 60 gives 60x30.
        Bitmap lScaled = mContentManager.getScaledImage(12, 60);
        assertEquals(60, lScaled.getWidth());
        assertEquals(30, lScaled.getHeight());
        // Content 12 is group 2's only image, so the group calls must pick it: full width 300,
        // scaled width 40.
        assertEquals(300, mContentManager.getAnyImageFromContentGroup(2).getWidth());
        assertEquals(40, mContentManager.getAnyScaledImageFromContentGroup(2, 40).getWidth());
        assertEquals(50, mContentManager.getAnyScaledImage(50).getWidth());
        // Either image may be chosen, so only a positive width is checked.
        assertTrue(mContentManager.getAnyImage().getWidth() > 0);
        mContentManager.createThumbnail(11, ThumbnailTypeImage.THUMBNAIL_MICRO_KIND);
        // Eight stats: getImage twice, the cached call included, five other image calls and
        // createThumbnail once, each recording one.
        assertEquals(8, statIds().size());
        assertTrue(statIds().containsAll(Arrays.asList(11L, 12L)));
    }

    @Test
    public void videosGiveTheCreativesUri() throws Exception {
        String lPath = new File(mStorageDirectory, "13").getAbsolutePath();
        assertEquals(lPath, mContentManager.getVideo(13).getPath());
        assertEquals(lPath, mContentManager.getAnyVideo().getPath());
        assertEquals(lPath, mContentManager.getAnyVideoFromContentGroup(1).getPath());
        assertNull(mContentManager.getAnyVideoFromContentGroup(2));
        // Three stats for content 13, one per call that found it; the null group 2 lookup adds
        // none.
        assertEquals(Arrays.asList(13L, 13L, 13L), statIds());
    }

    @Test
    public void thumbnailsHaveTheirKindsSize() throws Exception {
        // Micro thumbnails are 96x96 even from the 200x100 image and mini ones 512x384 from a
        // 300x150 file given by path, so the kind sets the size.
        Bitmap lMicro = mContentManager.createThumbnail(11, ThumbnailTypeImage.THUMBNAIL_MICRO_KIND);
        assertEquals(Arrays.asList(96, 96), Arrays.asList(lMicro.getWidth(), lMicro.getHeight()));
        Bitmap lMini = mContentManager.createThumbnail(new File(mStorageDirectory, "12").getPath(),
                ThumbnailTypeImage.THUMBNAIL_MINI_KIND);
        assertEquals(Arrays.asList(512, 384), Arrays.asList(lMini.getWidth(), lMini.getHeight()));

        String lVideoPath = new File(mStorageDirectory, "13").getAbsolutePath();
        // Registers the video's size, duration and one frame with Robolectric's retriever shadow
        // under the file's path; the frame sits at 1,000,000 microseconds, half the 2000 ms
        // duration.
        ShadowMediaMetadataRetriever.addMetadata(lVideoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(lVideoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(lVideoPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(lVideoPath, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // Both kinds give the frame's own 64-pixel width, by id and by path.
        assertEquals(64, mContentManager.createThumbnail(13, ThumbnailTypeVideo.THUMBNAIL_MICRO_KIND).getWidth());
        assertEquals(64, mContentManager.createThumbnail(lVideoPath, ThumbnailTypeVideo.THUMBNAIL_MINI_KIND).getWidth());
    }

    @Test
    public void creativesOfUnknownOrMissingContentsAreNull() throws Exception {
        assertNull(mContentManager.getImage(0));
        assertNull(mContentManager.getAnyImageFromContentGroup(0));
        assertNull(mContentManager.getScaledImage(99, 10));
        // With the files gone, known ids give null rather than throwing, and group 2 has no
        // readable image left.
        new File(mStorageDirectory, "12").delete();
        new File(mStorageDirectory, "13").delete();
        assertNull(mContentManager.getScaledImage(12, 10));
        assertNull(mContentManager.getAnyScaledImageFromContentGroup(2, 10));
        assertNull(mContentManager.getVideo(13));
    }

    @Test
    public void creativesNeedMountedStorage() {
        // Unmounted storage throws even for content 13, whose file exists, instead of giving null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertThrows(ExternalStorageNotReadyException.class, () -> mContentManager.getVideo(13));
        assertThrows(ExternalStorageNotReadyException.class, () -> mContentManager.getAnyScaledImage(10));
    }
}
