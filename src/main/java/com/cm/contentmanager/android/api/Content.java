/*
 * Mutable bean that the public API hands to apps. Every field starts at 0 or null and is filled
 * only through its setter, and nothing checks the values; unlike the internal content, it can
 * change after creation.
 */
package com.cm.contentmanager.android.api;

import android.net.Uri;

import java.io.File;

/**
 * A content of the Content Manager, with its creative's file and Uri.
 */
public class Content {

    private long mId;
    private long mApplicationId;
    private long mContentGroupId;
    private String mName;
    /**
     * Times are kept in milliseconds.
     */
    private long mTimeCreatedMs;
    private long mTimeUpdatedMs;
    private ContentType mType;
    /**
     * Holds the creative both as a file and as a Uri; either is null until set.
     */
    private File mFile;
    private Uri mUri;

    public long getId() {
        return mId;
    }

    public void setId(long pId) {
        mId = pId;
    }

    public long getApplicationId() {
        return mApplicationId;
    }

    public void setApplicationId(long pApplicationId) {
        mApplicationId = pApplicationId;
    }

    public long getContentGroupId() {
        return mContentGroupId;
    }

    public void setContentGroupId(long pContentGroupId) {
        mContentGroupId = pContentGroupId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public long getTimeCreatedMs() {
        return mTimeCreatedMs;
    }

    public void setTimeCreatedMs(long pTimeCreatedMs) {
        mTimeCreatedMs = pTimeCreatedMs;
    }

    public long getTimeUpdatedMs() {
        return mTimeUpdatedMs;
    }

    public void setTimeUpdatedMs(long pTimeUpdatedMs) {
        mTimeUpdatedMs = pTimeUpdatedMs;
    }

    public ContentType getType() {
        return mType;
    }

    public void setType(ContentType pType) {
        mType = pType;
    }

    public File getFile() {
        return mFile;
    }

    public void setFile(File pFile) {
        mFile = pFile;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri pUri) {
        mUri = pUri;
    }
}
