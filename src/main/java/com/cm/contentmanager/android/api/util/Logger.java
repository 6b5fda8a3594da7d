/*
 * Static wrappers over android.util.Log that fix the tag; the log methods never consult the
 * isLogEnabled or isWarnEnabled checks themselves and write whatever the platform level lets
 * through.
 */
package com.cm.contentmanager.android.api.util;

import android.util.Log;

/**
 * The library's logging, to android.util.Log under one tag.
 */
public final class Logger {

    private static final String TAG = "ContentManager";

    private Logger() {
    }

    public static boolean isLogEnabled() {
        // Android's default level for a tag is INFO, so this is false unless the tag's level is
        // lowered.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static boolean isWarnEnabled() {
        return Log.isLoggable(TAG, Log.WARN);
    }

    public static void log(String pMessage) {
        // String.valueOf writes a null message as the text null.
        Log.d(TAG, String.valueOf(pMessage));
    }

    /**
     * Logs the message made by String.format from the format and its arguments.
     */
    public static void flog(String pFormat, Object... pArgs) {
        Log.d(TAG, String.format(pFormat, pArgs));
    }

    public static void warn(String pMessage) {
        Log.w(TAG, String.valueOf(pMessage));
    }

    public static void error(String pMessage) {
        Log.e(TAG, String.valueOf(pMessage));
    }

    public static void error(String pMessage, Throwable pThrowable) {
        Log.e(TAG, String.valueOf(pMessage), pThrowable);
    }
}
