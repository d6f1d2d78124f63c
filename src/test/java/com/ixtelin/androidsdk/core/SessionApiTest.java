/*
 * Calls the SDK's setters during a session and reads each value back where it lands. Session
 * attributes go to the session database, and the acquisition source and custom push token go to
 * the user info database. The registration token goes to device info, the fatal flag to session
 * info and the view name to the navigation event. The values are awaited only after the screen is
 * paused and stopped.
 */
package com.ixtelin.androidsdk.core;

import android.app.Activity;

import com.ixtelin.androidsdk.core.datahandler.databases.SessionDatabase;
import com.ixtelin.androidsdk.core.datahandler.databases.UserInfoDatabase;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.ixtelin.androidsdk.core.TestHost.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SessionApiTest {

    @Test
    public void theAppsSettersReachTheirColumns() throws Exception {
        backend();
        String sessionId = start("app-setters");
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        HashMap<String, String> values = new HashMap<>();
        values.put("campaign", "winter");
        // The values land in session_attributes_tbl together with a store key mapped to play, as
        // the assertions below show.
        sdk().setSessionAttributes("store", "play", values);
        sdk().setAcquisitionSource("ads");
        sdk().setCustomPushRegistrationToken("push-1");
        sdk().saveDeviceRegistrationToken("fcm-1");
        sdk().setIsFatalSession(true);
        // The view name replaces the activity name on this screen's navigation event.
        sdk().setCurrentViewName("Shop");
        idle(300);
        screen.pause().stop();

        await("the session's fatal flag", () -> sessionInfo(sessionId).optInt("is_fatal") == 1);
        await("the named screen", () -> events(sessionId, "navigation_events").length() == 1);
        assertEquals("Shop", events(sessionId, "navigation_events").getJSONObject(0).getString("name"));
        // Each session has its own database file, named by the session id plus _session.db, while
        // user info lives in the single user_info.db.
        JSONObject session = read(new SessionDatabase(app(), sessionId + "_session.db"), db -> db.getAttributesFromTable("session_attributes_tbl"));
        assertEquals("play", session.getString("store"));
        assertEquals("winter", session.getString("campaign"));
        JSONObject user = read(new UserInfoDatabase(app(), "user_info.db"), db -> db.getAttributesFromTable("user_attr"));
        assertEquals("ads", user.getString("acquisition_source"));
        assertEquals("push-1", user.getString("custom_device_registration_token"));
        assertEquals("fcm-1", basicInfo(sessionId, "device_info_tbl").getString("device_registration_token"));
    }
}
