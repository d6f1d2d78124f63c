/*
 * Writes a config to disk before the start and checks that its values win over the defaults: a
 * custom chunks path, a 0.05 s tick interval and a ten-event chunk limit. Service paths the config
 * does not set still resolve to defaults built on the server address.
 */
package com.ixtelin.androidsdk.core;

import com.ixtelin.androidsdk.core.utils.ConfigManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ixtelin.androidsdk.core.TestHost.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    @Test
    public void configuredPathsAndIntervalWinOverTheDefaults() throws Exception {
        Backend backend = backend();
        // Keys and values alternate. tick_interval is in seconds, so 0.05 becomes the 50 ms
        // asserted below.
        writeConfig("tick_interval", 0.05, "service_paths", new JSONObject().put("chunks_path", "/custom/chunks"),
                "max_chunk_event_count", 10);
        start("app-cfg");
        String server = System.getProperty("ixtelin.server");
        ConfigManager config = sdk().getConfigReader();
        assertEquals(server + "/custom/chunks", config.getServicePath("chunks_path"));
        assertEquals(server + "/v1/api/apps/app-cfg/logs", config.getServicePath("logs_path"));
        // This service path comes back as just the server address.
        assertEquals(server, config.getServicePath("navigation_images_path"));
        assertEquals(50, config.getTickIntervalMillis());
        // Three ticks at 50 ms each give 150 ms.
        assertEquals(150, sdk().getTickIntervalInMilliseconds(3));

        logEvents(10, "tap");
        // With max_chunk_event_count at 10, ten events are enough to close and post a chunk, and
        // it goes to the configured path.
        await("the chunk on the configured path", () -> !backend.received("/custom/chunks").isEmpty());
        assertEquals(10, backend.received("/custom/chunks").get(0).getJSONObject("chunk_details").getJSONArray("app_events").length());
    }
}
