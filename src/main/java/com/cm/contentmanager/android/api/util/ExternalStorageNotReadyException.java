/*
 * A checked exception with only a message, so callers must catch or declare it.
 */
package com.cm.contentmanager.android.api.util;

/**
 * Thrown when the external storage that holds the creatives is not mounted.
 */
public class ExternalStorageNotReadyException extends Exception {

    public ExternalStorageNotReadyException(String pMessage) {
        super(pMessage);
    }
}
