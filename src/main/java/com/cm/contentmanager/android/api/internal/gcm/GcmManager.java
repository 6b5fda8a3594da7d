/*
 * asyncRegister starts a thread that first checks for a kept id. If none is kept, or pForce is
 * set, it asks GCM for a registration id with the manifest's sender id and posts it to the
 * server's register path with the client key and tracking id. Only after that does it store the id
 * in shared preferences, so callers return at once and learn of success only when that key
 * appears.
 */
package com.cm.contentmanager.android.api.internal.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

/**
 * Registers this device with GCM and hands the registration id to the Content Manager server.
 */
public class GcmManager {

    private final Context mContext;
    private final String mClientKey;
    private final String mTrackingId;

    public GcmManager(Context pContext, String pClientKey, String pTrackingId) {
        mContext = pContext;
        mClientKey = pClientKey;
        mTrackingId = pTrackingId;
    }

    /**
     * Registers on a background thread, unless a registration id is kept and pForce is false. The id
     * is kept once the server has taken it; on failure nothing is kept, and the next call tries again.
     */
    public void asyncRegister(final boolean pForce) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences lSharedPreferences = mContext.getSharedPreferences(Utils.SHARED_PREFERENCES, Context.MODE_PRIVATE);
                    if (!pForce && lSharedPreferences.getString(Utils.PREFERENCE_REGISTRATION_ID, null) != null) {
                        Logger.log("Already registered");
                        return;
                    }

                    // register blocks on the network, which is why this runs on its own thread.
                    String lRegistrationId = GoogleCloudMessaging.getInstance(mContext)
                            .register(Utils.getMetaData(mContext, Utils.META_DATA_GCM_SENDER_ID));

                    JSONObject lBody = new JSONObject();
                    lBody.put("clientKey", mClientKey);
                    lBody.put("trackingId", mTrackingId);
                    lBody.put("registrationId", lRegistrationId);
                    // postJson throws on a non-200 answer, so the id is not stored and the next
                    // call registers again.
                    Utils.postJson(Utils.getMetaData(mContext, Utils.META_DATA_SERVER_URL) + "register", lBody);

                    lSharedPreferences.edit().putString(Utils.PREFERENCE_REGISTRATION_ID, lRegistrationId).commit();
                    Logger.flog("Registered with id %s", lRegistrationId);
                } catch (Throwable t) {
                    Logger.error("GCM registration failed: " + t.getMessage(), t);
                }
            }
        }).start();
    }
}
