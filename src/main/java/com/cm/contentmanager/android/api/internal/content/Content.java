/*
 * Immutable value that carries one content from the handshake parser into ContentDbAdapter and
 * back out to its readers; every field is fixed in the constructor.
 */
package com.cm.contentmanager.android.api.internal.content;

import com.cm.contentmanager.android.api.ContentType;

import java.util.List;

/**
 * A content as the database stores it. Its tags are set on the rows that the handshake stores;
 * rows read back from the database carry none.
 */
public class Content {

    /**
     * Also names the creative's file in the storage directory.
     */
    private final long mContentId;
    private final long mApplicationId;
    private final long mContentGroupId;
    private final String mName;
    private final ContentType mType;
    private final long mTimeCreatedMs;
    /**
     * Compared with that file's modification time to decide whether to download the creative
     * again.
     */
    private final long mTimeUpdatedMs;
    /**
     * Kept as given, not copied, so changes to the caller's list show through.
     */
    private final List<String> mTags;

    public Content(long pContentId, long pApplicationId, long pContentGroupId, String pName, ContentType pType,
                   long pTimeCreatedMs, long pTimeUpdatedMs, List<String> pTags) {
        mContentId = pContentId;
        mApplicationId = pApplicationId;
        mContentGroupId = pContentGroupId;
        mName = pName;
        mType = pType;
        mTimeCreatedMs = pTimeCreatedMs;
        mTimeUpdatedMs = pTimeUpdatedMs;
        mTags = pTags;
    }

    public long getContentId() {
        return mContentId;
    }

    public long getApplicationId() {
        return mApplicationId;
    }

    public long getContentGroupId() {
        return mContentGroupId;
    }

    public String getName() {
        return mName;
    }

    public ContentType getType() {
        return mType;
    }

    public long getTimeCreatedMs() {
        return mTimeCreatedMs;
    }

    public long getTimeUpdatedMs() {
        return mTimeUpdatedMs;
    }

    public List<String> getTags() {
        return mTags;
    }
}
