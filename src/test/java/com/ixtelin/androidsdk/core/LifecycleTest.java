/*
 * Opens an activity from a push intent and checks that pausing it stores one navigation event with
 * the activity class name as id and a positive duration. Creating a second activity must not log
 * apx_app_opened again. The first open records the push's notification id with type apx_push.
 */
package com.ixtelin.androidsdk.core;

import android.app.Activity;
import android.content.Intent;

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
public class LifecycleTest {

    @Test
    public void screensAreTimedAndTheOpenIsLoggedOnce() throws Exception {
        backend();
        String sessionId = start("app-lifecycle");
        // The apx_notification_id extra makes the launch a push open; the value of notification_id
        // is what reaches additional_info.
        Intent push = new Intent().putExtra("apx_notification_id", "9").putExtra("notification_id", "n-1");
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class, push).setup();
        // Waiting before the pause gives the screen a nonzero duration.
        idle(400);
        screen.pause();
        await("the navigation event", () -> events(sessionId, "navigation_events").length() == 1);
        JSONObject navigation = events(sessionId, "navigation_events").getJSONObject(0);
        assertEquals(Activity.class.getName(), navigation.getString("navigation_id"));
        assertTrue(navigation.getDouble("duration") > 0);

        Robolectric.buildActivity(Activity.class).setup();
        idle(300);
        JSONArray appEvents = events(sessionId, "app_events");
        // Two activities were created, yet apx_app_opened must be counted once.
        assertEquals(1, names(appEvents, "name").stream().filter("apx_app_opened"::equals).count());
        // The open event is expected to be the first entry in app_events.
        JSONObject opened = new JSONObject(appEvents.getJSONObject(0).getString("additional_info"));
        assertEquals("apx_push", opened.getString("type"));
        assertEquals("n-1", opened.getString("notification_id"));
    }
}
