/*
 * Builds the internal ContentManager and checks what its constructor leaves: both keys in shared
 * preferences, three repeating alarms that start DownloaderService, and a GCM registration posted
 * to the server and stored, so a second start posts nothing. Alarms and registration may arrive
 * after the constructor returns, so both tests poll with TestSupport.await.
 */
package com.cm.contentmanager.android.api;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.cm.contentmanager.android.api.download.DownloaderService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the constructor keeps and sets, and the GCM registration it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Context mContext;
    private SharedPreferences mSharedPreferences;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The file and key names must equal the library's own, since the test reads its
        // preferences directly.
        mSharedPreferences = mContext.getSharedPreferences("com.cm.contentmanager.android.api.SHARED_PREFERENCES",
                Context.MODE_PRIVATE);
    }

    private ContentManager start(String pClientKey) {
        return new com.cm.contentmanager.android.api.internal.content.ContentManager(mContext, pClientKey, "tracking");
    }

    @Test
    public void startKeepsTheKeysAndSetsThreeAlarms() throws Exception {
        // Read before start: Robolectric's clock stands still unless advanced, so the handshake
        // alarm must trigger exactly 2000 ms after this value.
        long lNow = SystemClock.elapsedRealtime();
        start("key");
        assertEquals("key", mSharedPreferences.getString("com.cm.contentmanager.android.api.client_key", null));
        assertEquals("tracking", mSharedPreferences.getString("com.cm.contentmanager.android.api.tracking_id", null));

        ShadowAlarmManager lAlarmManager = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        TestSupport.await(() -> lAlarmManager.getScheduledAlarms().size() == 3);
        Map<String, ShadowAlarmManager.ScheduledAlarm> lAlarms = new HashMap<String, ShadowAlarmManager.ScheduledAlarm>();
        for (ShadowAlarmManager.ScheduledAlarm lAlarm : lAlarmManager.getScheduledAlarms()) {
            // The shadow of each alarm's PendingIntent gives back the intent it wraps, and
            // isServiceIntent shows it was made to start a service.
            Intent lIntent = shadowOf(lAlarm.operation).getSavedIntent();
            assertEquals(DownloaderService.class.getName(), lIntent.getComponent().getClassName());
            assertTrue(shadowOf(lAlarm.operation).isServiceIntent());
            // All three repeat every 15 minutes, 900,000 ms.
            assertEquals(15 * 60 * 1000, lAlarm.getIntervalMs());
            // Keyed by message type, so finding all three keys shows each alarm carries its own
            // type.
            lAlarms.put(lIntent.getStringExtra("MESSAGE_TYPE"), lAlarm);
        }
        // Only the handshake's first trigger time is asserted; the stats alarms are only checked
        // to exist.
        assertEquals(lNow + 2000, lAlarms.get("handshake").getTriggerAtMs());
        assertTrue(lAlarms.containsKey("contentstats_sync"));
        assertTrue(lAlarms.containsKey("contentdownloadstats_sync"));
    }

    @Test
    public void registrationIsKeptOnceTheServerTakesIt() throws Exception {
        // The folder is empty; this test needs only the register posts, which the server keeps.
        ContentServer lServer = new ContentServer(TestSupport.PORT, mFolder.getRoot());
        lServer.start();
        try {
            // A client key no other test uses, so registrations can tell this test's posts apart.
            start("registration-key");
            // Once the id is stored, exactly one post with this key must have reached the server,
            // carrying that same id and the tracking id.
            TestSupport.await(() -> mSharedPreferences.contains("com.cm.contentmanager.android.api.registration_id"));
            List<JSONObject> lBodies = registrations(lServer);
            assertEquals(1, lBodies.size());
            JSONObject lBody = lBodies.get(0);
            assertEquals("tracking", lBody.getString("trackingId"));
            assertEquals(mSharedPreferences.getString("com.cm.contentmanager.android.api.registration_id", null),
                    lBody.getString("registrationId"));

            // A second start with an id already stored logs Already registered and posts nothing,
            // so the count stays 1.
            start("registration-key");
            TestSupport.await(() -> TestSupport.logged("Already registered"));
            assertEquals(1, registrations(lServer).size());
        } finally {
            lServer.stop();
        }
    }

    /** The registrations with this test's client key: threads of other tests may reach the server too. */
    private static List<JSONObject> registrations(ContentServer pServer) throws Exception {
        // Matches the key as a quoted JSON string in the raw body before parsing it.
        List<JSONObject> lBodies = new ArrayList<JSONObject>();
        for (String lBody : pServer.getReceived("register")) {
            if (lBody.contains("\"registration-key\"")) {
                lBodies.add(new JSONObject(lBody));
            }
        }
        return lBodies;
    }
}
