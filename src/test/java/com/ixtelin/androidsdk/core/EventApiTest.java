/*
 * Registers a listener for one event name and checks that it gets only matching app events, and
 * none after deregistering, while all three events are still stored. It then builds an AppEvent
 * and sends it at once. That posts a chunk holding the event under the AppEvent key, though far
 * fewer than thirty events exist.
 */
package com.ixtelin.androidsdk.core;

import com.ixtelin.androidsdk.core.chunking.models.AppEvent;
import com.ixtelin.androidsdk.core.datahandler.IxtelinEvent;
import com.ixtelin.androidsdk.core.eventhandler.EventListener;
import com.ixtelin.apxorunityplugin.IxtelinUnityPlugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ixtelin.androidsdk.core.TestHost.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EventApiTest {

    @Test
    public void listenersGetTheirEventsAndAnEventCanBeSentAtOnce() throws Exception {
        Backend backend = backend();
        String sessionId = start("app-api");
        List<IxtelinEvent> received = new CopyOnWriteArrayList<>();
        // A CopyOnWriteArrayList lets the listener add from SDK threads while the test thread
        // reads the size.
        EventListener listener = received::add;
        sdk().registerToEvent("boss_defeated", listener);
        // No listener is registered for other, so only the next event should reach received.
        IxtelinUnityPlugin.getInstance().logAppEvent("other");
        IxtelinUnityPlugin.getInstance().logAppEvent("boss_defeated");
        await("the dispatched event", () -> received.size() == 1);
        assertEquals("boss_defeated", received.get(0).getEventName());
        sdk().deregisterFromEvent("boss_defeated", listener);
        IxtelinUnityPlugin.getInstance().logAppEvent("boss_defeated");
        // Storing does not depend on listeners: all three logged events are saved, yet received
        // still holds one.
        await("three stored events", () -> events(sessionId, "app_events").length() == 3);
        assertEquals(1, received.size());

        idle(300);
        AppEvent purchase = new AppEvent(sdk().getCurrentTime(), sdk().getCurrentTick(), "shop", "purchase", null);
        // Only three events are stored, so the chunk awaited next comes from this immediate send;
        // its event sits under the key AppEvent, not app_events.
        sdk().sendEventImmediately("plugin_core", purchase.getModule(), purchase);
        await("the chunk", () -> backend.chunks().size() == 1);
        JSONObject chunk = backend.chunks().get(0);
        assertEquals(sessionId + ":1", chunk.getJSONObject("chunk_meta").getString("id"));
        assertEquals("purchase", chunk.getJSONObject("chunk_details").getJSONArray("AppEvent").getJSONObject(0).getString("name"));
    }
}
