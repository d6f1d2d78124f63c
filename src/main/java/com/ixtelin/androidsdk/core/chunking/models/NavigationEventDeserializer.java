/*
 * Reads the "navigation_events" array under "plugin_core", rebuilds each entry as a
 * NavigationEvent and collects the getJSONData payloads, which contain no tick. initialize
 * registers this instance with SDKController under "plugin_core", and getModule reports
 * "navigation_events".
 */
package com.ixtelin.androidsdk.core.chunking.models;

import com.ixtelin.androidsdk.core.chunking.IDataDeserializer;
import com.ixtelin.androidsdk.core.controller.SDKController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationEventDeserializer implements IDataDeserializer {

    private static final String TAG = NavigationEventDeserializer.class.getSimpleName();

    @Override
    public Object deserializeAndGetJSON(JSONObject object) throws JSONException {
        return parseNavigationEvents(object);
    }

    @Override
    public void initialize() {
        SDKController.getInstance().registerDeserializer("plugin_core", this);
    }

    /**
     * Each entry must carry all five fields that NavigationEvent.deserialize reads. With three
     * entries where the second lacks "duration", the call throws and none of them are returned.
     */
    public JSONArray parseNavigationEvents(JSONObject data) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        JSONObject object = data.getJSONObject("plugin_core");
        JSONArray navigationEventsArray = object.getJSONArray("navigation_events");
        for (int i = 0; i < navigationEventsArray.length(); i++) {
            JSONObject navigationJO = navigationEventsArray.getJSONObject(i);
            NavigationEvent navigationEvent = new NavigationEvent();
            navigationEvent.deserialize(navigationJO);
            jsonArray.put(navigationEvent.getJSONData());
        }
        return jsonArray;
    }

    @Override
    public String getModule() {
        return "navigation_events";
    }
}
