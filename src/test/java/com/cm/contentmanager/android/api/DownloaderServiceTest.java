/*
 * Drives DownloaderService with each message type its alarms send, against a local HTTP server
 * that answers the handshake with a temporary folder's contents.json and serves that folder's PNGs
 * by path. It then checks the stored contents, the downloaded creatives, the pending stats and the
 * bodies the server kept. The server binds the fixed test port, so it is started in setUp and
 * stopped in tearDown for every test.
 */
package com.cm.contentmanager.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.cm.contentmanager.android.api.download.DownloaderService;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsHelper;
import com.cm.contentmanager.android.api.internal.util.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.ContentServer;

import static org.junit.Assert.assertEquals;

/**
 * DownloaderService on the alarms' message types, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {

    /**
     * org.json accepts single-quoted strings; the urls name files/21.png and files/22.png under
     * the served folder.
     */
    private static final String CONTENTS = "{'contents':["
            + "{'id':21,'applicationId':7,'contentGroupId':5,'name':'first','type':'IMAGE','tags':['a','b'],"
            + "'timeCreatedMs':1000,'timeUpdatedMs':2000,'url':'files/21.png'},"
            + "{'id':22,'applicationId':7,'contentGroupId':6,'name':'second','type':'IMAGE','tags':['b'],"
            + "'timeCreatedMs':1000,'timeUpdatedMs':2000,'url':'files/22.png'}]}";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Context mContext;
    private ContentServer mServer;
    private ContentManager mContentManager;
    private ContentStatsHelper mContentStatsHelper;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mContext = RuntimeEnvironment.getApplication();
        Files.write(new File(mFolder.getRoot(), "contents.json").toPath(), CONTENTS.getBytes(StandardCharsets.UTF_8));
        TestSupport.writePng(new File(mFolder.getRoot(), "files/21.png"), 40, 20);
        TestSupport.writePng(new File(mFolder.getRoot(), "files/22.png"), 30, 30);
        mServer = new ContentServer(TestSupport.PORT, mFolder.getRoot());
        mServer.start();
        mContentManager = new com.cm.contentmanager.android.api.internal.content.ContentManager(mContext, "key", "tracking");
        mContentStatsHelper = ContentStatsHelper.getInstance(mContext);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * handleIntent runs the service's work on the test thread, so its effects can be asserted as
     * soon as run returns.
     */
    private void run(String pMessageType) {
        Intent lIntent = new Intent(mContext, DownloaderService.class).putExtra("MESSAGE_TYPE", pMessageType);
        Robolectric.buildIntentService(DownloaderService.class, lIntent).handleIntent();
    }

    /**
     * Counts the stored stats of one kind, those not yet synced and deleted.
     */
    private int pending(String pKind) {
        return mContentStatsHelper.getStats(pKind).size();
    }

    @Test
    public void handshakeStoresContentsAndDownloadsStaleCreatives() throws Exception {
        run("handshake");
        assertEquals(2, mContentManager.getAllContents().size());
        assertEquals("first", mContentManager.getAllContentsByTag("a").get(0).getName());
        assertEquals(40, mContentManager.getScaledImage(21, 40).getWidth());
        assertEquals(30, mContentManager.getImage(22).getHeight());
        // The first handshake downloads both creatives, one download stat each.
        assertEquals(2, pending(ContentStatsHelper.KIND_CONTENT_DOWNLOAD));

        // Unchanged contents whose files are present are not fetched again, so the count stays 2.
        run("handshake");
        assertEquals(2, pending(ContentStatsHelper.KIND_CONTENT_DOWNLOAD));
        // A file time of 1000, older than content 21's timeUpdatedMs of 2000, makes only that
        // creative stale, so one more download is counted.
        new File(Utils.getStorageDirectory(), "21").setLastModified(1000);
        run("handshake");
        assertEquals(3, pending(ContentStatsHelper.KIND_CONTENT_DOWNLOAD));
    }

    @Test
    public void statsSyncsSendTheirKindAndDeleteIt() throws Exception {
        // getVideo records a content stat for id 31 though no such content is stored, so one stat
        // of each kind is pending.
        mContentManager.getVideo(31);
        mContentStatsHelper.saveContentDownloadStat(32);

        run("contentstats_sync");
        JSONObject lBody = new JSONObject(mServer.getReceived("contentstats").get(0));
        assertEquals("key", lBody.getString("clientKey"));
        assertEquals(31, lBody.getJSONArray("stats").getJSONObject(0).getLong("contentId"));
        // A sync sends the client key and its own kind's stats, then deletes only that kind: the
        // download stat for 32 stays.
        assertEquals(0, pending(ContentStatsHelper.KIND_CONTENT));
        assertEquals(1, pending(ContentStatsHelper.KIND_CONTENT_DOWNLOAD));

        run("contentdownloadstats_sync");
        lBody = new JSONObject(mServer.getReceived("contentdownloadstats").get(0));
        assertEquals(32, lBody.getJSONArray("stats").getJSONObject(0).getLong("contentId"));
        assertEquals(0, pending(ContentStatsHelper.KIND_CONTENT_DOWNLOAD));
    }

    @Test
    public void failuresChangeNothing() throws Exception {
        run("handshake");
        // An empty list fetched while storage is removed must not replace the two stored contents.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Files.write(new File(mFolder.getRoot(), "contents.json").toPath(), "{'contents':[]}".getBytes(StandardCharsets.UTF_8));
        run("handshake");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // With the server stopped, neither a handshake nor a sync changes anything: both contents
        // stay and the two download stats from the first handshake stay pending.
        mServer.stop();
        run("handshake");
        run("contentdownloadstats_sync");
        assertEquals(2, mContentManager.getAllContents().size());
        assertEquals(2, pending(ContentStatsHelper.KIND_CONTENT_DOWNLOAD));
    }
}
