/*
 * One SQLite table holds both kinds of stat, told apart by the kind column. saveContentStat and
 * saveContentDownloadStat add a row stamped with the current time. DownloaderService reads one
 * kind with getStats, posts it, then calls deleteStats with the last row id it sent. getInstance
 * shares one helper per application context.
 */
package com.cm.contentmanager.android.api.internal.contentstats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the stats that wait to be sent to the server: a content stat each time a content's creative
 * is handed out, and a content download stat each time a creative is downloaded.
 */
public class ContentStatsHelper extends SQLiteOpenHelper {

    public static final String KIND_CONTENT = "content";
    public static final String KIND_CONTENT_DOWNLOAD = "content_download";

    private static final String DATABASE_NAME = "contentmanager_contentstats.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CONTENT_STAT = "content_stat";

    /**
     * Shared across the process and guarded by the lock of getInstance.
     */
    private static ContentStatsHelper sInstance;

    private final Context mContext;

    private ContentStatsHelper(Context pContext) {
        super(pContext, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = pContext;
    }

    /**
     * The helper of the given context's application.
     */
    public static synchronized ContentStatsHelper getInstance(Context pContext) {
        Context lApplicationContext = pContext.getApplicationContext();
        // Any context maps to its application context, so all callers in one app share one helper;
        // a different application context replaces it.
        if (sInstance == null || sInstance.mContext != lApplicationContext) {
            sInstance = new ContentStatsHelper(lApplicationContext);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase pDb) {
        // AUTOINCREMENT never reuses ids, so a row saved after getStats always has a larger id
        // than any row getStats returned; deleteStats relies on this.
        pDb.execSQL("CREATE TABLE " + TABLE_CONTENT_STAT
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, content_id INTEGER, time_ms INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase pDb, int pOldVersion, int pNewVersion) {
    }

    public void saveContentStat(long pContentId) {
        save(KIND_CONTENT, pContentId);
    }

    public void saveContentDownloadStat(long pContentId) {
        save(KIND_CONTENT_DOWNLOAD, pContentId);
    }

    /**
     * The pending stats of the given kind, oldest first, each as {row id, content id, time in ms}.
     */
    public List<long[]> getStats(String pKind) {
        List<long[]> lStats = new ArrayList<long[]>();
        // Ordered by _id ascending, which is also the order of saving.
        try (Cursor lCursor = getReadableDatabase().query(TABLE_CONTENT_STAT, new String[]{"_id", "content_id", "time_ms"},
                "kind = ?", new String[]{pKind}, null, null, "_id")) {
            while (lCursor.moveToNext()) {
                lStats.add(new long[]{lCursor.getLong(0), lCursor.getLong(1), lCursor.getLong(2)});
            }
        }
        return lStats;
    }

    /**
     * Deletes the stats of the given kind up to the given row id, the ones that were sent.
     */
    public void deleteStats(String pKind, long pLastId) {
        // Only rows of this kind are deleted; the other kind's ids interleave with these and are
        // left untouched.
        getWritableDatabase().delete(TABLE_CONTENT_STAT, "kind = ? AND _id <= ?",
                new String[]{pKind, String.valueOf(pLastId)});
    }

    private void save(String pKind, long pContentId) {
        ContentValues lValues = new ContentValues();
        lValues.put("kind", pKind);
        lValues.put("content_id", pContentId);
        // Records the wall-clock time of the save, not of the send.
        lValues.put("time_ms", System.currentTimeMillis());
        getWritableDatabase().insertOrThrow(TABLE_CONTENT_STAT, null, lValues);
    }
}
