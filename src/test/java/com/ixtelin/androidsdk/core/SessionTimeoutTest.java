package com.ixtelin.androidsdk.core;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.ixtelin.androidsdk.core.TestHost.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SessionTimeoutTest {

    @Test
    public void comingBackAfterTheInactiveTimeStartsANewSession() throws Exception {
        backend();
        // Limits below 10 s are raised to 10 s.
        writeConfig("max_inactive_session_time", 1);
        String first = start("app-timeout");
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        idle(200);
        screen.pause().stop();
        idle(11500);
        screen.restart().resume();
        await("a new session", () -> !first.equals(sdk().getSessionId()));
        String second = sdk().getSessionId();
        await("the new session's row", () -> second.equals(sessionInfo(second).optString("session_id")));
        assertEquals("restart", sessionInfo(second).getString("launch_type"));
    }
}
