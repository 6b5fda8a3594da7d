/*
 * Holds the contents in two SQLite tables: one row per content keyed by content_id, and one
 * content_tag row per tag. Every fetch method builds a selection for the private fetch, which
 * returns rows ordered by content_id and without tags; replaceContents swaps the whole set at
 * once. Each adapter owns its own helper, which opens the file on first use, and callers close it
 * when done, as the handshake does in a finally.
 */
package com.cm.contentmanager.android.api.internal.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cm.contentmanager.android.api.ContentType;

import java.util.ArrayList;
import java.util.List;

/**
 * The contents that the last handshake listed, and their tags, in SQLite.
 */
public class ContentDbAdapter {

    private static final String DATABASE_NAME = "contentmanager_contents.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CONTENT = "content";
    private static final String TABLE_CONTENT_TAG = "content_tag";
    /**
     * fetch reads these columns by index, 0 to 6, so reordering one without the other mixes up
     * fields.
     */
    private static final String[] COLUMNS = {"content_id", "application_id", "content_group_id", "name", "type",
            "time_created_ms", "time_updated_ms"};

    private final SQLiteOpenHelper mDbHelper;

    public ContentDbAdapter(Context pContext) {
        mDbHelper = new SQLiteOpenHelper(pContext, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase pDb) {
                // With content_id as primary key, a repeated id fails insertOrThrow and rolls back
                // the whole replacement. content_tag has no key, so a tag listed twice is stored
                // twice.
                pDb.execSQL("CREATE TABLE " + TABLE_CONTENT + " (content_id INTEGER PRIMARY KEY, application_id INTEGER,"
                        + " content_group_id INTEGER, name TEXT, type TEXT, time_created_ms INTEGER, time_updated_ms INTEGER)");
                pDb.execSQL("CREATE TABLE " + TABLE_CONTENT_TAG + " (content_id INTEGER, tag TEXT)");
            }

            // Called only when DATABASE_VERSION passes the file's version; at 1, nothing calls it.
            @Override
            public void onUpgrade(SQLiteDatabase pDb, int pOldVersion, int pNewVersion) {
            }
        };
    }

    public List<Content> fetchAllContents() {
        return fetch(null);
    }

    public List<Content> fetchContentsByType(ContentType pContentType) {
        return fetch("type = ?", pContentType.name());
    }

    public List<Content> fetchContentByContentGroupId(long pContentGroupId) {
        return fetch("content_group_id = ?", String.valueOf(pContentGroupId));
    }

    public List<Content> fetchContentByContentGroupIdAndType(long pContentGroupId, ContentType pContentType) {
        return fetch("content_group_id = ? AND type = ?", String.valueOf(pContentGroupId), pContentType.name());
    }

    public List<Content> fetchContentsByTag(String pTag) {
        // A content with a matching tag comes back once even when the tag is stored twice, and an
        // unknown tag gives an empty list.
        return fetch("content_id IN (SELECT content_id FROM " + TABLE_CONTENT_TAG + " WHERE tag = ?)", pTag);
    }

    /**
     * The content of the given id, or null when there is none.
     */
    public Content fetchContent(long pContentId) {
        // content_id is the primary key, so the list holds at most one row.
        List<Content> lContents = fetch("content_id = ?", String.valueOf(pContentId));
        return lContents.isEmpty() ? null : lContents.get(0);
    }

    /**
     * Replaces all the stored contents and tags with the given ones, in one transaction.
     */
    public void replaceContents(List<Content> pContents) {
        SQLiteDatabase lDb = mDbHelper.getWritableDatabase();
        // Any throw inside the transaction skips setTransactionSuccessful, so endTransaction rolls
        // back and the previous contents stay.
        lDb.beginTransaction();
        try {
            lDb.delete(TABLE_CONTENT, null, null);
            lDb.delete(TABLE_CONTENT_TAG, null, null);
            for (Content lContent : pContents) {
                ContentValues lValues = new ContentValues();
                lValues.put("content_id", lContent.getContentId());
                lValues.put("application_id", lContent.getApplicationId());
                lValues.put("content_group_id", lContent.getContentGroupId());
                lValues.put("name", lContent.getName());
                lValues.put("type", lContent.getType().name());
                lValues.put("time_created_ms", lContent.getTimeCreatedMs());
                lValues.put("time_updated_ms", lContent.getTimeUpdatedMs());
                lDb.insertOrThrow(TABLE_CONTENT, null, lValues);
                // getTags must be non-null here; the handshake always supplies a list, possibly
                // empty.
                for (String lTag : lContent.getTags()) {
                    ContentValues lTagValues = new ContentValues();
                    lTagValues.put("content_id", lContent.getContentId());
                    lTagValues.put("tag", lTag);
                    lDb.insertOrThrow(TABLE_CONTENT_TAG, null, lTagValues);
                }
            }
            lDb.setTransactionSuccessful();
        } finally {
            lDb.endTransaction();
        }
    }

    public void close() {
        mDbHelper.close();
    }

    private List<Content> fetch(String pSelection, String... pSelectionArgs) {
        List<Content> lContents = new ArrayList<Content>();
        // A null selection takes every row, and the cursor is closed by try-with-resources. An
        // empty table gives an empty list, never null.
        try (Cursor lCursor = mDbHelper.getReadableDatabase().query(TABLE_CONTENT, COLUMNS, pSelection, pSelectionArgs,
                null, null, "content_id")) {
            while (lCursor.moveToNext()) {
                lContents.add(new Content(lCursor.getLong(0), lCursor.getLong(1), lCursor.getLong(2), lCursor.getString(3),
                        ContentType.valueOf(lCursor.getString(4)), lCursor.getLong(5), lCursor.getLong(6), null));
            }
        }
        return lContents;
    }
}
