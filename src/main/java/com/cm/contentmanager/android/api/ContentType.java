/*
 * Creative kinds, whose names match the server's and the database's spellings exactly.
 */
package com.cm.contentmanager.android.api;

/**
 * Type of a content's creative.
 */
public enum ContentType {
    IMAGE, VIDEO
}
