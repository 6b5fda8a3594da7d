/*
 * Helpers shared by the Robolectric tests: await polls a condition for up to ten seconds, logged
 * searches the library's captured log lines, and writePng writes blank PNGs of a given size, used
 * as stored creatives and as files the local server serves.
 */
package com.cm.contentmanager.android.api;

import android.graphics.Bitmap;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: waiting for the library's background threads, and writing PNG creatives.
 */
final class TestSupport {

    /** The port of the manifest's SERVER_URL. */
    static final int PORT = 8099;

    private TestSupport() {
    }

    static void await(BooleanSupplier pCondition) throws InterruptedException {
        // Checks the condition before each 20 ms sleep and throws AssertionError once ten seconds
        // pass with it still false.
        long lEnd = System.currentTimeMillis() + 10000;
        while (!pCondition.getAsBoolean()) {
            if (System.currentTimeMillis() > lEnd) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Whether the library has logged a message that starts with the given text. */
    static boolean logged(String pMessage) {
        // Reads Robolectric's captured lines under the tag Logger uses, so a changed tag would
        // make this always false.
        return ShadowLog.getLogsForTag("ContentManager").stream().anyMatch(pLog -> pLog.msg.startsWith(pMessage));
    }

    static void writePng(File pFile, int pWidth, int pHeight) throws IOException {
        // Creates missing parent folders, such as files under the served root.
        pFile.getParentFile().mkdirs();
        try (OutputStream lOut = new FileOutputStream(pFile)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            Bitmap.createBitmap(pWidth, pHeight, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, lOut);
        }
    }
}
