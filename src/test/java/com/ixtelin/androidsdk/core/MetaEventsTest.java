package com.ixtelin.androidsdk.core;

import com.ixtelin.androidsdk.core.datahandler.databases.MetaEventDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ixtelin.androidsdk.core.TestHost.*;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MetaEventsTest {

    private static int stored() {
        return read(new MetaEventDatabase(app(), sdk().getProcessName(), new JSONObject()),
                db -> db.getEntireDataFromTable("meta_events_table", null, null).size());
    }

    @Test
    public void thirtyMetaEventsPostOnePendingChunk() throws Exception {
        Backend backend = backend();
        start("app-meta");
        for (int i = 1; i <= 29; i++) sdk().logMetaEvent("install", "meta_" + i, null);
        await("29 stored meta events", () -> stored() == 29);
        idle(300);
        assertTrue(backend.chunks().isEmpty());

        sdk().logMetaEvent("install", "meta_30", null);
        await("the pending chunk", () -> backend.chunks().size() == 1);
        JSONArray events = backend.chunks().get(0).getJSONObject("chunk_details").getJSONArray("app_events");
        assertTrue(events.length() >= 29);
        for (String name : names(events, "name")) assertTrue(name.startsWith("meta_"));
        await("the sent events deleted", () -> stored() == 0);
    }
}
