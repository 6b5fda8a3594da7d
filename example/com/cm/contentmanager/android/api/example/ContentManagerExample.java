/*
 * Drives the library end to end in one Robolectric test. It starts ContentServer on the port of
 * the manifest's server URL, builds a ContentManager, waits for registration and alarms, then
 * fires the alarms' intents by hand. The handshake intent runs first, so the queries and the
 * image, video and thumbnail calls that follow find stored contents and downloaded files. The two
 * stats intents run last and send what those calls and the downloads recorded. print reduces each
 * result to one line, and the server is stopped in finally whatever fails.
 */
package com.cm.contentmanager.android.api.example;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import com.cm.contentmanager.android.api.Content;
import com.cm.contentmanager.android.api.ContentManager;
import com.cm.contentmanager.android.api.ContentType;
import com.cm.contentmanager.android.api.ThumbnailTypeImage;
import com.cm.contentmanager.android.api.ThumbnailTypeVideo;
import com.cm.contentmanager.android.api.download.DownloaderService;
import com.cm.contentmanager.android.api.internal.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library used as an app would use it, under Robolectric, which plays the device; the server
 * stand-in serves example/server and prints each register and stats body it receives.
 * Run with: mvn -B test -Dtest=ContentManagerExample
 */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerExample {

    @Test
    public void run() throws Exception {
        // Storage must be mounted before anything touches the creatives' folder, because
        // Utils.getStorageDirectory throws otherwise.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context lContext = RuntimeEnvironment.getApplication();
        // The server listens on the port of the same manifest URL the library posts to;
        // Uri.getPort gives -1 when the URL names none.
        int lPort = Uri.parse(Utils.getMetaData(lContext, Utils.META_DATA_SERVER_URL)).getPort();
        ContentServer lServer = new ContentServer(lPort, new File("example/server"));
        lServer.start();
        try {
            ContentManager lContentManager =
                    new com.cm.contentmanager.android.api.internal.content.ContentManager(lContext, "example-client-key", "example-tracking-id");

            SharedPreferences lSharedPreferences = lContext.getSharedPreferences(Utils.SHARED_PREFERENCES, Context.MODE_PRIVATE);
            ShadowAlarmManager lAlarmManager = shadowOf((AlarmManager) lContext.getSystemService(Context.ALARM_SERVICE));
            // Polls every 20 ms until three alarms are scheduled and a registration id is stored,
            // giving up after 500 rounds, about 10 s, and going on with whatever is there.
            for (int i = 0; i < 500 && (lAlarmManager.getScheduledAlarms().size() < 3
                    || !lSharedPreferences.contains(Utils.PREFERENCE_REGISTRATION_ID)); i++) {
                Thread.sleep(20);
            }
            print("registration id", lSharedPreferences.getString(Utils.PREFERENCE_REGISTRATION_ID, null));
            Map<String, Intent> lAlarmIntents = new HashMap<String, Intent>();
            for (ShadowAlarmManager.ScheduledAlarm lAlarm : lAlarmManager.getScheduledAlarms()) {
                Intent lIntent = shadowOf(lAlarm.operation).getSavedIntent();
                // Alarms are keyed by their MESSAGE_TYPE, so a type seen twice keeps the later
                // intent.
                lAlarmIntents.put(lIntent.getStringExtra("MESSAGE_TYPE"), lIntent);
            }
            print("alarms", lAlarmIntents.keySet());

            // handleIntent runs the service's work on this thread, so the contents and files are
            // in place when it returns.
            Robolectric.buildIntentService(DownloaderService.class, lAlarmIntents.get("handshake")).handleIntent();

            print("getAllContents()", lContentManager.getAllContents());
            print("getAllContentsByType(VIDEO)", lContentManager.getAllContentsByType(ContentType.VIDEO));
            print("getAllContentsFromContentGroup(10)", lContentManager.getAllContentsFromContentGroup(10));
            print("getAllContentsFromContentGroupByType(10, IMAGE)",
                    lContentManager.getAllContentsFromContentGroupByType(10, ContentType.IMAGE));
            print("getAllContentsByTag(\"banner\")", lContentManager.getAllContentsByTag("banner"));
            print("getAllContentsByTag(\"unknown\")", lContentManager.getAllContentsByTag("unknown"));
            print("getContent(2)", lContentManager.getContent(2));
            print("getContent(0)", lContentManager.getContent(0));

            print("getImage(1)", lContentManager.getImage(1));
            print("getScaledImage(1, 320)", lContentManager.getScaledImage(1, 320));
            print("getAnyImage()", lContentManager.getAnyImage());
            print("getAnyScaledImage(100)", lContentManager.getAnyScaledImage(100));
            print("getAnyImageFromContentGroup(20)", lContentManager.getAnyImageFromContentGroup(20));
            print("getAnyScaledImageFromContentGroup(20, 64)", lContentManager.getAnyScaledImageFromContentGroup(20, 64));

            print("getVideo(3)", lContentManager.getVideo(3));
            print("getAnyVideo()", lContentManager.getAnyVideo());
            print("getAnyVideoFromContentGroup(10)", lContentManager.getAnyVideoFromContentGroup(10));

            // The device's media retriever reads the video: here it is told the clip's size, length and middle frame.
            String lVideoPath = new File(Utils.getStorageDirectory(), "3").getAbsolutePath();
            // These are set before the video createThumbnail calls, because the shadow answers
            // only for paths it has data for.
            ShadowMediaMetadataRetriever.addMetadata(lVideoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
            ShadowMediaMetadataRetriever.addMetadata(lVideoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
            ShadowMediaMetadataRetriever.addMetadata(lVideoPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
            // 2000000 µs is 2 s, half of the 4000 ms length.
            ShadowMediaMetadataRetriever.addFrame(lVideoPath, 2000000, Bitmap.createBitmap(64, 48, Bitmap.Config.RGB_565));

            print("createThumbnail(1, THUMBNAIL_MICRO_KIND)", lContentManager.createThumbnail(1, ThumbnailTypeImage.THUMBNAIL_MICRO_KIND));
            // The path is relative to the working directory and names a server file directly, not
            // a downloaded creative.
            print("createThumbnail(\"example/server/files/2.png\", THUMBNAIL_MINI_KIND)",
                    lContentManager.createThumbnail("example/server/files/2.png", ThumbnailTypeImage.THUMBNAIL_MINI_KIND));
            print("createThumbnail(3, THUMBNAIL_MINI_KIND)", lContentManager.createThumbnail(3, ThumbnailTypeVideo.THUMBNAIL_MINI_KIND));
            print("createThumbnail(\"" + lVideoPath + "\", THUMBNAIL_MICRO_KIND)",
                    lContentManager.createThumbnail(lVideoPath, ThumbnailTypeVideo.THUMBNAIL_MICRO_KIND));

            // Stats are sent last, after the calls above and the handshake's downloads have saved
            // theirs; the server prints each body.
            Robolectric.buildIntentService(DownloaderService.class, lAlarmIntents.get("contentstats_sync")).handleIntent();
            Robolectric.buildIntentService(DownloaderService.class, lAlarmIntents.get("contentdownloadstats_sync")).handleIntent();
        } finally {
            // Stopped in finally so the port is freed even when a call throws.
            lServer.stop();
        }
    }

    /**
     * Writes one line per call: a bitmap as its size, a content as its id, name, type, group and
     * Uri, and a non-empty list of contents as its count and ids. Anything else, an empty list
     * included, goes through String.valueOf, so null shows as "null".
     */
    private static void print(String pCall, Object pResult) {
        String lText = String.valueOf(pResult);
        if (pResult instanceof Bitmap) {
            lText = "bitmap " + ((Bitmap) pResult).getWidth() + "x" + ((Bitmap) pResult).getHeight();
        } else if (pResult instanceof Content) {
            Content lContent = (Content) pResult;
            lText = "#" + lContent.getId() + " " + lContent.getName() + " (" + lContent.getType() + ", group "
                    + lContent.getContentGroupId() + ", " + lContent.getUri() + ")";
        } else if (pResult instanceof List && !((List<?>) pResult).isEmpty() && ((List<?>) pResult).get(0) instanceof Content) {
            StringBuilder lBuilder = new StringBuilder(((List<?>) pResult).size() + " contents:");
            for (Object lContent : (List<?>) pResult) {
                lBuilder.append(" #").append(((Content) lContent).getId()).append(' ').append(((Content) lContent).getName()).append(';');
            }
            lText = lBuilder.toString();
        }
        System.out.println(pCall + " -> " + lText);
    }
}
