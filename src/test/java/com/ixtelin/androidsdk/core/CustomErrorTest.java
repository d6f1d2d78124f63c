/*
 * Reports custom errors through the Unity plugin and the SDK and reads them back as the session's
 * incidents. Each incident has type APXCustomError, with its details stored as a JSON string. The
 * test checks that the error name becomes error_context, that context entries are merged into the
 * details and that each incident gets its own id. It also checks that null arguments get default
 * values.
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
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomErrorTest {

    /**
     * Reads the incident at the index, asserts that its type is APXCustomError and parses its
     * incident_specific_details string into an object; any other type fails the test at once.
     */
    private static JSONObject details(JSONArray incidents, int index) throws Exception {
        JSONObject incident = incidents.getJSONObject(index);
        assertEquals("APXCustomError", incident.getString("incident_type"));
        return new JSONObject(incident.getString("incident_specific_details"));
    }

    @Test
    public void customErrorsAreStoredAsObservations() throws Exception {
        backend();
        String sessionId = start("app-errors");
        IxtelinUnityPlugin.getInstance().reportCustomError("shop_failed");
        HashMap<String, String> context = new HashMap<>();
        context.put("item", "sword");
        IxtelinUnityPlugin.getInstance().reportCustomError("shop_failed", context);
        await("two incidents", () -> events(sessionId, "incidents").length() == 2);

        JSONArray incidents = events(sessionId, "incidents");
        JSONObject plain = details(incidents, 0);
        assertEquals("shop_failed", plain.getString("error_context"));
        // With no exception passed, no stack_trace key is written.
        assertFalse(plain.has("stack_trace"));
        // Context entries sit beside error_context in the same details object.
        assertEquals("sword", details(incidents, 1).getString("item"));
        assertEquals("shop_failed", details(incidents, 1).getString("error_context"));
        // Two reports with the same name still get distinct incident ids.
        assertNotEquals(incidents.getJSONObject(0).getString("incident_id"), incidents.getJSONObject(1).getString("incident_id"));

        // A null context and an exception without a message get defaults.
        sdk().reportCustomError(null, null, new IllegalStateException());
        await("the third incident", () -> events(sessionId, "incidents").length() == 3);
        JSONObject details = details(events(sessionId, "incidents"), 2);
        assertEquals("Unknown", details.getString("error_context"));
        assertEquals("Unspecified", details.getString("error_message"));
        // The passed exception's stack trace is stored as text, so it names the exception's class.
        assertTrue(details.getString("stack_trace").contains("IllegalStateException"));
    }
}
