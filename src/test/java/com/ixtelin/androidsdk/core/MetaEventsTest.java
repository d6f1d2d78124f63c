/*
 * Logs thirty meta events in a loop and checks that they are posted as one chunk whose app_events
 * keep the logging order. Once the chunk is sent, the meta events table is emptied.
 */
package com.ixtelin.androidsdk.core;

import com.ixtelin.androidsdk.core.datahandler.databases.MetaEventDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ixtelin.androidsdk.core.TestHost.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MetaEventsTest {

    /**
     * Counts the rows of meta_events_table in a MetaEventDatabase opened for the SDK's process
     * name.
     */
    private static int stored() {
        return read(new MetaEventDatabase(app(), sdk().getProcessName(), new JSONObject()),
                db -> db.getEntireDataFromTable("meta_events_table", null, null).size());
    }

    @Test
    public void thirtyMetaEventsLoggedInOneGoPostOnePendingChunk() throws Exception {
        Backend backend = backend();
        start("app-meta");
        List<String> logged = new ArrayList<>();
        for (int i = 1; i <= 30; i++) {
            logged.add("meta_" + i);
            // The third argument is null, so each event carries only its type and name.
            sdk().logMetaEvent("install", "meta_" + i, null);
        }
        await("the pending chunk", () -> backend.chunks().size() == 1);
        JSONArray events = backend.chunks().get(0).getJSONObject("chunk_details").getJSONArray("app_events");
        assertEquals(logged, names(events, "name"));
        // Sent events are deleted, so this waits for the row count to reach 0.
        await("the sent events deleted", () -> stored() == 0);
    }
}
