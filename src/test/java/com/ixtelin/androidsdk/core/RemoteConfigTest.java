/*
 * Serves a config from the backend and checks that a valid one is saved to config.cfg. Its
 * responding_time becomes the first run time stored in app_info and in shared preferences. A
 * second config lacking Modules is fetched but not saved, so archive_period stays 77.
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
public class RemoteConfigTest {

    /**
     * Reads archive_period from config.cfg in the no-backup directory; -1 means the file is absent
     * or cannot be read, and optInt gives 0 when the key is missing.
     */
    private static int savedArchivePeriod() {
        try {
            File file = new File(app().getNoBackupFilesDir(), "config.cfg");
            return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()))).optInt("archive_period") : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void aValidFetchedConfigIsSavedAndGivesTheFirstRunTime() throws Exception {
        Backend backend = backend();
        // Taken just before the config is served, so the stored first run time can be bounded by
        // it.
        long respondingTime = System.currentTimeMillis();
        backend.config = new JSONObject("{\"Monitoring\":{},\"Modules\":{},\"tickinterval\":0.1,\"enable\":true,\"archive_period\":77}")
                .put("responding_time", respondingTime);
        String sessionId = start("app-config");
        await("the fetched config on disk", () -> savedArchivePeriod() == 77);
        await("the first run time in app_info", () -> basicInfo(sessionId, "app_info_tbl").optLong("sdk_first_run_time_web") > 0);
        long firstRun = basicInfo(sessionId, "app_info_tbl").getLong("sdk_first_run_time_web");
        // The first run time must be no later than the responding time and within the minute
        // before it.
        assertTrue(firstRun <= respondingTime && firstRun > respondingTime - 60000);
        assertEquals(firstRun, sdk().getSharedPreferenceManager().getLong("sdk_first_run_time_web", 0));

        // Unlike the first config, this one has no Modules key.
        backend.config = new JSONObject("{\"Monitoring\":{},\"tickinterval\":0.1,\"enable\":true,\"archive_period\":5}");
        sdk().getConfigReader().fetchConfig(app());
        await("the second config request", () -> backend.received("/v2/api/config").size() == 2);
        idle(500);
        // The wait leaves time for a save; archive_period still reading 77 shows the second config
        // was not written.
        assertEquals(77, savedArchivePeriod());
    }
}
