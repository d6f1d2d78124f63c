/*
 * Sets max_inactive_session_time to 10 s and a zero retry window, keeps the app in the background
 * for 11.5 s and checks that the return ends the first session and starts a new one. The ended
 * session's second chunk carries a FOREGROUND event with the time spent away. The new session's
 * first chunk also has a FOREGROUND event, and its launch type is restart.
 */
package com.ixtelin.androidsdk.core;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.ixtelin.androidsdk.core.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionTimeoutTest {

    /** The system events of the posted chunk with this id, or null before it is posted. */
    private static JSONArray postedSystemEvents(Backend backend, String chunkId) {
        for (JSONObject chunk : backend.chunks()) {
            if (chunk.optJSONObject("chunk_meta").optString("id").equals(chunkId)) {
                return chunk.optJSONObject("chunk_details").optJSONArray("system_events");
            }
        }
        return null;
    }

    @Test
    public void comingBackAfterTheInactiveTimeSendsTheEndedSessionAndStartsANewOne() throws Exception {
        Backend backend = backend();
        // A zero retry window lets unsent chunks be retried without waiting.
        writeConfig("max_inactive_session_time", 10, "chunk_retry_window", 0);
        String first = start("app-timeout");
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        logEvents(5, "first");
        idle(300);
        screen.pause().stop();
        // 11.5 s in the background is past the 10 s limit.
        idle(11500);
        screen.restart().resume();
        await("a new session", () -> !first.equals(sdk().getSessionId()));
        String second = sdk().getSessionId();
        logEvents(3, "second");
        idle(300);
        screen.pause().stop();

        // The first chunk closed when the app went to the background, so the return lands in the
        // first session's chunk 2.
        await("the ended session's last chunk", () -> postedSystemEvents(backend, first + ":2") != null);
        JSONObject comeBack = postedSystemEvents(backend, first + ":2").getJSONObject(0);
        assertEquals("FOREGROUND", comeBack.getString("name"));
        // background_time is in seconds; 11.5 s away gives at least 11.
        assertTrue(comeBack.getDouble("background_time") >= 11);
        // The ended session's id stays among the stored session ids.
        assertTrue(sdk().getSharedPreferenceManager().getSessionIds().contains(first));

        await("the new session's first chunk", () -> postedSystemEvents(backend, second + ":1") != null);
        assertTrue(names(postedSystemEvents(backend, second + ":1"), "name").contains("FOREGROUND"));
        assertEquals("restart", sessionInfo(second).getString("launch_type"));
    }
}
