/*
 * Starts a session with no config on disk and checks that the session id is stored and that the
 * session, app and device rows are written. It also checks that the default config is saved to
 * config.cfg with an 1800 s inactive time and a chunks path for this app. It ends by waiting for
 * the config request that carries the app id as its query.
 */
package com.ixtelin.androidsdk.core;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ixtelin.androidsdk.core.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startStoresTheSessionAndTheDefaultConfig() throws Exception {
        Backend backend = backend();
        String sessionId = start("app-start");

        assertTrue(sdk().getSharedPreferenceManager().getSessionIds().contains(sessionId));
        // The rows are written off the test thread, so each one is awaited.
        await("the session row", () -> sessionId.equals(sessionInfo(sessionId).optString("session_id")));
        assertEquals("normal", sessionInfo(sessionId).optString("launch_type"));
        await("the app row", () -> app().getPackageName().equals(basicInfo(sessionId, "app_info_tbl").optString("bundle_id")));
        JSONObject device = basicInfo(sessionId, "device_info_tbl");
        assertEquals(sdk().getDeviceID(), device.optString("id"));
        assertEquals("android", device.optString("platform"));

        File saved = new File(app().getNoBackupFilesDir(), "config.cfg");
        await("the config on disk", saved::exists);
        JSONObject config = new JSONObject(new String(Files.readAllBytes(saved.toPath())));
        assertEquals(1800, config.getInt("max_inactive_session_time"));
        // The default chunks path carries the app id as its appId query.
        assertEquals("/v2/api/chunks?appId=app-start", config.getJSONObject("service_paths").getString("chunks_path"));
        await("the config request", () -> !backend.received("/v2/api/config?appId=app-start").isEmpty());
    }
}
