/*
 * Checks that app events logged through the Unity plugin are stored in the session and that a
 * chunk closes only on the thirtieth event. One event with attributes and 28 plain ones stay below
 * that count, so no chunk meta row appears. One more event then produces the first chunk meta row.
 */
package com.ixtelin.androidsdk.core;

import com.ixtelin.apxorunityplugin.IxtelinUnityPlugin;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ixtelin.androidsdk.core.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppEventsTest {

    @Test
    public void eventsAreStoredAndTheThirtiethClosesAChunk() throws Exception {
        backend();
        String sessionId = start("app-events");
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("level", "3");
        IxtelinUnityPlugin.getInstance().logAppEvent("level_won", attributes);
        // 28 taps plus level_won make 29 stored events, one short of the thirty that close a chunk
        // here.
        logEvents(28, "tap");
        await("29 stored events", () -> events(sessionId, "app_events").length() == 29);
        JSONObject first = events(sessionId, "app_events").getJSONObject(0);
        assertEquals("level_won", first.getString("name"));
        // The attributes map is stored as a JSON string under additional_info, so it is parsed
        // again before level is read.
        assertEquals("3", new JSONObject(first.getString("additional_info")).getString("level"));
        assertFalse(events(sessionId, "app_events").getJSONObject(1).has("additional_info"));
        // The wait gives a chunk time to appear if one closed at 29 events, so the empty check
        // below means something.
        idle(300);
        assertTrue(chunkMetas(sessionId).isEmpty());

        logEvents(1, "tap");
        await("the chunk's meta row", () -> chunkMetas(sessionId).size() == 1);
        JSONObject meta = chunkMetas(sessionId).get(0);
        // A chunk id joins the session id and a chunk number counted from 1, so the first chunk is
        // sessionId:1.
        assertEquals(sessionId + ":1", meta.getString("id"));
        assertEquals(0, meta.getLong("chunk_start_time"));
        assertEquals(1, new JSONArray(meta.getString("reporting_times")).length());
    }
}
