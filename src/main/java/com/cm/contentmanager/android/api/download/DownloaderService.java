/*
 * Runs each alarm intent. onHandleIntent builds a body from the client key and tracking id kept in
 * shared preferences, reads the server URL from the manifest, and dispatches on MESSAGE_TYPE.
 * handshake turns the server's list into stored contents and then fetches stale creatives;
 * syncStats posts one kind of pending stat and deletes what was sent. Every exception is logged
 * and dropped, so a failed run leaves its data for the next alarm.
 */
package com.cm.contentmanager.android.api.download;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cm.contentmanager.android.api.ContentType;
import com.cm.contentmanager.android.api.internal.content.Content;
import com.cm.contentmanager.android.api.internal.content.ContentDbAdapter;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsHelper;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the work of ContentManager's alarms, by their MESSAGE_TYPE: "handshake" fetches the list of
 * contents and downloads their creatives, "contentstats_sync" and "contentdownloadstats_sync" send
 * the pending stats of their kind to the server.
 */
public class DownloaderService extends IntentService {

    public DownloaderService() {
        super("DownloaderService");
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {
        // A null intent gives a null type, which falls through to the unknown branch.
        String lMessageType = pIntent == null ? null : pIntent.getStringExtra("MESSAGE_TYPE");
        Logger.flog("Message type %s", lMessageType);

        try {
            SharedPreferences lSharedPreferences = getSharedPreferences(Utils.SHARED_PREFERENCES, MODE_PRIVATE);
            JSONObject lBody = new JSONObject();
            // A key not yet stored reads as null, and put with a null value leaves that field out
            // of the body.
            lBody.put("clientKey", lSharedPreferences.getString(Utils.PREFERENCE_CLIENT_KEY, null));
            lBody.put("trackingId", lSharedPreferences.getString(Utils.PREFERENCE_TRACKING_ID, null));
            // Paths are appended straight to this URL, so it must end with "/" to give
            // ".../handshake".
            String lServerUrl = Utils.getMetaData(this, Utils.META_DATA_SERVER_URL);

            if ("handshake".equals(lMessageType)) {
                handshake(lServerUrl, lBody);
            } else if ("contentstats_sync".equals(lMessageType)) {
                syncStats(lServerUrl + "contentstats", lBody, ContentStatsHelper.KIND_CONTENT);
            } else if ("contentdownloadstats_sync".equals(lMessageType)) {
                syncStats(lServerUrl + "contentdownloadstats", lBody, ContentStatsHelper.KIND_CONTENT_DOWNLOAD);
            } else {
                Logger.warn("Unknown message type " + lMessageType);
            }
        } catch (Exception e) {
            Logger.error(lMessageType + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Stores the contents that the server lists, then downloads each creative that is missing or
     * older than its content, and saves a download stat for each.
     */
    private void handshake(String pServerUrl, JSONObject pBody) throws Exception {
        JSONArray lJsonContents = new JSONObject(Utils.postJson(pServerUrl + "handshake", pBody)).getJSONArray("contents");
        File lStorageDirectory = Utils.getStorageDirectory();

        List<Content> lContents = new ArrayList<Content>();
        for (int i = 0; i < lJsonContents.length(); i++) {
            JSONObject lJson = lJsonContents.getJSONObject(i);
            // Tags are optional; an absent array gives an empty list, which replaceContents needs
            // because it loops over the tags.
            JSONArray lJsonTags = lJson.optJSONArray("tags");
            List<String> lTags = new ArrayList<String>();
            for (int j = 0; lJsonTags != null && j < lJsonTags.length(); j++) {
                lTags.add(lJsonTags.getString(j));
            }
            // A missing field, or a type not spelled IMAGE or VIDEO, throws and aborts the whole
            // handshake, leaving the stored contents as they were.
            lContents.add(new Content(lJson.getLong("id"), lJson.getLong("applicationId"), lJson.getLong("contentGroupId"),
                    lJson.getString("name"), ContentType.valueOf(lJson.getString("type")), lJson.getLong("timeCreatedMs"),
                    lJson.getLong("timeUpdatedMs"), lTags));
        }

        ContentDbAdapter lContentDbAdapter = new ContentDbAdapter(this);
        try {
            // Contents are replaced before any download, so queries see the new list even when
            // downloads fail.
            lContentDbAdapter.replaceContents(lContents);
        } finally {
            lContentDbAdapter.close();
        }

        ContentStatsHelper lContentStatsHelper = ContentStatsHelper.getInstance(this);
        for (int i = 0; i < lContents.size(); i++) {
            Content lContent = lContents.get(i);
            File lCreativeFile = new File(lStorageDirectory, String.valueOf(lContent.getContentId()));
            // A creative is kept when its file's modification time is at or past timeUpdatedMs. A
            // file written at 1000 stays for a content updated at 900, and is fetched again for
            // one updated at 1100.
            if (lCreativeFile.isFile() && lCreativeFile.lastModified() >= lContent.getTimeUpdatedMs()) {
                continue;
            }
            try {
                // Index i of the JSON array matches lContents because both were filled in the same
                // order; "url" is relative to the server URL.
                Utils.download(pServerUrl + lJsonContents.getJSONObject(i).getString("url"), lCreativeFile);
                lContentStatsHelper.saveContentDownloadStat(lContent.getContentId());
            } catch (Exception e) {
                Logger.error("Download of content " + lContent.getContentId() + " failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Posts the pending stats of the kind, and deletes them once the server has taken them.
     */
    private void syncStats(String pUrl, JSONObject pBody, String pKind) throws Exception {
        ContentStatsHelper lContentStatsHelper = ContentStatsHelper.getInstance(this);
        List<long[]> lStats = lContentStatsHelper.getStats(pKind);
        if (lStats.isEmpty()) {
            return;
        }

        JSONArray lJsonStats = new JSONArray();
        for (long[] lStat : lStats) {
            // Only the content id and time are sent; the row id stays local.
            lJsonStats.put(new JSONObject().put("contentId", lStat[1]).put("timeMs", lStat[2]));
        }
        pBody.put("stats", lJsonStats);
        // A non-200 answer throws here, so nothing is deleted and the stats are sent again next
        // time.
        Utils.postJson(pUrl, pBody);

        // Deletes up to the last row id sent: for ids 4, 5 and 7, every row of the kind at or
        // below 7 goes. A stat saved in the meantime gets a larger id and waits.
        lContentStatsHelper.deleteStats(pKind, lStats.get(lStats.size() - 1)[0]);
    }
}
