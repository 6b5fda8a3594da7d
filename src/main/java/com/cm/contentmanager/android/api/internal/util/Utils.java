/*
 * Static helpers with no state beyond constants. getStorageDirectory checks that external storage
 * is mounted before naming the creatives' folder, and getMetaData reads the manifest's application
 * meta-data. postJson and download share open, which sets 30 s timeouts, and read, which rejects
 * any answer but 200 and copies the body.
 */
package com.cm.contentmanager.android.api.internal.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Helpers shared by the library: the creatives' folder, the manifest's settings and the server's
 * HTTP calls.
 */
public final class Utils {

    /**
     * The first constant names the preferences file, the next three are keys in it, and the last
     * two are manifest meta-data names.
     */
    public static final String SHARED_PREFERENCES = "com.cm.contentmanager.android.api.SHARED_PREFERENCES";
    public static final String PREFERENCE_TRACKING_ID = "com.cm.contentmanager.android.api.tracking_id";
    public static final String PREFERENCE_CLIENT_KEY = "com.cm.contentmanager.android.api.client_key";
    public static final String PREFERENCE_REGISTRATION_ID = "com.cm.contentmanager.android.api.registration_id";
    public static final String META_DATA_SERVER_URL = "com.cm.contentmanager.android.api.SERVER_URL";
    public static final String META_DATA_GCM_SENDER_ID = "com.cm.contentmanager.android.api.GCM_SENDER_ID";

    /**
     * 30000 ms, or 30 s, for both connecting and each read.
     */
    private static final int TIMEOUT_MS = 30000;

    private Utils() {
    }

    /**
     * The folder on external storage that holds the creatives, made when missing.
     */
    public static File getStorageDirectory() throws ExternalStorageNotReadyException {
        // Storage that is not mounted throws before any file work.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new ExternalStorageNotReadyException("External storage is not mounted");
        }
        File lDirectory = new File(Environment.getExternalStorageDirectory(), "com.cm.contentmanager.android.api");
        // An existing folder is used as is; mkdirs is tried only when the folder is missing.
        if (!lDirectory.isDirectory() && !lDirectory.mkdirs()) {
            throw new ExternalStorageNotReadyException("Cannot make " + lDirectory);
        }
        return lDirectory;
    }

    /**
     * The value of the application's manifest meta-data of the given name, or null when it has none.
     */
    public static String getMetaData(Context pContext, String pName) throws PackageManager.NameNotFoundException {
        Object lValue = pContext.getPackageManager()
                .getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA).metaData.get(pName);
        // String.valueOf turns a number stored as meta-data into its text.
        return lValue == null ? null : String.valueOf(lValue);
    }

    /**
     * Posts the JSON body to the URL and returns the answer's body.
     *
     * @throws IOException when the server cannot be reached or answers other than 200.
     */
    public static String postJson(String pUrl, JSONObject pBody) throws IOException {
        HttpURLConnection lConnection = open(pUrl);
        try {
            // Output must be enabled before getOutputStream.
            lConnection.setDoOutput(true);
            lConnection.setRequestMethod("POST");
            lConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body's stream is closed before read, which sends the request and waits for the
            // answer.
            try (OutputStream lOut = lConnection.getOutputStream()) {
                lOut.write(pBody.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream lBody = new ByteArrayOutputStream();
            read(lConnection, lBody);
            // Decoded as UTF-8 whatever charset the answer names.
            return lBody.toString("UTF-8");
        } finally {
            lConnection.disconnect();
        }
    }

    /**
     * Downloads the URL into the file. The file is replaced only once the whole body has arrived.
     */
    public static void download(String pUrl, File pFile) throws IOException {
        // The part file sits beside the target; for example, a creative named "3" is first written
        // as "3.part".
        File lPart = new File(pFile.getPath() + ".part");
        HttpURLConnection lConnection = open(pUrl);
        try (OutputStream lOut = new FileOutputStream(lPart)) {
            read(lConnection, lOut);
        } finally {
            lConnection.disconnect();
        }
        // Renaming only after the body is copied keeps a half-written file out of the target name.
        // If the rename fails, the part is deleted and the error reaches the caller.
        if (!lPart.renameTo(pFile)) {
            lPart.delete();
            throw new IOException("Cannot write " + pFile);
        }
    }

    private static HttpURLConnection open(String pUrl) throws IOException {
        HttpURLConnection lConnection = (HttpURLConnection) new URL(pUrl).openConnection();
        lConnection.setConnectTimeout(TIMEOUT_MS);
        lConnection.setReadTimeout(TIMEOUT_MS);
        return lConnection;
    }

    /**
     * Checks that the server answered 200, then copies the answer's body.
     */
    private static void read(HttpURLConnection pConnection, OutputStream pOut) throws IOException {
        // Any other code, 201 or 204 included, is an error; getResponseCode also waits for the
        // answer.
        if (pConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(pConnection.getURL() + " answered " + pConnection.getResponseCode());
        }
        try (InputStream lIn = pConnection.getInputStream()) {
            // Copies in 8192-byte chunks until read returns -1 at end of stream.
            byte[] lBuffer = new byte[8192];
            int lRead;
            while ((lRead = lIn.read(lBuffer)) != -1) {
                pOut.write(lBuffer, 0, lRead);
            }
        }
    }
}
