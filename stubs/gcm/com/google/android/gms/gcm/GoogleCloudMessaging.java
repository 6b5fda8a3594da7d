/*
 * STAND-IN for Google's GCM client library, which no package registry here serves. It is not
 * Google's code: it keeps only the two calls that GcmManager makes, and register() makes up a new
 * registration id locally instead of asking Google's servers for one.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context pContext) {
        return new GoogleCloudMessaging();
    }

    /**
     * A new registration id for the given sender ids.
     */
    public String register(String... pSenderIds) throws IOException {
        // Never throws, unlike GCM's register, which throws IOException when its service is
        // unavailable.
        return "stand-in-" + UUID.randomUUID();
    }
}
