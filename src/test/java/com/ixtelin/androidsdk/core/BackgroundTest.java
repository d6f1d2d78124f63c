/*
 * Drives one Robolectric activity through pause and stop to check what leaving the foreground
 * does. It should post the logs report with the logged exception, close a chunk and record
 * FOREGROUND then BACKGROUND system events. Restarting the activity should then add a third event,
 * FOREGROUND.
 */
package com.ixtelin.androidsdk.core;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.ixtelin.androidsdk.core.TestHost.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void goingToTheBackgroundClosesTheChunkAndReports() throws Exception {
        Backend backend = backend();
        String sessionId = start("app-bg");
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // The exception is logged while the screen is up, so it belongs to the report posted when
        // the app goes to the background.
        sdk().logException("test_failure", new IllegalStateException("boom"));
        idle(300);
        screen.pause().stop();
        // The app id is part of the logs path, so the report is looked up under app-bg.
        await("the logs report", () -> !backend.received("/v1/api/apps/app-bg/logs").isEmpty());
        JSONObject report = backend.received("/v1/api/apps/app-bg/logs").get(0);
        assertEquals("test_failure", report.getJSONArray("exceptions").getJSONObject(0).getString("name"));
        assertEquals(sessionId, report.getString("session_id"));
        await("the chunk", () -> chunkMetas(sessionId).size() == 1);
        assertEquals(Arrays.asList("FOREGROUND", "BACKGROUND"), names(events(sessionId, "system_events"), "name"));

        screen.restart().resume();
        // Restart and resume count as a return to the foreground and append to the same session's
        // system events.
        await("the return", () -> events(sessionId, "system_events").length() == 3);
        List<String> names = names(events(sessionId, "system_events"), "name");
        assertEquals("FOREGROUND", names.get(2));
    }
}
